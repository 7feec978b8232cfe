/*
 * Drives the ad flows through FouraceBridge and the ad managers against MaxStandIn, whose static
 * fill, display and revenue flags GameCase resets before each test. Each test checks what reaches
 * the game and the analytics tags in Robolectric's log. Where a test must count only its own
 * lines, it clears ShadowLog first. It then makes its calls and runs settle, or advances the main
 * looper, so that queued callbacks run before the messages are compared. gameCalls narrows the
 * game's messages to ad callbacks, and runFor moves the looper clock so that delayed retries fire
 * without real waiting.
 */
package com.miremex.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxStandIn;

import analytics.const_.AdCountTracker;
import app.base.PrefsHelper;
import app.reward.BannerAdManager;
import app.reward.InterstitialAdManager;
import app.reward.RewardedAdManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rewarded video, interstitial, banner, first-day ad counts, ad revenue. */
public class AdsTest extends GameCase {

    /**
     * Drops eventCallback and sdkIDs messages, which come from attribution and ID updates rather
     * than ad calls, so the remaining ad callbacks can be compared as an exact ordered list.
     */
    private static List<String> gameCalls() {
        List<String> calls = new ArrayList<>();
        for (String message : engine()) {
            if (!message.startsWith("eventCallback") && !message.startsWith("sdkIDs")) {
                calls.add(message);
            }
        }
        return calls;
    }

    /**
     * Advances only the main looper's clock and runs what is posted up to that time; unlike
     * settle, it does not wait for executor work.
     */
    private static void runFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Returns the first MaxAdView directly under the content view, or null if none was added;
     * callers use the result without a null check.
     */
    private static MaxAdView banner(ViewGroup content) {
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof MaxAdView) {
                return (MaxAdView) content.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The ad loaded during GameCase's set-up is shown twice. The first show must give start,
     * reward and close in that order, fire impression, reward and fill once each, and trigger
     * exactly one new load. The second show rewards again, yet the three SensorsData reward events
     * still appear only once in total.
     */
    @Test
    public void rewardedVideoRewardsClosesLoadsTheNextAndTracksRewardEventsOnce() throws Exception {
        ShadowLog.clear();
        assertTrue(FouraceBridge.rewardADReady("menu"));
        FouraceBridge.showRewardAD("menu");
        settle();
        assertEquals(Arrays.asList("onRewardedVideoAdPlayStart: menu", "onReward: menu", "onRewardedVideoAdClosed: menu"), gameCalls());
        for (String event : new String[]{"impression", "reward", "fill"}) {
            assertEquals(event, 1, count("Unity", "{\"ad_event\":\"" + event + "\",\"ad_type\":\"video\""));
        }
        assertEquals(1, count("AppLovin", "loadAd max-rewarded-unit"));
        assertTrue(FouraceBridge.rewardADReady("menu"));
        FouraceBridge.showRewardAD("menu");
        settle();
        assertEquals(2, count("Unity", "onReward: menu"));
        for (String event : new String[]{"ad_reward_request", "ad_reward_imp", "ad_reward_complete"}) {
            assertEquals(event, 1, count("SensorsData", "track " + event + " "));
        }
    }

    @Test
    public void rewardedVideoThatFailsToDisplayClosesWithoutRewardAndLoadsTheNext() throws Exception {
        ShadowLog.clear();
        // With display off, the show fails: the game gets only the close, with no start or reward,
        // and a new load still follows.
        MaxStandIn.display = false;
        assertTrue(FouraceBridge.rewardADReady("menu"));
        FouraceBridge.showRewardAD("menu");
        settle();
        assertEquals(Arrays.asList("onRewardedVideoAdClosed: menu"), gameCalls());
        assertEquals(1, count("AppLovin", "loadAd max-rewarded-unit"));
        assertTrue(FouraceBridge.rewardADReady("menu"));
    }

    @Test
    public void interstitialShowsClosesAndLoadsTheNext() throws Exception {
        ShadowLog.clear();
        assertTrue(FouraceBridge.interstitialAdReady("level"));
        FouraceBridge.showInterstitialAd("level");
        settle();
        assertEquals(Arrays.asList("onInterstitialAdShow: level", "onInterstitialAdClose: level"), gameCalls());
        // The close is reported to the game once as an inter ad event, and exactly one
        // interstitial reload follows it.
        assertEquals(1, count("Unity", "{\"ad_event\":\"close\",\"ad_type\":\"inter\""));
        assertEquals(1, count("AppLovin", "loadAd max-interstitial-unit"));
        assertTrue(FouraceBridge.interstitialAdReady("level"));
    }

    /**
     * The banner is shown, hidden and shown again on the same view, which must sit at the bottom
     * of the content frame. The game must hear only one onBannerShow and one onBannerClose, so the
     * repeated show is not reported again.
     */
    @Test
    public void bannerShowsAtTheBottomOnceAndHides() throws Exception {
        ViewGroup content = activity.findViewById(android.R.id.content);
        FouraceBridge.showBanner();
        settle();
        MaxAdView view = banner(content);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity);
        FouraceBridge.hideBanner();
        settle();
        assertEquals(View.GONE, view.getVisibility());
        FouraceBridge.showBanner();
        settle();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(Arrays.asList("onBannerShow: ", "onBannerClose: "), gameCalls());
    }

