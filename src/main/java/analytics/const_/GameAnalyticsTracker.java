/*
 * Wraps the GameAnalytics SDK behind a lazily created singleton that the other trackers call for
 * design, resource, progression and ad events. init must succeed with a non-empty game key and
 * secret before the design and logEvent paths do anything; until then those methods return
 * silently. logEvent routes a name plus property map either to a plain design event, to resource
 * or progression helpers that pull typed fields out of the map, or to a design event whose id is
 * built from the map entries. logAdEvent maps the ad event names used by AdCountTracker onto
 * GameAnalytics ad action and type enums.
 */
package analytics.const_;

import android.app.Activity;
import android.text.TextUtils;

import com.miremex.pro.model.ConfigurationModel;
import com.gameanalytics.sdk.GAAdAction;
import com.gameanalytics.sdk.GAAdType;
import com.gameanalytics.sdk.GAProgressionStatus;
import com.gameanalytics.sdk.GAResourceFlowType;
import com.gameanalytics.sdk.GameAnalytics;

import app.base.LogHelper;

import java.util.Map;
import java.util.Objects;

public class GameAnalyticsTracker {

    private static final String TAG = "FouraceGAEvent";
    private static GameAnalyticsTracker sharedInstance;
    private boolean initialized = false;

    private GameAnalyticsTracker() {

    }

    public static GameAnalyticsTracker getInstance() {
        if (sharedInstance == null) {
            synchronized (GameAnalyticsTracker.class) {
                if (sharedInstance == null) {
                    sharedInstance = new GameAnalyticsTracker();
                }
            }
        }
        return sharedInstance;
    }

    /**
     * An empty key or secret leaves initialized false, which turns every method guarded by that
     * flag into a no-op. Currencies and item types are configured ahead of
     * GameAnalytics.initialize so they are in place when it runs.
     */
    public void init(ConfigurationModel.ProjectModel project, Activity activity) {
        String gameKey = project.getGaKey();
        String gameSecret = project.getGaSecret();
        if(TextUtils.isEmpty(gameKey) || TextUtils.isEmpty(gameSecret)) {
            return;
        }
        GameAnalytics.setEnabledVerboseLog(true);
        GameAnalytics.setEnabledInfoLog(true);

        String[] currencies = {"coin", "energy", "piece"};
        String[] itemTypes = {"IAP", "gameReward", "gameConvert", "gameOutput", "adReward", "eventReward", "continuity"};

        GameAnalytics.configureAvailableResourceCurrencies(currencies);
        GameAnalytics.configureAvailableResourceItemTypes(itemTypes);
        GameAnalytics.configureAutoDetectAppVersion(true);
        GameAnalytics.initialize(activity, gameKey, gameSecret);
        initialized = true;
    }

    public void logDesignEvent(String eventName) {
        if(!initialized) {
            return;
        }
        GameAnalytics.addDesignEvent(eventName);
        LogHelper.getInstance().debug(TAG, eventName);
    }

    /**
     * Both parts must be non-empty; ("level", "3") is sent as the design id "level:3".
     */
    public void logDesignEventWithContent(String eventName, String content) {
        if(!initialized) {
            return;
        }
        if(TextUtils.isEmpty(eventName)) {
            return;
        }
        if(TextUtils.isEmpty(content)) {
            return;
        }
        GameAnalytics.addDesignEvent(eventName + ":" + content);
        LogHelper.getInstance().debug(TAG, eventName + "::" + content);
    }


    public void logEvent(String eventName, Map<String, Object> data) {
        if(!initialized) {
            return;
        }
        if(TextUtils.isEmpty(eventName)) {
            return;
        }
        // A null or empty map sends eventName as a bare design event, skipping the Resource and
        // Progression routing below.
        if(data == null || data.isEmpty()) {
            GameAnalytics.addDesignEvent(eventName);
            return;
        }
        if("Resource".equals(eventName)) {
            sendResourceEvent(data);
        }else if("Progression".equals(eventName)) {
            sendProgressionEvent(data);
        }else{
            // Builds colon-separated key_value pairs, so "shop" with {item=sword} becomes
            // "shop:item_sword"; pair order follows the map's iteration order, and the map itself
            // also goes along as custom fields.
            StringBuilder builder = new StringBuilder(eventName);
            for(Map.Entry<String, Object> entry : data.entrySet()) {
                builder.append(":").append(entry.getKey()).append("_").append(entry.getValue());
            }
            String dsn = builder.toString();
            LogHelper.getInstance().debug(TAG, dsn);
            GameAnalytics.addDesignEvent(dsn, data);
        }
    }

