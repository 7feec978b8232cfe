// Stand-in for Sensors Data's options (com.sensorsdata.analytics.android.sdk.SAConfigOptions):
// keeps the settings that the app makes.
package com.sensorsdata.analytics.android.sdk;

public class SAConfigOptions {
    final String serverUrl;
    int autoTrackEventType;
    boolean trackAppCrash;
    boolean log;
    int flushBulkSize;
    int flushInterval;
    boolean gzip;

    public SAConfigOptions(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public SAConfigOptions setAutoTrackEventType(int eventType) {
        autoTrackEventType = eventType;
        return this;
    }

    public SAConfigOptions enableTrackAppCrash() {
        trackAppCrash = true;
        return this;
    }

    public SAConfigOptions enableLog(boolean enable) {
        log = enable;
        return this;
    }

    public SAConfigOptions setFlushBulkSize(int flushBulkSize) {
        this.flushBulkSize = flushBulkSize;
        return this;
    }

    public SAConfigOptions setFlushInterval(int flushInterval) {
        this.flushInterval = flushInterval;
        return this;
    }

    public SAConfigOptions enableGzip(boolean enable) {
        gzip = enable;
        return this;
    }

    @Override
    public String toString() {
        return "serverUrl=" + serverUrl + " autoTrack=" + autoTrackEventType + " crash=" + trackAppCrash
                + " log=" + log + " flushBulkSize=" + flushBulkSize + " flushInterval=" + flushInterval
                + " gzip=" + gzip;
    }
}
