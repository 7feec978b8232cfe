/*
 * Static entry points that the game engine calls, each passing work to a singleton: purchases and
 * subscriptions go to FouracePayManager, rewarded, interstitial and banner ads go to their ad
 * managers, and analytics events go to SensorsEventReporter and GameAnalyticsTracker. Most calls
 * first write a verbose log line tagged with TAG. The only state kept here is gameInit, which is
 * raised when the engine reports that its startup is done. Every other call fetches its singleton
 * afresh and keeps nothing.
 */
package com.miremex.pro;

import com.miremex.pro.order.FouracePayManager;

import app.reward.BannerAdManager;
import app.reward.InterstitialAdManager;
import app.reward.RewardedAdManager;
import analytics.const_.GameAnalyticsTracker;
import analytics.const_.SensorsEventReporter;
import app.base.JsonUtil;
import app.base.LogHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Bridge: 给引擎
 */

public class FouraceBridge {

    private static final String TAG = "FouraceBridge";

    /**
     * Starts false and is set true only by gameInitPlugin; nothing in this class resets it.
     */
    public static boolean gameInit = false;
    // 游戏初始化完成
    public static void gameInitPlugin(){
        gameInit = true;
        // The flag is raised before RewardedSDK is notified, so anything that reads gameInit
        // during that notification already sees true.
        RewardedSDK.getInstance().gameInitSuccess();
    }

    public static void reportError(String msg) {
        LogHelper.getInstance().verbose(TAG, "reportError::" + msg);
    }

    // ========= 订阅认证 通知功能：Start ====================

    public static void doPay(String productID) {
        LogHelper.getInstance().verbose(TAG, "doPay::" + productID);
        // A pay request hands the product ID to getProduct; how the purchase goes on from there is
        // decided inside FouracePayManager.
        FouracePayManager.getInstance().getProduct(productID);
    }

    public static void purchaseComplete(String receipt) {
        LogHelper.getInstance().verbose(TAG, "purchaseComplete::" + receipt);
        FouracePayManager.getInstance().completePurchase(receipt);
    }

    public static void queryIncomplete() {
        LogHelper.getInstance().verbose(TAG, "queryIncomplete");
        FouracePayManager.getInstance().doCheck();
    }

    public static boolean getSubsAvailable() {
        // The overload without an ID asks about subscriptions in general; the one below asks about
        // a single product ID.
        return FouracePayManager.getInstance().subsAvailable();
    }

    public static boolean getSubsAvailable(final String productID) {
        return FouracePayManager.getInstance().subsAvailable(productID);
    }

    public static void doSub(String productID) {
        LogHelper.getInstance().verbose(TAG, "doSub::" + productID);
        FouracePayManager.getInstance().doSub(productID);
    }

    // ========= 订阅认证 通知功能：End ====================


    // ========== 广告通知功能：Start ==========

    /**
     * @return 是否有激励视频
     */
    public static boolean rewardADReady(String placementID) {
        // The ad_reward_request event is tracked before the manager is asked, and the method
        // returns whatever requestAd reports, with an empty second argument.
        SensorsEventReporter.getInstance().trackRewardEventOnce("ad_reward_request");

        LogHelper.getInstance().verbose(TAG, "hasRewardedVideoAd::" + placementID);
        return RewardedAdManager.getInstance().requestAd(placementID, "");
    }

    /**
     * 展示激励视频
     */
    public static void showRewardAD(String placementID) {
        LogHelper.getInstance().verbose(TAG, "showRewardedVideoAd::" + placementID);
        // The impression event ad_reward_imp is tracked, and the ad shown, only when isAdReady is
        // true; otherwise the call does nothing and sends no signal back.
        if (RewardedAdManager.getInstance().isAdReady(placementID)) {
            SensorsEventReporter.getInstance().trackRewardEventOnce("ad_reward_imp");

            RewardedAdManager.getInstance().showAd(placementID);
        }
    }

    public static boolean interstitialAdReady(String placementID) {
        LogHelper.getInstance().verbose(TAG, "hasInterstitialAd::" + placementID);
        // The readiness answer is whatever tryShow returns for this placement, with an empty
        // second argument.
        return InterstitialAdManager.getInstance().tryShow(placementID, "");
    }

    public static void showInterstitialAd(final String placementID) {
        LogHelper.getInstance().verbose(TAG, "showInterstitialAd::" + placementID);
        InterstitialAdManager.getInstance().show(placementID);
    }

    public static void showBanner() {
        BannerAdManager.getInstance().showAd();
    }

    public static void hideBanner() {
        BannerAdManager.getInstance().closeBanner();
    }

    // ========== 广告通知功能：End ==========


    // ========= 数据打点：Start ======

    /**
     * 事件埋点
     *
     * @param eventName 埋点名称
     */
    public static void logEvent(String eventName) {
        LogHelper.getInstance().verbose(TAG, "logEvent::" + eventName);

        // A plain event goes to both trackers; on the Sensors side it uses trackRewardEventOnce,
        // the same call the reward ad events use.
        SensorsEventReporter.getInstance().trackRewardEventOnce(eventName);
        GameAnalyticsTracker.getInstance().logDesignEvent(eventName);
    }

    public static void logEventStatus(String eventName, String eventValue) {
        LogHelper.getInstance().verbose(TAG, "logEventStatus::" + eventName + "::" + eventValue);
        HashMap<String, Object> props = new HashMap<>();
        // The property map is keyed by the event name itself, so logEventStatus("level", "3")
        // sends event "level" with properties {"level": "3"}.
        props.put(eventName, eventValue);

        SensorsEventReporter.getInstance().track(eventName, props);

        GameAnalyticsTracker.getInstance().logDesignEventWithContent(eventName, eventValue);
    }

    public static void logEventNormal(String eventName, String eventValues) {
        LogHelper.getInstance().verbose(TAG, "logEventNormal::" + eventName + "::" + eventValues);
        // engine_info events are logged above but never forwarded to either tracker.
        if ("engine_info".equals(eventName)) {
            return;
        }
        try {
            // eventValues must be JSON object text; if parsing or the Sensors call throws, the
            // exception is printed and GameAnalytics is skipped for this event.
            Map<String, Object> props = JsonUtil.fromJsonMap(eventValues);

            SensorsEventReporter.getInstance().track(eventName, props);

            GameAnalyticsTracker.getInstance().logEvent(eventName, props);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ========= 数据打点：End ======

    public static void gameLog(String info) {
        // Free text from the engine goes straight to the verbose log under TAG.
        LogHelper.getInstance().verbose(TAG, info);
    }


    public static void setLogDebug(boolean debug) {
        LogHelper.getInstance().verbose(TAG, "setLogDebug");
    }

    public static void showADDebug() {
        RewardedSDK.getInstance().showADDebug();
    }


    // 跳转商店
    public static void toStore(){
        LogHelper.getInstance().verbose(TAG, "toStore");
        // Opening the store is left entirely to RewardedSDK.
        RewardedSDK.getInstance().toStore();
    }
}
