/*
 * Reports ad revenue to Firebase Analytics. reportImpression logs each impression, reportThreshold
 * tracks revenue for the current day against percentile thresholds, and reportTotal accumulates
 * revenue until it reaches 0.01 and then logs it. The daily total, the day window bounds and the
 * running total are kept in shared preferences. Every public report method first checks that the
 * Firebase Analytics class exists and returns silently otherwise.
 */
package com.miremex.pro;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.base.LogHelper;
import app.base.PrefsHelper;
import sdk.plugin.core.util.DayWindow;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Taichi插桩工具
 */
public class TaichiTool {
    private static final String TAG = "FouraceTaichi";
    private static final TaichiTool INSTANCE = new TaichiTool();
    /**
     * Read once, when the eager INSTANCE is built at class initialization, so
     * RewardedApp.application must already be set by then.
     */
    private final Application context = RewardedApp.application;
    private TaichiTool() { }

    /**
     * 广告展示的回调
     * @param ad the ad {@link MaxAd} object that corresponds to the impression
     */
    public void reportImpression(final MaxAd ad) {
        if (!firebaseInit()) {
            return;
        }
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle firebaseParams = new Bundle();
        // The impression revenue is logged as value in USD, along with the ad network and the
        // display name of the ad format.
        firebaseParams.putDouble("value", ad.getRevenue());
        firebaseParams.putString("currency", "USD");
        firebaseParams.putString("adNetwork", ad.getNetworkName());
        firebaseParams.putString("adFormat", ad.getFormat().getDisplayName());
        firebaseAnalytics.logEvent("Ad_Impression_Revenue", firebaseParams);
    }

    /**
     * 广告展示的回调
     * @param impressionRevenue 本次展示的收益
     */
    public void reportThreshold(double impressionRevenue) {
        if (!firebaseInit()) {
            return;
        }
        String thresholds = RewardedApp.thresholds;
        if (TextUtils.isEmpty(thresholds)) {
            return;
        }
        // The daily total is stored as a float. If both window bounds are 0 (the first run), or
        // the current time falls outside the stored window, the total resets to 0 and a new
        // start-of-day to end-of-day window is saved.
        float prefsCache = PrefsHelper.getFloat(context, "TaichitCPAOnedayAdRevenueCache", 0.0f);
        long onedaystart = PrefsHelper.getLong(context, "onedaystart", 0);
        long onedayend = PrefsHelper.getLong(context, "onedayend", 0);
        if (onedaystart == 0 && onedayend == 0) {
            prefsCache = 0.0f;
            PrefsHelper.putLong(context, "onedaystart", DayWindow.getStartOfDay());
            PrefsHelper.putLong(context, "onedayend", DayWindow.getEndOfDay());
        } else {
            long currentTimeMillis = System.currentTimeMillis();
            boolean onedayBetween = currentTimeMillis >= onedaystart && currentTimeMillis <= onedayend;
            if (!onedayBetween) {
                prefsCache = 0.0f;
                PrefsHelper.putLong(context, "onedaystart", DayWindow.getStartOfDay());
                PrefsHelper.putLong(context, "onedayend", DayWindow.getEndOfDay());
            }
        }
        // For example, a cached 0.04 plus a revenue of 0.02 stores 0.06, and the values 0.04
        // (previous) and 0.06 (current) are checked against the thresholds.
        double value = prefsCache + impressionRevenue;
        PrefsHelper.putFloat(context, "TaichitCPAOnedayAdRevenueCache", (float) value);
        // 当日预测ltv值
        float previousAdsLTV = prefsCache;
        float currentAdsLTV = (float) value;
        LogTaichiTcpaFirebaseAdRevenueEvent(previousAdsLTV, currentAdsLTV, thresholds);
    }

