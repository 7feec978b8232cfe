// Stand-in for the Adjust SDK (com.adjust.sdk.Adjust): onCreate gives the install an adid and, as
// Adjust's server does for an install that came from no campaign, hands the config's listener one
// organic attribution without cost data, on the main thread. Calls are written to the log as "Adjust".
package com.adjust.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class Adjust {
    private static String adid;
    static AdjustConfig config;

    public static void onCreate(AdjustConfig config) {
        Adjust.config = config;
        Log.i("Adjust", "onCreate " + config.appToken + " " + config.environment);
        if (adid == null) {
            adid = UUID.randomUUID().toString().replace("-", "");
        }
        if (config.attributionListener != null) {
            AdjustAttribution attribution = new AdjustAttribution();
            attribution.network = "Organic";
            attribution.trackerName = "Organic";
            attribution.adid = adid;
            if (config.needsCost) {
                attribution.costAmount = Double.NaN;
            }
            new Handler(Looper.getMainLooper()).post(() -> config.attributionListener.onAttributionChanged(attribution));
        }
    }

    public static String getAdid() {
        return adid;
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "trackEvent " + event.eventToken
                + (event.currency == null ? "" : " revenue " + event.revenue + " " + event.currency));
    }

    public static void onResume() {
        Log.i("Adjust", "onResume");
    }

    public static void onPause() {
        Log.i("Adjust", "onPause");
    }
}
