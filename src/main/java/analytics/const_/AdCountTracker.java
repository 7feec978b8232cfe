/*
 * Fans ad lifecycle callbacks out to GameAnalytics and keeps per-device counters of ad
 * impressions, clicks and rewarded completions. logAdEvent is the single public entry: it forwards
 * each event to GameAnalyticsTracker as an ad event, adds a design event for the seven known
 * names, and for impressions, clicks and completions calls the private counters. Counters live in
 * PrefsHelper under fixed keys and are updated only while RewardedSDK.getInstance().oneDay() is
 * true. A design event carrying the running count is sent only when a count lands on one of that
 * counter's listed milestones. The rewarded counters and the combined ad counters read the same
 * keys, so their call order matters.
 */
package analytics.const_;

import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.applovin.mediation.MaxAd;
import com.miremex.pro.RewardedApp;
import com.miremex.pro.RewardedSDK;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.base.PrefsHelper;

public class AdCountTracker {
    private static final String TAG = "FouraceExtraEvent";
    private static AdCountTracker sharedInstance;
    private FirebaseAnalytics firebaseAnalytics;

    private AdCountTracker() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(RewardedApp.application);
    }

    /**
     * Lazily created on first call under a class lock; the constructor reads
     * RewardedApp.application, so that must be set before the first getInstance.
     */
    public static AdCountTracker getInstance() {
        if (sharedInstance == null) {
            synchronized (AdCountTracker.class) {
                if (sharedInstance == null) {
                    sharedInstance = new AdCountTracker();
                }
            }
        }
        return sharedInstance;
    }

    /**
     * maxAd may be null, in which case the platform is reported as "max". Names outside the switch
     * reach only the GameAnalytics ad event; "inter_complete" is passed along but
     * GameAnalyticsTracker.logAdEvent drops it, so here it yields just the design event.
     */
    public void logAdEvent(String eventName, String desc, MaxAd maxAd) {
        String adPlatform = maxAd == null ? "max" : maxAd.getNetworkName();
        GameAnalyticsTracker.getInstance().logAdEvent(eventName, desc, adPlatform);
        switch (eventName) {
            case "reward_request":
                GameAnalyticsTracker.getInstance().logDesignEvent(eventName);
                break;
            case "reward_imp":
                GameAnalyticsTracker.getInstance().logDesignEvent(eventName);
                // The combined count must be taken before trackRewardImpression stores the new
                // rewarded count, because trackAdImpression(1) adds the pending one itself;
                // swapping these two calls would count the impression twice.
                trackAdImpression(1);
                trackRewardImpression();
                break;
            case "reward_click":
                GameAnalyticsTracker.getInstance().logDesignEvent(eventName);
                // Same ordering as for impressions: trackAdClick(1) adds one for the rewarded
                // click that trackRewardClick stores next.
                trackAdClick(1);
                trackRewardClick();
                break;
            case "reward_complete":
                GameAnalyticsTracker.getInstance().logDesignEvent(eventName);
                trackRewardComplete();
                break;
            case "inter_show":
                GameAnalyticsTracker.getInstance().logDesignEvent(eventName);
                trackAdImpression(2);
                break;
            case "inter_click":
                GameAnalyticsTracker.getInstance().logDesignEvent(eventName);
                trackAdClick(2);
                break;
            case "inter_complete":
                GameAnalyticsTracker.getInstance().logDesignEvent(eventName);
                break;
        }
    }

    // source 1 is a rewarded click (its count is stored by trackRewardClick), otherwise an interstitial click
    private void trackAdClick(int source) {
        // Outside the oneDay window nothing is counted or stored, including the interstitial click
        // count.
        if (!RewardedSDK.getInstance().oneDay()) {
            return;
        }
        int clickCount = 0;
        if (source == 1) {
            int clickCountR = PrefsHelper.getInt(RewardedApp.application, "reward_click_count");
            int clickCountI = PrefsHelper.getInt(RewardedApp.application, "inter_click_count");
            // Example: 2 stored rewarded clicks and 2 interstitial clicks give 5, so
            // "nuser_in24h_ad_click5" is sent; nothing is written here.
            clickCount = clickCountR + clickCountI + 1;
        } else {
            int clickCountR = PrefsHelper.getInt(RewardedApp.application, "reward_click_count");
            int clickCountI = PrefsHelper.getInt(RewardedApp.application, "inter_click_count");
            // Interstitial clicks have no counter of their own elsewhere, so this branch
            // increments and saves inter_click_count before summing.
            clickCountI++;
            PrefsHelper.putInt(RewardedApp.application, "inter_click_count", clickCountI);
            clickCount = clickCountR + clickCountI;
        }
        String eventName = "nuser_in24h_ad_click" + clickCount;
        // Only the listed totals emit an event; a total of 6 or 41 sends nothing, but the stored
        // counters keep growing.
        switch (clickCount) {
            case 1:
            case 5:
            case 10:
            case 15:
            case 20:
            case 25:
            case 30:
            case 40:
                GameAnalyticsTracker.getInstance().logDesignEvent(eventName);
                break;
            default:
        }
    }

    private void trackRewardClick() {
        if (!RewardedSDK.getInstance().oneDay()) {
            return;
        }
        // Reads, increments, possibly reports, then stores, so the milestone is checked against
        // the count including this click: a stored 4 becomes 5 and sends
        // "nuser_in24h_reward_click5".
        int clickCount = PrefsHelper.getInt(RewardedApp.application, "reward_click_count");
        clickCount++;
        String eventName = "nuser_in24h_reward_click" + clickCount;
        switch (clickCount) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 8:
            case 12:
            case 15:
            case 18:
                GameAnalyticsTracker.getInstance().logDesignEvent(eventName);
                break;
            default:
        }
        PrefsHelper.putInt(RewardedApp.application, "reward_click_count", clickCount);
    }

    private void trackRewardImpression() {
        if (!RewardedSDK.getInstance().oneDay()) {
            return;
        }
        // Same read-increment-store pattern with impression milestones; the saved value is also
        // read by trackAdImpression for the combined total.
        int impCount = PrefsHelper.getInt(RewardedApp.application, "reward_imp_count");
        impCount++;
        String eventName = "nuser_in24h_reward_imp" + impCount;
        switch (impCount) {
            case 1:
            case 5:
            case 10:
            case 15:
            case 20:
            case 30:
            case 40:
                GameAnalyticsTracker.getInstance().logDesignEvent(eventName);
                break;
            default:
        }
        PrefsHelper.putInt(RewardedApp.application, "reward_imp_count", impCount);
    }

    private void trackRewardComplete() {
        if (!RewardedSDK.getInstance().oneDay()) {
            return;
        }
        // Completions are not folded into any combined counter; the third completion sends
        // "nuser_in24h_reward_complete3".
        int completeCount = PrefsHelper.getInt(RewardedApp.application, "reward_complete_count");
        completeCount++;
        String eventName = "nuser_in24h_reward_complete" + completeCount;
        switch (completeCount) {
            case 1:
            case 3:
            case 5:
            case 10:
            case 15:
            case 18:
            case 20:
            case 25:
            case 30:
                GameAnalyticsTracker.getInstance().logDesignEvent(eventName);
                break;
            default:
        }
        PrefsHelper.putInt(RewardedApp.application, "reward_complete_count", completeCount);
    }

    // source 1 is a rewarded impression (its count is stored by trackRewardImpression), otherwise an interstitial one
    private void trackAdImpression(int source) {
        if (!RewardedSDK.getInstance().oneDay()) {
            return;
        }
        int impCount = 0;
        if (source == 1) {
            int impCountR = PrefsHelper.getInt(RewardedApp.application, "reward_imp_count");
            int impCountI = PrefsHelper.getInt(RewardedApp.application, "inter_imp_count");
            // Example: 4 stored rewarded and 0 interstitial impressions give 5 for this new
            // rewarded impression, which trackRewardImpression then saves as the 5th.
            impCount = impCountR + impCountI + 1;
        } else {
            int impCountR = PrefsHelper.getInt(RewardedApp.application, "reward_imp_count");
            int impCountI = PrefsHelper.getInt(RewardedApp.application, "inter_imp_count");
            impCountI++;
            PrefsHelper.putInt(RewardedApp.application, "inter_imp_count", impCountI);
            impCount = impCountR + impCountI;
        }

        String eventName = "nuser_in24h_ad_imp" + impCount;
        switch (impCount) {
            case 1:
            case 5:
            case 10:
            case 15:
            case 20:
            case 25:
            case 30:
            case 40:
                GameAnalyticsTracker.getInstance().logDesignEvent(eventName);
                break;
            default:
        }
    }

    public void onEvent(String eventName) {
    }

    /**
     * Sends the Adjust event for eventToken and the Firebase event once per install: the token
     * itself is the boolean preference key, set only after both sends.
     */
    private void logOnce(String eventToken, String eventName) {
        if (!PrefsHelper.getBoolean(RewardedApp.application, eventToken)) {
            Log.e(TAG, "logOnce eventToken::" + eventToken + ", eventName::" + eventName);
            AdjustEvent event = new AdjustEvent(eventToken);
            Adjust.trackEvent(event);
            firebaseAnalytics.logEvent(eventName, null);
            PrefsHelper.putBoolean(RewardedApp.application, eventToken, true);
        }
    }

    /**
     * Same pair of sends as logOnce but without the preference guard, so each call reports again.
     */
    private void logEvery(String eventToken, String eventName) {
        Log.e(TAG, "logEvery eventToken::" + eventToken + ", eventName::" + eventName);
        AdjustEvent event = new AdjustEvent(eventToken);
        Adjust.trackEvent(event);
        firebaseAnalytics.logEvent(eventName, null);
    }
}
