/*
 * Sets up analytics and attribution when the process starts. onCreate initialises Firebase through
 * AnalyticsInitializer, records the first-launch time, and loads ConfigurationModel. It then
 * starts Sensors and advertising-ID polling, and, when the project carries an Adjust token,
 * configures Adjust and registers lifecycle callbacks that pass resume and pause on to it. Each
 * attribution result from Adjust becomes a Sensors super property, a Sensors "adjust" event and an
 * eventCallback message to the engine through EngineBridge. The static application field gives the
 * attribution listener and other code a process-wide context.
 */
package com.miremex.pro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.miremex.pro.model.ConfigurationModel;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import app.analytics.AnalyticsInitializer;
import app.analytics.EngineBridge;
import app.analytics.SdkKeys;
import analytics.const_.SensorsEventReporter;
import app.base.JsonUtil;
import app.base.LogHelper;
import app.base.PrefsHelper;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application
 */

public class RewardedApp extends Application {

    private static final String TAG = "FouraceAPP";

    /**
     * Assigned in onCreate after Firebase init and the MultiDex install, and null before that.
     */
    public static Application application;

    public static String ENGINE;

    public static String thresholds;
    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/miremex/pro/RewardedApp;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        super.onCreate();

        AnalyticsInitializer initializer = new AnalyticsInitializer(this);

        initializer.initFirebase();

        MultiDex.install(this);

        application = this;
        // The write happens only while the stored value reads 0L, so the first-launch timestamp is
        // kept across later starts.
        if(PrefsHelper.getLong(this, SdkKeys.timeMillisKey) == 0L){
            PrefsHelper.putLong(this, SdkKeys.timeMillisKey, System.currentTimeMillis());
        }

        try {
            ConfigurationModel configurationModel = ConfigurationModel.load(this);
            if (configurationModel == null) {
                // A missing config or project ends onCreate early, and Sensors, advertising-ID
                // polling and Adjust are then never started.
                return;
            }
            ConfigurationModel.ProjectModel projectModel = configurationModel.getProject();
            if (projectModel == null) {
                return;
            }

            // Initialing SDKs
            initializer.initSensorsData(projectModel);
            initializer.startAdvertisingIdPolling();

            String adjustToken = projectModel.getAdjustToken();
            // With no token, Adjust is skipped and so is the lifecycle registration below, which
            // comes after this return.
            if (TextUtils.isEmpty(adjustToken)) {
                return;
            }
            initAdjustSDK(adjustToken, initializer);

            // Registered after Adjust.onCreate, so every onResume and onPause call reaches an
            // Adjust that has already been configured.
            registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
        } catch (IOException ioException) {
            // An IOException from loading is only printed; Firebase and the timestamp set up
            // earlier stay in place.
            ioException.printStackTrace();
        }
    }
    public void initAdjustSDK(final String adjustToken, final AnalyticsInitializer initializer) {
        LogHelper.getInstance().error(TAG, "initAdjust::" + adjustToken);
        AdjustConfig adjustConfig;
        // 线上环境
        adjustConfig = new AdjustConfig(application, adjustToken, "production");

        // Cost data is requested so that costAmount and costCurrency can be filled in and passed
        // on below.
        adjustConfig.setNeedsCost(true);
        adjustConfig.setLogLevel(LogLevel.WARN);
        adjustConfig.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {

                if(attribution == null){
                    // A null attribution sends onStuffTurnChanged with "false" to the engine and
                    // stops there.
                    EngineBridge.getInstance().sendToEngine("onStuffTurnChanged", "false");
                    return;
                }

                // The check works on the string form: a NaN double prints as "NaN", so it becomes
                // 0.0 before it is logged, tracked or sent to the engine.
                if ("NaN".equals("" + attribution.costAmount)) {
                    attribution.costAmount = 0.0;
                }
                LogHelper.getInstance().debug(TAG, attribution.toString());
                String network = attribution.network;
                // With no network, nothing is stored, tracked or sent for this attribution.
                if (network == null) {
                    return;
                }

                try {
                    JSONObject obj = new JSONObject();
                    // Any network name containing "organic" in any case, such as "Organic Search",
                    // collapses to "organic"; other names are kept as they are.
                    if (network.toLowerCase().contains("organic")) {
                        obj.put("$media_source", "organic");
                    } else {
                        obj.put("$media_source", network);
                    }

                    // 把adjustID存入本地
                    PrefsHelper.putString(RewardedApp.application,
                            SdkKeys.adjustAdidKey,
                            Adjust.getAdid());

                    // 注册到事件类中
                    SensorsDataAPI.sharedInstance().registerSuperProperties(obj);
                    // Serialising the attribution and parsing it back gives a map in which each
                    // field becomes a property of the Sensors "adjust" event.
                    String jsonString = JsonUtil.toJson(attribution);
                    LogHelper.getInstance().debug(TAG, jsonString);
                    Map<String, Object> jsonMap = JsonUtil.fromJsonMap(jsonString);
                    SensorsEventReporter.getInstance().track("adjust", jsonMap);

                    // 输送给引擎
                    JSONObject adObj = new JSONObject();
                    // 渠道
                    adObj.put("channel", attribution.network);
                    // 广告名称
                    adObj.put("campaign_name", attribution.campaign);
                    adObj.put("adgroup_name", attribution.adgroup);
                    adObj.put("creative_name", attribution.creative);
                    // 广告花费
                    adObj.put("ad_cost", attribution.costAmount + "");
                    adObj.put("ad_cost_currency", attribution.costCurrency);

                    EngineBridge.getInstance().sendToEngine("eventCallback", adObj.toString()) ;

                    String googleAdvertisement = PrefsHelper.getString(application, SdkKeys.googleAdvertisementKey);
                    String adjustAdID = Adjust.getAdid();
                    // Device IDs are reported again after every attribution change that gets this
                    // far.
                    initializer.reportDeviceIds(googleAdvertisement, adjustAdID);

                } catch (JSONException e) {
                    // A JSONException from any put skips every step after it, so for example
                    // reportDeviceIds is not called.
                    e.printStackTrace();
                }
            }
        });
        // Adjust
        Adjust.onCreate(adjustConfig);
    }


    /**
     * Only resume and pause are passed on to Adjust; the other callbacks are left empty.
     */
    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }
        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs before onCreate and installs MultiDex through the android.support class, while
        // onCreate calls the androidx one.
        android.support.multidex.MultiDex.install(this);
    }

}