    /**
     * flowType, itemType and itemId must each be a String or the event is dropped.
     * resourceCurrency, when present, overrides currency, which defaults to the empty string.
     */
    private void sendResourceEvent(Map<String, Object> data) {
        // 资源流
        Object flowType = data.get("flowType");
        if(!(flowType instanceof String)) {
            return;
        }
        Object itemType = data.get("itemType");
        if(!(itemType instanceof String)) {
            return;
        }
        Object itemId = data.get("itemId");
        if(!(itemId instanceof String)) {
            return;
        }
        String currency = "";
        if(data.get("currency") != null) {
            currency = (String) data.get("currency");
        }
        String resourceCurrency = currency;
        if(data.get("resourceCurrency") != null) {
            resourceCurrency = (String) data.get("resourceCurrency");
        }
        try {
            // amount goes through String.valueOf, so an Integer 50 parses to 50.0f, while a
            // missing amount becomes "null" and the caught parse failure skips the event. Only the
            // exact string "source" gives a Source flow; any other string is a Sink.
            float amount = Float.parseFloat(String.valueOf(data.get("amount")));
            GAResourceFlowType type = "source".equals(flowType) ? GAResourceFlowType.Source : GAResourceFlowType.Sink;
            GameAnalytics.addResourceEvent(type, resourceCurrency, amount, (String) itemType, (String) itemId);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs progressionStatus as a String; "success" and "complete" both map to Complete, and any
     * other value is sent as Undefined rather than dropped.
     */
    private void sendProgressionEvent(Map<String, Object> data) {
        // 关卡流
        Object status = data.get("progressionStatus");
        if(!(status instanceof String)) {
            return;
        }
        GAProgressionStatus progressionStatus = "start".equals(status) ? GAProgressionStatus.Start
                : "fail".equals(status) ? GAProgressionStatus.Fail
                : "success".equals(status) ? GAProgressionStatus.Complete
                : "complete".equals(status) ? GAProgressionStatus.Complete
                : GAProgressionStatus.Undefined;

        // Absent keys become the empty string, which GameAnalytics takes as no level.
        String progression01 = Objects.toString(data.get("progression01"), "");
        String progression02 = Objects.toString(data.get("progression02"), "");
        String progression03 = Objects.toString(data.get("progression03"), "");

        // score is parsed only when it is a String; a numeric or missing score, or one that fails
        // to parse, leaves 0.0 and the event is still sent.
        double score = 0.0D;
        try {
            Object tempScore = data.get("score");
            if(tempScore instanceof String) {
                score = Double.parseDouble((String) tempScore);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        GameAnalytics.addProgressionEvent(progressionStatus, progression01, progression02, progression03, score);
    }

    /**
     * Takes the same event name strings AdCountTracker passes in. "inter_complete" is skipped; any
     * name not in the switch is sent with Undefined action and Undefined type.
     */
    public void logAdEvent(String eventName, String desc, String adSDKName) {
        if ("inter_complete".equals(eventName)) {
            return;
        }
        GAAdAction adAction = GAAdAction.Undefined;
        GAAdType adType = GAAdType.Undefined;
        switch (eventName) {
            case "reward_request":
                adAction = GAAdAction.Request;
                adType = GAAdType.RewardedVideo;
                break;
            case "reward_imp":
                adAction = GAAdAction.Show;
                adType = GAAdType.RewardedVideo;
                break;
            case "reward_click":
                adAction = GAAdAction.Clicked;
                adType = GAAdType.RewardedVideo;
                break;
            case "reward_complete":
                adAction = GAAdAction.RewardReceived;
                adType = GAAdType.RewardedVideo;
                break;
            case "inter_show":
                adAction = GAAdAction.Show;
                adType = GAAdType.Interstitial;
                break;
            case "inter_click":
                adAction = GAAdAction.Clicked;
                adType = GAAdType.Interstitial;
                break;

        }
        GameAnalytics.addAdEvent(adAction, adType, adSDKName, desc);
    }
}
