/*
 * Wraps a single AppLovin MAX interstitial held in a singleton. After setAdUnitId, initialize
 * creates the ad, installs its listeners and starts the first load. Callers test readiness with
 * tryShow or checkReady, which store the entry name, and display with show; any check that finds
 * no ad starts another load. A failed load or a closed ad schedules a retry runnable on the main
 * handler, which repeats every 30 seconds until checkReady reports ready. Display, close and click
 * events go to the engine bridge with the current entry name and to several analytics trackers.
 */
package app.reward;

import android.app.Activity;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.miremex.pro.TaichiTool;
import com.gameanalytics.sdk.GameAnalytics;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import app.analytics.EngineBridge;
import app.analytics.MainHandler;
import analytics.const_.AdCountTracker;
import analytics.const_.SensorsEventReporter;
import app.base.LogHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialAdManager {
    private static final String TAG = "AcmeInterAd";
    private static InterstitialAdManager INSTANCE = new InterstitialAdManager();
    private MaxInterstitialAd interstitialAd;
    /**
     * Epoch milliseconds, 0 until the first display; written on display and again on close, so
     * after a close it holds the close time.
     */
    private long lastShownTime;
    private String adUnitId;
    /**
     * Overwritten by every checkReady call, including the retry runnable passing the same value
     * back; engine events carry whatever value was stored last.
     */
    private String entryName;

    private InterstitialAdManager() {
        this.lastShownTime = 0;
        adUnitId = "";
        this.entryName = "";
    }

    public static InterstitialAdManager getInstance() {
        return INSTANCE;
    }

    public void recordShowTime() {
        this.lastShownTime = new Date().getTime();
    }
    public long getLastShownTime() {
        return this.lastShownTime;
    }

    /**
     * Kept as a single instance so that removeCallbacks in cancelRetry can find and drop the
     * pending post.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (!checkReady(entryName)) {
                scheduleRetry();
            }
        }
    };

    public void initialize(Activity activity) {
        // With an empty unit id the ad stays null and every checkReady returns false.
        if (TextUtils.isEmpty(adUnitId)) {
            LogHelper.getInstance().error(TAG, "unit is is empty");
        } else {
            interstitialAd = new MaxInterstitialAd(adUnitId, activity);
            interstitialAd.setListener(new MaxAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {
                    SensorsEventReporter.getInstance().trackAdInfo("interstitial_onAdLoaded", ad);
                    LogHelper.getInstance().error(TAG, "onAdLoaded--" + ad.getAdUnitId());
                    SensorsEventReporter.getInstance().reportAdEvent("fill", "inter", adUnitId, ad);
                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError error) {
                    if (error != null) {
                        SensorsEventReporter.getInstance().trackAdError("interstitial_onAdLoadFailed", error);
                        LogHelper.getInstance().error(TAG, "onAdLoadFailed--" + adUnitId + "::" + error.getCode() + "::" + error.getMessage() + "::" + error.getAdLoadFailureInfo());
                    }
                    // No immediate reload here; the retry runnable calls checkReady in 30 seconds,
                    // and that call loads.
                    scheduleRetry();
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    EngineBridge.getInstance().sendToEngine("onInterstitialAdShow", entryName);
                    SensorsEventReporter.getInstance().trackAdInfo("interstitial_onAdDisplayed", ad);
                    LogHelper.getInstance().error(TAG, "onAdDisplayed--" + ad.getAdUnitId());
                    recordShowTime();
                    // 开始计时
                    SensorsDataAPI.sharedInstance().trackTimerStart("InterPlay");
                    // 成功展示
                    SensorsEventReporter.getInstance().reportAdEvent("impression", "inter", adUnitId, ad);
                    // 广告统计次数
                    TaichiTool.getInstance().reportImpression(ad);
                    TaichiTool.getInstance().reportThreshold(ad.getRevenue());
                    TaichiTool.getInstance().reportTotal(ad.getRevenue());
                    AdCountTracker.getInstance().logAdEvent("inter_show", entryName, ad);
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    EngineBridge.getInstance().sendToEngine("onInterstitialAdClose", entryName);
                    SensorsEventReporter.getInstance().trackAdInfo("interstitial_onAdHidden", ad);
                    LogHelper.getInstance().error(TAG, "onAdHidden--" + ad.getAdUnitId());
                    // 广告关闭
                    if (interstitialAd != null) {
                        interstitialAd.loadAd();
                        scheduleRetry();
                    }
                    // 记录当前时间
                    recordShowTime();
                    // 展示结束
                    SensorsDataAPI.sharedInstance().trackTimerEnd("InterPlay");
                    // 成功关闭
                    SensorsEventReporter.getInstance().reportAdEvent("close", "inter", adUnitId, ad);
                    AdCountTracker.getInstance().logAdEvent("inter_complete", entryName, ad);
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    EngineBridge.getInstance().sendToEngine("onInterstitialAdClicked", entryName);
                    SensorsEventReporter.getInstance().trackAdInfo("interstitial_onAdClicked", ad);
                    LogHelper.getInstance().error(TAG, "onAdClicked--" + ad.getAdUnitId());
                    // 点击广告
                    SensorsEventReporter.getInstance().reportAdEvent("click", "inter", adUnitId, ad);
                    AdCountTracker.getInstance().logAdEvent("inter_click", entryName, ad);
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    // A display failure is only logged; the next checkReady finds the ad not ready
                    // and loads again.
                    if (error != null) {
                        SensorsEventReporter.getInstance().trackAdError("interstitial_onAdDisplayFailed", error);
                        LogHelper.getInstance().error(TAG, "onAdDisplayFailed--" + ad.getAdUnitId() + ":::" + error.getCode() + ":::" + error.getMessage() + "::" + error.getAdLoadFailureInfo());
                    }
                }
            });
            interstitialAd.loadAd();
            // The request event is reported once per initialize, in addition to once per tryShow.
            SensorsEventReporter.getInstance().reportAdEvent("request", "inter", adUnitId, null);
        }
        if (interstitialAd != null) {
            interstitialAd.setRevenueListener(new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(MaxAd ad) {
                    LogHelper.getInstance().error(TAG, "onAdRevenuePaid:" + ad.getAdUnitId());
                    SensorsEventReporter.getInstance().trackAdInfo("interstitial_onAdRevenuePaid", ad);
                    // Builds the impression payload for GameAnalytics; a JSONException is only
                    // printed, so the event is still sent with the fields added before it.
                    JSONObject adObject = new JSONObject();
                    try {
                        adObject.put("country", AppLovinSdk.getInstance(activity).getConfiguration().getCountryCode());
                        adObject.put("network_name", ad.getNetworkName());
                        adObject.put("adunit_id", ad.getAdUnitId());
                        adObject.put("adunit_format", ad.getFormat().getLabel());
                        adObject.put("placement", ad.getPlacement());
                        adObject.put("creative_id", ad.getCreativeId());
                        adObject.put("revenue", ad.getRevenue());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    GameAnalytics.addImpressionMaxEvent(AppLovinSdk.VERSION, adObject);
                }
            });
        }
    }

    public InterstitialAdManager setAdUnitId(String adUnitIdIn) {
        adUnitId = adUnitIdIn;
        return this;
    }

    private void scheduleRetry() {
        // Cancelling first keeps at most one retry pending; 30 * 1000 gives a 30000 ms delay.
        cancelRetry();
        MainHandler.getHandler().postDelayed(retryRunnable, 30 * 1000);
    }

    private void cancelRetry() {
        MainHandler.getHandler().removeCallbacks(retryRunnable);
    }

    /**
     * Reports a request event on every call, then only checks readiness and does not show
     * anything; the excluded arguments are not read.
     */
    public boolean tryShow(String keyword, String... excluded) {
        SensorsEventReporter.getInstance().reportAdEvent("request", "inter", adUnitId, null);
        return checkReady(keyword);
    }

    /**
     * Returns true only when an ad is ready; otherwise starts a load and returns false. It always
     * stores nextEntryName first, even when the ad is null.
     */
    public boolean checkReady(String nextEntryName) {
        entryName = nextEntryName;
        if (interstitialAd == null) {
            return false;
        }
        // 准备展示
        if (interstitialAd.isReady()) {
            return true;
        }
        interstitialAd.loadAd();
        return false;
    }

    /**
     * When no ad is ready, nothing is shown, a load is started and the caller gets no signal;
     * otherwise the MAX ad is displayed and its listener reports the outcome.
     */
    public void show(String entryNameIn) {
        this.entryName = entryNameIn;
        if (!checkReady(entryNameIn)) {
            return;
        }
        interstitialAd.showAd();
    }
}
