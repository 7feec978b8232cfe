// Stand-in for the AppLovin MAX SDK (com.applovin.sdk.AppLovinSdk): initializeSdk calls its listener
// on the main thread with a configuration; calls are written to the log as "AppLovin".
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {
    public static final String VERSION = "13.0.0-standin";
    private static final AppLovinSdk INSTANCE = new AppLovinSdk();
    private volatile AppLovinSdkConfiguration configuration;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static AppLovinSdk getInstance(Context context) {
        return INSTANCE;
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        Log.i("AppLovin", "initializeSdk");
        // Always succeeds on the next main-looper turn; the library first contacts AppLovin's
        // servers.
        new Handler(Looper.getMainLooper()).post(() -> {
            INSTANCE.configuration = new AppLovinSdkConfiguration();
            listener.onSdkInitialized(INSTANCE.configuration);
        });
    }

    public void setMediationProvider(String provider) {
        Log.i("AppLovin", "setMediationProvider " + provider);
    }

    public boolean isInitialized() {
        return configuration != null;
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Only logs; the library opens its mediation debugger screen.
     */
    public void showMediationDebugger() {
        Log.i("AppLovin", "showMediationDebugger");
    }
}
