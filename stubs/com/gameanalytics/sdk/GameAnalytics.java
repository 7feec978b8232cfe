// Stand-in for the GameAnalytics SDK (com.gameanalytics.sdk.GameAnalytics): every call is written
// to the log as "GameAnalytics" with its arguments.
package com.gameanalytics.sdk;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Map;

public class GameAnalytics {
    private static final String TAG = "GameAnalytics";

    public static void setEnabledVerboseLog(boolean enabled) {
        Log.i(TAG, "setEnabledVerboseLog " + enabled);
    }

    public static void setEnabledInfoLog(boolean enabled) {
        Log.i(TAG, "setEnabledInfoLog " + enabled);
    }

    public static void configureAvailableResourceCurrencies(String... currencies) {
        Log.i(TAG, "configureAvailableResourceCurrencies " + Arrays.toString(currencies));
    }

    public static void configureAvailableResourceItemTypes(String... itemTypes) {
        Log.i(TAG, "configureAvailableResourceItemTypes " + Arrays.toString(itemTypes));
    }

    public static void configureAutoDetectAppVersion(boolean enabled) {
        Log.i(TAG, "configureAutoDetectAppVersion " + enabled);
    }

    public static void initialize(Activity activity, String gameKey, String secretKey) {
        Log.i(TAG, "initialize " + gameKey + " " + secretKey);
    }

    public static void addDesignEvent(String eventId) {
        Log.i(TAG, "addDesignEvent " + eventId);
    }

    public static void addDesignEvent(String eventId, Map<String, Object> customFields) {
        Log.i(TAG, "addDesignEvent " + eventId + " " + customFields);
    }

    public static void addResourceEvent(GAResourceFlowType flowType, String currency, float amount,
                                        String itemType, String itemId) {
        Log.i(TAG, "addResourceEvent " + flowType + " " + currency + " " + amount + " " + itemType + " " + itemId);
    }

    public static void addProgressionEvent(GAProgressionStatus status, String progression01,
                                           String progression02, String progression03, double score) {
        Log.i(TAG, "addProgressionEvent " + status + " " + progression01 + " " + progression02 + " "
                + progression03 + " " + score);
    }

    public static void addAdEvent(GAAdAction action, GAAdType adType, String adSdkName, String adPlacement) {
        Log.i(TAG, "addAdEvent " + action + " " + adType + " " + adSdkName + " " + adPlacement);
    }

    public static void addImpressionMaxEvent(String version, JSONObject impressionData) {
        Log.i(TAG, "addImpressionMaxEvent " + version + " " + impressionData);
    }

    public static void addBusinessEvent(String currency, int amount, String itemType, String itemId, String cartType) {
        Log.i(TAG, "addBusinessEvent " + currency + " " + amount + " " + itemType + " " + itemId + " " + cartType);
    }
}
