/*
 * Sends ad and game events to Sensors Analytics, mirrors ad clicks and impressions to the Facebook
 * app events logger, and forwards ad reports to the game engine as JSON. track is the common sink:
 * the once-only reward tracking and the MaxAd and MaxError helpers each build a property map and
 * hand it to track. A lazily created singleton holds the Facebook logger made from
 * RewardedApp.application at first use.
 */
package analytics.const_;

import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.facebook.appevents.AppEventsLogger;
import com.miremex.pro.RewardedApp;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import app.analytics.EngineBridge;
import app.base.LogHelper;
import app.base.PrefsHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SensorsEventReporter {

    private AppEventsLogger appEventsLogger;
    private static SensorsEventReporter sharedInstance;

    private SensorsEventReporter() {
        appEventsLogger = AppEventsLogger.newLogger(RewardedApp.application);
    }

    public static SensorsEventReporter getInstance() {
        if (sharedInstance == null) {
            synchronized (SensorsEventReporter.class) {
                if (sharedInstance == null) {
                    sharedInstance = new SensorsEventReporter();
                }
            }
        }
        return sharedInstance;
    }

    private static final String REWARD_IMP_EVENT = "ad_reward_imp";
    private static final String REWARD_REQUEST_EVENT = "ad_reward_request";
    private static final String REWARD_COMPLETE_EVENT = "ad_reward_complete";

    /**
     * The three reward names are sent once per install, guarded by a boolean preference keyed by
     * the event name itself; any other name is passed to AdCountTracker.onEvent and tracked on
     * every call.
     */
    public void trackRewardEventOnce(String eventName) {
        switch (eventName) {
            case REWARD_IMP_EVENT:
            case REWARD_REQUEST_EVENT:
            case REWARD_COMPLETE_EVENT:
                // reward events are tracked only once
                if (!PrefsHelper.getBoolean(RewardedApp.application, eventName)) {
                    track(eventName, null);
                    PrefsHelper.putBoolean(RewardedApp.application, eventName, true);
                }
                break;
            default:
                AdCountTracker.getInstance().onEvent(eventName);
                track(eventName, null);
                break;
        }
    }

    /**
     * Only "click" and "impression" reach Facebook. The JSON for the engine always names the
     * mediation layer "max"; network, placement and revenue are added only for non-"request"
     * events with a non-null maxAd. An exception while building or sending is caught and only
     * logged, so the engine gets nothing for that event.
     */
    public void reportAdEvent(String eventName, String adType, String mediaUnitId, MaxAd maxAd) {
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        if (appEventsLogger != null) {
            if ("click".equals(eventName)) {
                appEventsLogger.logEvent("AdClick");
            } else if ("impression".equals(eventName)) {
                appEventsLogger.logEvent("AdImpression");
            }
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("ad_event", eventName);
            obj.put("ad_type", adType);
            obj.put("media", "max");
            obj.put("media_unit_id", mediaUnitId);
            if (!"request".equals(eventName) && maxAd != null) {
                obj.put("ad_platform", maxAd.getNetworkName());
                obj.put("ad_unit_id", maxAd.getNetworkPlacement());
                obj.put("ad_revenue", maxAd.getRevenue());
            }
            String json = obj.toString();
            LogHelper.getInstance().debug("FouraceEventManager", "report::" + json);
            EngineBridge.getInstance().sendToEngine("eventCallback", json);
        } catch (Exception e) {
            LogHelper.getInstance().debug("FouraceEventManager", e.getMessage());
        }
    }

    /**
     * A null ad records nothing; otherwise the format, unit, network, placement, creative and
     * revenue become event properties.
     */
    public void trackAdInfo(String event, MaxAd ad) {
        if (ad == null) {
            return;
        }
        Map<String, Object> prop = new HashMap<>();
        prop.put("label", ad.getFormat().getLabel());
        prop.put("displayName", ad.getFormat().getDisplayName());
        prop.put("adUnitId", ad.getAdUnitId());
        prop.put("networkName", ad.getNetworkName());
        prop.put("networkPlacement", ad.getNetworkPlacement());
        prop.put("placement", ad.getPlacement());
        prop.put("creativeId", ad.getCreativeId());
        prop.put("revenue", ad.getRevenue());
        track(event, prop);
    }

    /**
     * Sends the code, message and load-failure info of the MaxError; a null error sends nothing.
     */
    public void trackAdError(String event, MaxError error) {
        if (error == null) {
            return;
        }
        Map<String, Object> prop = new HashMap<>();
        prop.put("errorCode", error.getCode());
        prop.put("message", error.getMessage());
        prop.put("failureInfo", error.getAdLoadFailureInfo());
        track(event, prop);
    }

    /**
     * Empty names are dropped; a null or empty map sends the event without properties, otherwise
     * the map is converted to a JSONObject first.
     */
    public void track(String name, Map<String, Object> properties) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (properties != null && !properties.isEmpty()) {
            JSONObject obj = new JSONObject(properties);
            SensorsDataAPI.sharedInstance().track(name, obj);
        } else {
            SensorsDataAPI.sharedInstance().track(name);
        }
    }
}
