// Stand-in for the Facebook SDK (com.facebook.FacebookSdk): the flags are written to the log as
// "Facebook"; no Facebook app id or client token is configured here, so the SDK reads as not
// initialized.
package com.facebook;

import android.util.Log;

public class FacebookSdk {

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        Log.i("Facebook", "setAutoLogAppEventsEnabled " + enabled);
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        Log.i("Facebook", "setAdvertiserIDCollectionEnabled " + enabled);
    }

    public static boolean isInitialized() {
        return getApplicationId() != null;
    }

    public static String getApplicationId() {
        return null;
    }

    public static String getClientToken() {
        return null;
    }
}
