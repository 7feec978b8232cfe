// Stand-in for the Sensors Data SDK (com.sensorsdata.analytics.android.sdk.SensorsDataAPI): every
// event is written to the log as "SensorsData" with the registered super properties merged in; the
// distinct id is one anonymous id kept for the process. Nothing is sent anywhere.
package com.sensorsdata.analytics.android.sdk;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class SensorsDataAPI {
    private static final String TAG = "SensorsData";
    private static final SensorsDataAPI INSTANCE = new SensorsDataAPI();
    private final String distinctId = UUID.randomUUID().toString();
    private final JSONObject superProperties = new JSONObject();
    private final Map<String, Long> timers = new HashMap<>();

    public static void startWithConfigOptions(Context context, SAConfigOptions options) {
        Log.i(TAG, "startWithConfigOptions " + options);
    }

    public static SensorsDataAPI sharedInstance() {
        return INSTANCE;
    }

    public synchronized void registerSuperProperties(JSONObject properties) {
        try {
            merge(properties, superProperties);
        } catch (JSONException e) {
            Log.e(TAG, "registerSuperProperties " + e.getMessage());
        }
    }

    public void trackInstallation(String eventName, JSONObject properties) {
        track(eventName, properties);
    }

    public void trackAppInstall() {
        track("$AppInstall");
    }

    public void track(String eventName) {
        track(eventName, null);
    }

    public synchronized void track(String eventName, JSONObject properties) {
        JSONObject event = new JSONObject();
        try {
            merge(superProperties, event);
            merge(properties, event);
        } catch (JSONException e) {
            Log.e(TAG, "track " + e.getMessage());
        }
        Log.i(TAG, "track " + eventName + " " + event);
    }

    public synchronized void trackTimerStart(String eventName) {
        timers.put(eventName, SystemClock.elapsedRealtime());
    }

    public void trackTimerEnd(String eventName) {
        Long start;
        synchronized (this) {
            start = timers.remove(eventName);
        }
        JSONObject properties = new JSONObject();
        try {
            if (start != null) {
                properties.put("event_duration", (SystemClock.elapsedRealtime() - start) / 1000.0);
            }
        } catch (JSONException ignored) {
        }
        track(eventName, properties);
    }

    public String getDistinctId() {
        return distinctId;
    }

    public void enableLog(boolean enable) {
        Log.i(TAG, "enableLog " + enable);
    }

    private static void merge(JSONObject from, JSONObject into) throws JSONException {
        if (from == null) {
            return;
        }
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
    }
}