    /**
     * Idling the main looper once after each show puts the ad on screen before the click; the
     * banner click goes straight to the view.
     */
    @Test
    public void clicksReachTheGame() throws Exception {
        FouraceBridge.showRewardAD("menu");
        shadowOf(Looper.getMainLooper()).idle();
        MaxStandIn.clickAdOnScreen();
        settle();
        FouraceBridge.showInterstitialAd("level");
        shadowOf(Looper.getMainLooper()).idle();
        MaxStandIn.clickAdOnScreen();
        FouraceBridge.showBanner();
        settle();
        banner(activity.findViewById(android.R.id.content)).performClick();
        List<String> calls = gameCalls();
        assertTrue(calls.contains("onRewardedVideoAdPlayClicked: menu"));
        assertTrue(calls.contains("onInterstitialAdClicked: level"));
        assertTrue(calls.contains("onBannerClicked: "));
        assertEquals(1, count("Unity", "{\"ad_event\":\"click\",\"ad_type\":\"video\""));
        assertEquals(1, count("Unity", "{\"ad_event\":\"click\",\"ad_type\":\"inter\""));
    }

    @Test
    public void failedLoadsAreRetried() throws Exception {
        // With fill off, every load comes back empty. Each manager gets its own unit ID, so its
        // loads can be counted by name.
        MaxStandIn.fill = false;
        RewardedAdManager.getInstance().setAdUnitId("rewarded-empty").loadAd(activity);
        InterstitialAdManager.getInstance().setAdUnitId("inter-empty").initialize(activity);
        BannerAdManager.getInstance().setAdUnitId("banner-empty").initialize(activity, activity.findViewById(android.R.id.content));
        runFor(1);
        // Clearing after the first second counts only later loads. From there: the rewarded unit
        // shows one load by the readiness check and two after 6 more seconds. The interstitial
        // unit makes none in those 6 seconds and one by 25 seconds later. The banner unit makes at
        // least ten loads within the 6 seconds.
        ShadowLog.clear();
        assertFalse(FouraceBridge.rewardADReady("menu"));
        assertEquals(1, count("AppLovin", "loadAd rewarded-empty"));
        runFor(6);
        assertEquals(2, count("AppLovin", "loadAd rewarded-empty"));
        assertEquals(0, count("AppLovin", "loadAd inter-empty"));
        assertTrue(count("AppLovin", "loadAd banner-empty") >= 10);
        runFor(25);
        assertEquals(1, count("AppLovin", "loadAd inter-empty"));
        // With fill restored, 30 seconds of looper time lets each manager's next retry succeed, so
        // both ads report ready and the banner shows.
        MaxStandIn.fill = true;
        runFor(30);
        assertTrue(FouraceBridge.rewardADReady("menu"));
        assertTrue(FouraceBridge.interstitialAdReady("level"));
        FouraceBridge.showBanner();
        settle();
        assertTrue(gameCalls().contains("onBannerShow: "));
    }