    /**
     * 广告展示的回调
     * @param impressionRevenue 本次展示的收益
     */
    public void reportTotal(double impressionRevenue) {
        if (!firebaseInit()) {
            return;
        }
        // For example, 0.004 plus 0.003 gives 0.007, which is below 0.01 and is stored. Adding
        // 0.005 next gives 0.012, which logs an event with 0.012 and resets the cache to 0.
        double TaichiTroasCache = PrefsHelper.getFloat(context, "TaichiTroasCache", 0.0f);
        float value = (float) (TaichiTroasCache + impressionRevenue);
        if (value >= 0.01) {
            LogTaichiTroasFirebaseAdRevenueEvent(value);
            PrefsHelper.putFloat(context, "TaichiTroasCache", 0.0f);
        } else {
            PrefsHelper.putFloat(context, "TaichiTroasCache", value);
        }
    }

    // 查询到上次转换事件的LTV值 previousAdsLTV
    // 当日LTV value = prefsCache + AdRevenue
    private void LogTaichiTcpaFirebaseAdRevenueEvent(float previousAdsLTV, float currentAdsLTV, String thresholdsData) {
        LogHelper.getInstance().error(TAG, "previousAdsLTV::" + previousAdsLTV + ", currentAdsLTV::" + currentAdsLTV);
        try {
            JSONObject thresholdsJsonObject = new JSONObject(thresholdsData);
            // optDouble returns NaN for a missing key, and every comparison with NaN is false, so
            // a missing tier never fires.
            double top50 = thresholdsJsonObject.optDouble("top50");
            double top40 = thresholdsJsonObject.optDouble("top40");
            double top30 = thresholdsJsonObject.optDouble("top30");
            double top20 = thresholdsJsonObject.optDouble("top20");
            double top10 = thresholdsJsonObject.optDouble("top10");
            LogHelper.getInstance().error(TAG, top10 + "::" + top20 + "::" + top30 + "::" + top40 + "::" + top50);
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            // The array order, top50 to top10, matches the switch index that picks each event
            // name. A tier fires when the previous total was below it and the current total is at
            // or above it, so one large impression can fire several tiers. For example, going from
            // 0.05 to 0.20 with top50 at 0.10 and top40 at 0.15 fires both.
            double[] thresholds = new double[]{top50, top40, top30, top20, top10};
            for (int i = 0; i < thresholds.length; i++) {
                double threshold = thresholds[i];
                if (previousAdsLTV < threshold && currentAdsLTV >= threshold) {
                    Bundle firebaseParams = new Bundle();
                    firebaseParams.putDouble("value", threshold);
                    firebaseParams.putString("currency", "USD");
                    String TaichiEventName;
                    switch (i) {
                        case 0: TaichiEventName = "AdLTV_OneDay_Top50Percent"; break;
                        case 1: TaichiEventName = "AdLTV_OneDay_Top40Percent"; break;
                        case 2: TaichiEventName = "AdLTV_OneDay_Top30Percent"; break;
                        case 3: TaichiEventName = "AdLTV_OneDay_Top20Percent"; break;
                        default: TaichiEventName = "AdLTV_OneDay_Top10Percent"; break;
                    }
                    LogHelper.getInstance().error(TAG, "TaichiEventName::" + TaichiEventName);
                    firebaseAnalytics.logEvent(TaichiEventName, firebaseParams);
                }
            }
        } catch (JSONException e) {
            // Thresholds that are not valid JSON are logged, and no events are sent.
            LogHelper.getInstance().error(TAG, "error::" + e.getMessage());
            e.printStackTrace();
        }
    }

    // 上报累计的广告收益
    private void LogTaichiTroasFirebaseAdRevenueEvent(float value) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle firebaseParams = new Bundle();
        firebaseParams.putDouble("value", value);
        firebaseParams.putString("currency", "USD");
        firebaseAnalytics.logEvent("Total_Ads_Revenue_001", firebaseParams);
    }

    /**
     * Only checks whether the Firebase Analytics class can be loaded by reflection, so the app
     * works without that library on the classpath.
     */
    private boolean firebaseInit() {
        boolean initialized = false;
        try {
            Class.forName("com.google.firebase.analytics.FirebaseAnalytics");
            initialized = true;
        } catch (ClassNotFoundException ignored) { }
        return initialized;
    }

    public static TaichiTool getInstance() { return INSTANCE; }
}
