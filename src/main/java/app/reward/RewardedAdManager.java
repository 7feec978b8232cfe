/*
 * Loads and shows one AppLovin MAX rewarded ad unit, relays its lifecycle to the game engine as
 * named events tagged with a placement, and reports each step to several analytics services.
 * Callers must run setAdUnitId and then loadAd(activity) before showAd or requestAd; until loadAd
 * succeeds rewardedAd stays null and every readiness check returns false. After each load, load
 * failure, close or display failure, a 5-second retry on the main handler polls isAdReady, which
 * restarts loading, until onAdLoaded cancels the polling. The placement field is shared, so
 * callbacks tag events with whatever placement the most recent showAd, isAdReady or requestAd call
 * stored.
 */
package app.reward;

import android.app.Activity;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.miremex.pro.TaichiTool;
import com.gameanalytics.sdk.GameAnalytics;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import app.analytics.EngineBridge;
import app.analytics.MainHandler;
import analytics.const_.AdCountTracker;
import analytics.const_.SensorsEventReporter;
import app.base.LogHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 激励视频类
 * 获取实例 RewardedAdManager.getInstance().showAd(placement)
 */
public class RewardedAdManager {

    private static final String TAG = "SampleRewardedAd";
    private static RewardedAdManager INSTANCE = new RewardedAdManager();

    /**
     * Empty by default, so loadAd logs an error and does nothing until setAdUnitId supplies a
     * unit.
     */
    private String adUnitId = "";
    /**
     * Also read by the retry runnable, which passes it back into isAdReady and so stores it again
     * unchanged.
     */
    private String placement = "";
    /**
     * Null until loadAd runs; each later loadAd replaces it with the instance for the current
     * adUnitId.
     */
    private MaxRewardedAd rewardedAd;

    private RewardedAdManager() {
    }

    public static RewardedAdManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns this so the unit and the first load can be chained.
     */
    public RewardedAdManager setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    /**
     * When no ad is ready, isAdReady starts another load and nothing is shown; the caller gets no
     * signal either way.
     */
    public void showAd(String placement) {
        this.placement = placement;
        if (isAdReady(placement)) {
            rewardedAd.showAd();
        }
    }