    /**
     * gameInitPlugin starts GameAnalytics first, so GameAnalytics lines appear. The show then
     * sends first-day milestones for ad_imp, reward_imp and reward_complete.
     */
    @Test
    public void firstDayCountsSendMilestonesOnlyWithin24Hours() throws Exception {
        FouraceBridge.gameInitPlugin();
        settle();
        ShadowLog.clear();
        FouraceBridge.showRewardAD("menu");
        settle();
        assertTrue(logs("GameAnalytics").contains("addAdEvent Show RewardedVideo AppLovin menu"));
        AdCountTracker tracker = AdCountTracker.getInstance();
        for (int i = 0; i < 4; i++) {
            tracker.logAdEvent("reward_imp", "menu", null);
        }
        for (int i = 0; i < 5; i++) {
            tracker.logAdEvent("inter_show", "level", null);
        }
        for (String click : new String[]{"reward_click", "reward_click", "inter_click", "inter_click", "reward_click"}) {
            tracker.logAdEvent(click, "menu", null);
        }
        for (int i = 0; i < 2; i++) {
            tracker.logAdEvent("reward_complete", "menu", null);
        }
        // Moving the first launch 25 hours back puts the last impression and click outside the
        // window. The stored counts stay at 5 and 3, with no new milestone, but the click still
        // reaches GameAnalytics as an ad event, making four in total.
        PrefsHelper.putLong(activity, "timeMillis", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        tracker.logAdEvent("reward_imp", "menu", null);
        tracker.logAdEvent("reward_click", "menu", null);
        List<String> milestones = new ArrayList<>();
        for (String message : logs("GameAnalytics")) {
            if (message.startsWith("addDesignEvent nuser_in24h_")) {
                milestones.add(message.substring("addDesignEvent nuser_in24h_".length()));
            }
        }
        // The milestones trace the counts. ad_imp reaches 5 from one show plus four reward
        // impressions, and 10 after five interstitial shows. The fifth click, a reward click,
        // gives both ad_click5 and reward_click3. The show's completion plus two more gives
        // reward_complete3.
        assertEquals(Arrays.asList("ad_imp1", "reward_imp1", "reward_complete1", "ad_imp5", "reward_imp5", "ad_imp10",
                "ad_click1", "reward_click1", "reward_click2", "ad_click5", "reward_click3", "reward_complete3"), milestones);
        assertEquals(5, PrefsHelper.getInt(activity, "reward_imp_count"));
        assertEquals(3, PrefsHelper.getInt(activity, "reward_click_count"));
        assertEquals(4, count("GameAnalytics", "addAdEvent Clicked RewardedVideo max menu"));
    }

    /**
     * MaxStandIn.revenue is 0.002, which equals the top50 threshold that startGame sets, so a
     * single rewarded impression logs both the revenue event and the Top50 event.
     */
    @Test
    public void impressionRevenueReachesFirebaseAndGameAnalytics() throws Exception {
        ShadowLog.clear();
        FouraceBridge.showRewardAD("menu");
        settle();
        assertTrue(logs("Firebase").contains("logEvent Ad_Impression_Revenue {adFormat=Rewarded, adNetwork=AppLovin, currency=USD, value=0.002}"));
        assertTrue(logs("Firebase").contains("logEvent AdLTV_OneDay_Top50Percent {currency=USD, value=0.002}"));
        assertEquals(1, count("GameAnalytics", "addImpressionMaxEvent"));
    }

    @Test
    public void revenueThresholdsFireOnCrossingAndRestartEachDay() {
        ShadowLog.clear();
        // With these thresholds, 0.005 stays below top50. Then 0.02 reaches both top50 and top40,
        // each logged with its threshold as value. Then 0.001 reaches nothing new.
        RewardedApp.thresholds = "{\"top50\":0.01,\"top40\":0.02,\"top30\":0.03,\"top20\":0.04,\"top10\":0.05}";
        TaichiTool taichi = TaichiTool.getInstance();
        taichi.reportThreshold(0.005);
        taichi.reportThreshold(0.02);
        taichi.reportThreshold(0.001);
        // A stored day window that lies long in the past makes the next report start a new day, so
        // 0.012 fires top50 again.
        PrefsHelper.putLong(activity, "onedaystart", 1000L);
        PrefsHelper.putLong(activity, "onedayend", 2000L);
        taichi.reportThreshold(0.012);
        assertEquals(Arrays.asList("logEvent AdLTV_OneDay_Top50Percent {currency=USD, value=0.01}",
                "logEvent AdLTV_OneDay_Top40Percent {currency=USD, value=0.02}",
                "logEvent AdLTV_OneDay_Top50Percent {currency=USD, value=0.01}"), logs("Firebase"));

        ShadowLog.clear();
        // Only the running sum reaches the first total step: 0.004 + 0.007 = 0.011, checked by
        // prefix. The last 0.004 sends nothing more.
        taichi.reportTotal(0.004);
        taichi.reportTotal(0.007);
        taichi.reportTotal(0.004);
        assertEquals(1, logs("Firebase").size());
        assertTrue(logs("Firebase").get(0).startsWith("logEvent Total_Ads_Revenue_001 {currency=USD, value=0.01"));
    }
}
