/*
 * A singleton that the host activity drives to set up ads, Facebook event settings, analytics,
 * payments and remote log control, and that passes results back to the game engine as named
 * EngineBridge messages. init must run first because it stores the activity that almost every
 * other method reads without a null check. gameInitSuccess then loads the configuration, sets
 * baseURL, fetches the remote log switch on a background executor, and reports the app version,
 * account id and device identifiers to the engine. onResume asks the payment manager to refresh
 * subscription status on each resume except the first one.
 */
package com.miremex.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.FacebookSdk;
import com.miremex.pro.model.ConfigurationModel;
import com.miremex.pro.order.FouracePayManager;
import com.safedk.android.utils.Logger;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import app.analytics.BuildInfo;
import app.analytics.EngineBridge;
import app.analytics.ExecutorHolder;
import app.analytics.SdkKeys;
import analytics.const_.GameAnalyticsTracker;
import analytics.const_.SensorsEventReporter;
import app.reward.BannerAdManager;
import app.reward.InterstitialAdManager;
import app.reward.RewardedAdManager;
import app.base.LogHelper;
import app.base.PrefsHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class RewardedSDK {
    private final static String TAG = "FouraceSDK";
    /**
     * Stays true until the first onResume, so the resume that follows creation skips the
     * subscription status check.
     */
    private boolean launch = true;
    private static RewardedSDK instance;
    /**
     * Stays empty until gameInitSuccess copies the project base URL into it, so getBaseURL returns
     * "" before that.
     */
    private String baseURL = "";
    /**
     * Set by init, and read by every instance method except onResume and the empty lifecycle
     * hooks.
     */
    private Activity activity;

    private RewardedSDK() { }

    /**
     * Double-checked locking creates the single instance lazily, and only one thread at a time can
     * enter the creating block.
     */
    public static RewardedSDK getInstance() {
        if (instance == null) {
            synchronized (RewardedSDK.class) {
                if (instance == null) {
                    instance = new RewardedSDK();
                }
            }
        }
        return instance;
    }

    // 初始化AppLovin SDK
    private void initAppLovinSDK() {
        // With no configuration, or no max section in it, the method returns and no ads are set
        // up.
        final ConfigurationModel model = ConfigurationModel.getConfig();
        if (model == null) {
            return;
        }
        final ConfigurationModel.MaxConfigModel maxModel = model.getMaxModel();
        if (maxModel == null) {
            return;
        }
        final AppLovinSdk appLovinSdk = AppLovinSdk.getInstance( activity );
        appLovinSdk.setMediationProvider( "max" );
        // The callback runs once the SDK has initialized. Each ad format is loaded only when its
        // unit id is non-null and non-empty, so a blank id just leaves that format off.
        AppLovinSdk.initializeSdk(activity, configuration -> {
            if (maxModel.isDebug()) {
                // Show AppLovin Mediation Debugger
                AppLovinSdk.getInstance(activity).showMediationDebugger();
            }
            LogHelper.getInstance().debug(TAG, "AppLovin SDK is initialized, start loading ads");
            String rewardedUnitId = maxModel.getVideo();
            if (rewardedUnitId != null && !rewardedUnitId.isEmpty()) {
                // 激励视频广告
                RewardedAdManager.getInstance().setAdUnitId(rewardedUnitId).loadAd(activity);
            }
            String interUnitId = maxModel.getInter();
            if (interUnitId != null && !interUnitId.isEmpty()) {
                // 插页广告
                InterstitialAdManager.getInstance().setAdUnitId(interUnitId).initialize(activity);
            }
            // 横幅
            String bannerUnitId = maxModel.getBanner();
            if (bannerUnitId != null && !bannerUnitId.isEmpty()) {
                // The banner is attached to the activity's root content view.
                BannerAdManager.getInstance().setAdUnitId(bannerUnitId).initialize(activity, activity.findViewById(android.R.id.content));
            }
        });
    }

    // 初始化 Facebook
    private void initFB() {
        // Turns on automatic app event logging and advertiser id collection; the try block below
        // only logs the initialized flag, app id and client token.
        FacebookSdk.setAutoLogAppEventsEnabled(true);
        FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        try {
            // fb sdk
            boolean fbInit = FacebookSdk.isInitialized();
            String id = FacebookSdk.getApplicationId();
            String cToken = FacebookSdk.getClientToken();
            LogHelper.getInstance().error(TAG, "fb init success::" + fbInit + "::" + id + "::" + cToken);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // 初始化 游戏初始化完成
    public void gameInitSuccess() {
        LogHelper.getInstance().error(TAG, "gameInitSuccess");
        // Any exception from the steps below stops the remaining steps and is only printed, so
        // later engine messages such as sdkIDs may never be sent.
        try {
            // A null configuration or project sends onPluginInitFailed to the engine and ends the
            // method.
            final ConfigurationModel model = ConfigurationModel.load(activity);
            if (model == null) {
                EngineBridge.getInstance().sendToEngine("onPluginInitFailed", "configuration is not found");
                return;
            }
            final ConfigurationModel.ProjectModel projectModel = model.getProject();
            if (projectModel == null) {
                EngineBridge.getInstance().sendToEngine("onPluginInitFailed", "configuration is not found");
                return;
            }
            GameAnalyticsTracker.getInstance().init(projectModel, activity);
            baseURL = projectModel.getBaseUrl();
            // getGameConfig makes a blocking HTTP request, so it runs on the shared executor. The
            // URL is baseURL plus "/gamec" with the stored advertising id and the package name as
            // query parameters.
            ExecutorHolder.getInstance().getExecutor().execute(() -> {
                String aid = PrefsHelper.getString(activity, SdkKeys.googleAdvertisementKey);
                getGameConfig(baseURL + "/gamec?gaid=" + aid + "&package=" + activity.getPackageName());
            });
            // The payment manager starts only when the Google Pay section is present and marked
            // useful.
            if (model.getGooglePayModel() != null && model.getGooglePayModel().isUseful()) {
                FouracePayManager.getInstance().init(activity);
            }
            // 回调引擎Game初始化完成
            String packageName = activity.getPackageName();
            // The version name goes out with onPluginInitSuccess. If the package lookup fails, no
            // success message is sent, but the steps after it still run.
            try {
                PackageManager packageManager = activity.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                String version = packageInfo.versionName;
                EngineBridge.getInstance().sendToEngine("onPluginInitSuccess", version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // 登录成功回调 传用户id
            JSONObject json = new JSONObject();
            // The analytics distinct id is sent to the engine as the account in a loginSuccess
            // message.
            String distinctId = SensorsDataAPI.sharedInstance().getDistinctId();
            json.put("account", distinctId);
            EngineBridge.getInstance().sendToEngine("loginSuccess", json.toString());

            // Collects the stored advertising id as idfa, ANDROID_ID as idfv and the attribution
            // adid. Empty values are left out, and sdkIDs is sent only if at least one value is
            // present.
            String idfa = PrefsHelper.getString(activity, SdkKeys.googleAdvertisementKey); String idfv = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            String adid = Adjust.getAdid(); JSONObject jsonObjects = new JSONObject();
            if (!TextUtils.isEmpty(idfa)) { jsonObjects.put("idfa", idfa); }
            if (!TextUtils.isEmpty(idfv)) { jsonObjects.put("idfv", idfv); }
            if (!TextUtils.isEmpty(adid)) { jsonObjects.put("adid", adid); }
            // 回调引擎设备ID
            if (jsonObjects.length() != 0) { EngineBridge.getInstance().sendToEngine("sdkIDs", jsonObjects.toString()); }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public String getBaseURL() { return baseURL; }

    // 初始化
    public void init(Activity activity) {
        // Stores the activity before AppLovin and Facebook setup, because both of them read it.
        Log.e(TAG, "sdk_init::" + BuildInfo.version);
        this.activity = activity;
        initAppLovinSDK();//AppLovin MAX
        initFB();//facebook
    }

    /**
     * Reads the whole response body. The log switch changes only when the status is 200, the JSON
     * code is 0 and a data object exists. A "log" value of "open" enables logging; any other
     * value, or a missing one (optString gives ""), disables it, and the choice is persisted under
     * logEnableKey.
     */
    private void getGameConfig(String url) {
        LogHelper.getInstance().error(TAG, "getGameConfig::" + url);
        BufferedReader reader = null;//BufferedReader类创建一个使用默认大小输入缓冲区的缓冲字符输入流
        try {
            URL uri = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) uri.openConnection();//打开uri链接
            connection.setReadTimeout(30000);//设置等待超时函数
            connection.setRequestMethod("GET");//设置请求方式

            InputStream inputStream = connection.getInputStream();//获取输入流
            reader = new BufferedReader(new InputStreamReader(inputStream));
            // 获取返回信息
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = reader.readLine()) != null) {// 读取行里读到的信息
                buffer.append(line);
            }
            String result = buffer.toString();
            if (connection.getResponseCode() == 200) {
                JSONObject json = new JSONObject(result);
                int code = json.optInt("code");
                if (code == 0) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        String log = data.optString("log");
                        boolean open = log.equals("open");
                        PrefsHelper.putBoolean(activity, SdkKeys.logEnableKey, open);
                        if (open) {
                            // 打开log
                            LogHelper.getInstance().setEnabled(true);
                            SensorsDataAPI.sharedInstance().enableLog(true);
                            LogHelper.getInstance().error(TAG, "getGameConfig::" + BuildInfo.version);
                        } else {
                            // 关闭log
                            LogHelper.getInstance().setEnabled(false);
                            SensorsDataAPI.sharedInstance().enableLog(false);
                        }
                    } else {
                        // When data is missing the method returns here, before the raw result is
                        // logged.
                        return;
                    }
                }
            }
            // The raw body is logged for a non-200 status, a non-zero code, or after the log
            // switch has been applied.
            LogHelper.getInstance().error(TAG, result);
        } catch (Exception e) {
            e.printStackTrace();
            // Network, HTTP and JSON failures are reported as a get_server_error event that
            // carries the exception message.
            HashMap<String, Object> propertiesMap = new HashMap<>();
            propertiesMap.put("error_msg", e.getMessage());
            SensorsEventReporter.getInstance().track("get_server_error", propertiesMap);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void onStart() { }
    public void onResume() {
        // Skips the refresh on the first resume after launch; every later resume, for example
        // after returning from a purchase screen, triggers it.
        if (!launch) {
            FouracePayManager.getInstance().backAndGetSubStatus();
        }
        launch = false;
    }
    public void onPause() { }
    public void onStop() { }

    public void onActivityResult(int requestCode, int resultCode, Intent data) { }
    public void onDestroy() { }
    public void onCreate(Bundle savedInstanceState) { }

    /**
     * Returns true while the current time is no more than 24 h (86,400,000 ms) past the stored
     * timestamp. For a stored time T, T plus 23 h gives true and T plus 25 h gives false.
     */
    public boolean oneDay() {
        long currentTimes = System.currentTimeMillis();
        long time = PrefsHelper.getLong(activity, SdkKeys.timeMillisKey) + 24 * 60 * 60 * 1000;
        return currentTimes <= time;
    }

    public void showADDebug() {
        // The debugger opens only after AppLovin has finished initializing; before that the call
        // does nothing.
        boolean isInitialize = AppLovinSdk.getInstance( activity ).isInitialized();
        if (isInitialize) {
            AppLovinSdk.getInstance( activity ).showMediationDebugger();
        }
    }

    public void toStore() {
        try {
            // Builds a market URI for this package and pins the intent to the Play Store app. If
            // that app is missing, startActivity throws, and the exception is caught and printed.
            Uri googlePlayURL = Uri.parse("market://details?id=" + activity.getPackageName());
            Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW, googlePlayURL);
            googlePlayIntent.setPackage("com.android.vending");  //使用Google play，无则不跳转
            googlePlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivitySafely(activity, googlePlayIntent);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // 记录调用后启动 Activity，intent 为空时跳过
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