    /**
     * The activity is also captured by the revenue listener to read the country code from the SDK
     * configuration.
     */
    public void loadAd(final Activity activity) {
        if (TextUtils.isEmpty(adUnitId)) {
            LogHelper.getInstance().error(TAG, "unit is is empty");
            return;
        } else {
            rewardedAd = MaxRewardedAd.getInstance(adUnitId, activity);
        }
        // A fresh listener replaces the previous one on every loadAd call, and it reads adUnitId
        // and placement at callback time, not at registration.
        rewardedAd.setListener(new MaxRewardedAdListener() {

            @Override
            public void onAdClicked(MaxAd ad) {
                EngineBridge.getInstance().sendToEngine("onRewardedVideoAdPlayClicked", placement);
                SensorsEventReporter.getInstance().trackAdInfo("reward_onAdClicked", ad);
                // Lifecycle messages go through LogHelper.error, so they appear only when that
                // helper is enabled.
                LogHelper.getInstance().error(TAG, "onAdClicked--" + ad.getAdUnitId());
                SensorsEventReporter.getInstance().reportAdEvent("click", "video", adUnitId, ad);
                AdCountTracker.getInstance().logAdEvent("reward_click", placement, ad);
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                SensorsEventReporter.getInstance().trackAdInfo("reward_onAdDisplayed", ad);
                LogHelper.getInstance().error(TAG, "onAdDisplayed--" + ad.getAdUnitId());
                TaichiTool.getInstance().reportImpression(ad);
                // The same revenue value is passed to both the threshold and the total report.
                TaichiTool.getInstance().reportThreshold(ad.getRevenue());
                TaichiTool.getInstance().reportTotal(ad.getRevenue());
                AdCountTracker.getInstance().logAdEvent("reward_imp", placement, ad);
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                EngineBridge.getInstance().sendToEngine("onRewardedVideoAdClosed", placement);
                SensorsEventReporter.getInstance().trackAdInfo("reward_onAdHidden", ad);
                LogHelper.getInstance().error(TAG, "onAdHidden--" + ad.getAdUnitId());
                // A shown ad cannot be shown again, so loading starts right away, and the retry
                // keeps polling in case this load fails too.
                if (rewardedAd != null) {
                    rewardedAd.loadAd();
                    scheduleRetry();
                }
                // Ends the timer started in onRewardedVideoStarted, measuring how long the video
                // played.
                SensorsDataAPI.sharedInstance().trackTimerEnd("VideoPlay");
            }


            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                if (error != null) {
                    // The null check guards only the error report and log; the close message and
                    // the reload below still run.
                    SensorsEventReporter.getInstance().trackAdError("reward_onAdDisplayFailed", error);
                    LogHelper.getInstance().error(TAG, "onAdDisplayFailed--" + ad.getAdUnitId() + ":::" + error.getCode() + ":::" + error.getMessage() + "::" + error.getAdLoadFailureInfo());
                }
                // The game waits for a close after show, and the failed ad is spent, so load the next.
                EngineBridge.getInstance().sendToEngine("onRewardedVideoAdClosed", placement);
                if (rewardedAd != null) {
                    rewardedAd.loadAd();
                    scheduleRetry();
                }
            }

            @Override
            public void onAdLoaded(MaxAd ad) {
                SensorsEventReporter.getInstance().trackAdInfo("reward_onAdLoaded", ad);
                LogHelper.getInstance().error(TAG, "onAdLoaded--" + ad.getAdUnitId());
                // Stops the 5-second polling once an ad is ready.
                cancelRetry();
                SensorsEventReporter.getInstance().reportAdEvent("fill", "video", adUnitId, ad);
            }

            @Override
            public void onAdLoadFailed(String unitId, MaxError error) {
                if (error != null) {
                    SensorsEventReporter.getInstance().trackAdError("reward_onAdLoadFailed", error);
                    LogHelper.getInstance().error(TAG, "onAdLoadFailed--" + unitId + "::" + error.getCode() + "::" + error.getMessage() + "::" + error.getAdLoadFailureInfo());
                }
                // No direct reload here: after 5 seconds the runnable calls isAdReady, which finds
                // the ad not ready and starts a new load.
                scheduleRetry();
            }

            @Override
            public void onUserRewarded(MaxAd ad, MaxReward reward) {
                EngineBridge.getInstance().sendToEngine("onReward", placement);
                SensorsEventReporter.getInstance().trackAdInfo("reward_onUserRewarded", ad);
                SensorsEventReporter.getInstance().trackRewardEventOnce("ad_reward_complete");
                LogHelper.getInstance().error(TAG, "onUserRewarded--" + ad.getAdUnitId());
                SensorsEventReporter.getInstance().reportAdEvent("reward", "video", adUnitId, ad);
                AdCountTracker.getInstance().logAdEvent("reward_complete", placement, ad);
            }

            @Override
            public void onRewardedVideoCompleted(MaxAd ad) {
                SensorsEventReporter.getInstance().trackAdInfo("reward_onRewardedVideoCompleted", ad);
                LogHelper.getInstance().error(TAG, "onRewardedVideoCompleted--" + ad.getAdUnitId());
            }

            @Override
            public void onRewardedVideoStarted(MaxAd ad) {
                EngineBridge.getInstance().sendToEngine("onRewardedVideoAdPlayStart", placement);
                SensorsEventReporter.getInstance().trackAdInfo("reward_onRewardedVideoStarted", ad);
                LogHelper.getInstance().error(TAG, "onRewardedVideoStarted--" + ad.getAdUnitId());
                SensorsDataAPI.sharedInstance().trackTimerStart("VideoPlay");
                SensorsEventReporter.getInstance().reportAdEvent("impression", "video", adUnitId, ad);
            }
        });
        // First load for this unit; the retry starts now so a load that never calls back is still
        // retried.
        rewardedAd.loadAd();
        scheduleRetry();
        SensorsEventReporter.getInstance().reportAdEvent("request", "video", adUnitId, null);
        rewardedAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd maxAd) {
                LogHelper.getInstance().error(TAG, "onAdRevenuePaid:" + maxAd.getAdUnitId());

                SensorsEventReporter.getInstance().trackAdInfo("reward_onAdRevenuePaid", maxAd);
                JSONObject json = new JSONObject();
                try {
                    json.put("country", AppLovinSdk.getInstance(activity).getConfiguration().getCountryCode());
                    json.put("network_name", maxAd.getNetworkName());
                    json.put("adunit_id", maxAd.getAdUnitId());
                    json.put("adunit_format", maxAd.getFormat().getLabel());
                    json.put("placement", maxAd.getPlacement());
                    json.put("creative_id", maxAd.getCreativeId());
                    json.put("revenue", maxAd.getRevenue());
                } catch (JSONException e) {
                    // JSONObject.put throws only for a null key or a non-finite number such as a
                    // NaN revenue; the partly filled object is still sent below.
                    e.printStackTrace();
                }
                // Passes the AppLovin SDK version string along with the impression details.
                GameAnalytics.addImpressionMaxEvent(AppLovinSdk.VERSION, json);
            }
        });
    }

    /**
     * Logs a request to both trackers even when no ad is ready, then answers through isAdReady,
     * which also starts a load when needed.
     */
    public boolean requestAd(String gamePlacement, String... option) {
        SensorsEventReporter.getInstance().reportAdEvent("request", "video", adUnitId, null);
        AdCountTracker.getInstance().logAdEvent("reward_request", gamePlacement, null);
        return isAdReady(gamePlacement);
    }

    /**
     * Three outcomes: false with no instance yet, true when loaded, or false after starting a new
     * load.
     */
    public boolean isAdReady(String placement) {
        this.placement = placement;
        if (rewardedAd == null) {
            return false;
        }
        if (rewardedAd.isReady()) {
            return true;
        }
        // The caller sees false now; the ad becomes usable later, when onAdLoaded fires.
        rewardedAd.loadAd();
        return false;
    }


    private void scheduleRetry() {
        // removeCallbacks drops any pending post of the same runnable, so at most one retry is
        // ever queued.
        cancelRetry();
        MainHandler.getHandler().postDelayed(retryRunnable, 5000);
    }

    private void cancelRetry() {
        MainHandler.getHandler().removeCallbacks(retryRunnable);
    }

    // Keeps polling every 5 seconds until an ad is ready
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            // For example, after onAdLoadFailed the retry fires 5000 ms later; if the ad is still
            // not ready, isAdReady calls loadAd and the runnable reschedules itself for another
            // 5000 ms, repeating until an ad loads.
            if (!isAdReady(placement)) {
                scheduleRetry();
            }
        }
    };

}
