/*
 * Sets up analytics: the constructor applies the saved log switch, initSensorsData starts the
 * Sensors Analytics SDK from project configuration, and initFirebase starts Firebase when its
 * class can be loaded. startAdvertisingIdPolling keeps trying to read the Google advertising ID.
 * Each success attaches the ID to Sensors events and saves it to preferences. It is also sent to
 * the game engine along with the ID stored under adjustAdidKey and ANDROID_ID.
 */
package app.analytics;

import android.annotation.SuppressLint;
import android.provider.Settings;
import android.text.TextUtils;

import com.miremex.pro.RewardedApp;
import com.miremex.pro.model.ConfigurationModel;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.FirebaseApp;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.base.LogHelper;
import app.base.PrefsHelper;
import analytics.const_.SensorsEventReporter;

public class AnalyticsInitializer {
    private static final String TAG = "FouraceAPPTools";
    private final RewardedApp application;
    private int retryCount = 0;

    public AnalyticsInitializer(RewardedApp application) {
        this.application = application;
        // Logging stays off unless the stored flag was set, since the default is false.
        boolean enable = PrefsHelper.getBoolean(application, SdkKeys.logEnableKey, false);
        LogHelper.getInstance().setEnabled(enable);
    }

    public void initSensorsData(ConfigurationModel.ProjectModel projectModel) {
        String serverUrl = projectModel.getDataUrl();
        // A null or empty URL returns without starting Sensors at all.
        if (TextUtils.isEmpty(serverUrl)) {
            return;
        }
        LogHelper.getInstance().error(TAG, serverUrl);
        SAConfigOptions saConfigOptions = new SAConfigOptions(serverUrl);
        saConfigOptions.setAutoTrackEventType(3);
        saConfigOptions.enableTrackAppCrash();
        saConfigOptions.enableLog(true);
        saConfigOptions.setFlushBulkSize(projectModel.getFlushBulkSize());
        // The configured interval is multiplied by 1000 before use, so a value of 15 becomes
        // 15000.
        saConfigOptions.setFlushInterval(projectModel.getFlushInterval() * 1000);
        saConfigOptions.enableGzip(projectModel.isGzipData());
        SensorsDataAPI.startWithConfigOptions(application, saConfigOptions);
    }

    public void initFirebase() {
        boolean firebaseAvailable;
        try {
            // Probing for the class by name lets initialisation be skipped rather than fail when
            // Firebase cannot be loaded.
            Class.forName("com.google.firebase.FirebaseApp");
            firebaseAvailable = true;
        } catch (ClassNotFoundException e) {
            firebaseAvailable = false;
        }
        if (firebaseAvailable) {
            FirebaseApp.initializeApp(application);
        }
    }

    public void startAdvertisingIdPolling() {
        // Each call creates its own single-thread scheduler. The first attempt runs at once and
        // later ones every 20 seconds, until fetchAdvertisingId shuts it down.
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
        executorService.scheduleAtFixedRate(() -> fetchAdvertisingId(executorService), 0, 20, TimeUnit.SECONDS);
    }

    /**
     * Runs once per scheduled tick; the executor is passed in so the task can stop its own
     * schedule.
     */
    private void fetchAdvertisingId(ScheduledExecutorService executorService) {
        try {
            AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(application);
            String googleAdvertisementID = advertisingIdInfo.getId();
            LogHelper.getInstance().error(TAG, "googleAdvertisementID::" + googleAdvertisementID);
            JSONObject properties = new JSONObject();
            properties.put("$gaid", googleAdvertisementID);
            // Registering $gaid as a super property attaches it to every event tracked afterwards,
            // not just the install event.
            SensorsDataAPI.sharedInstance().registerSuperProperties(properties);
            SensorsDataAPI.sharedInstance().trackInstallation("AppInstall", properties);
            PrefsHelper.putString(application, SdkKeys.googleAdvertisementKey, googleAdvertisementID);
            String adid = PrefsHelper.getString(application, SdkKeys.adjustAdidKey);
            reportDeviceIds(googleAdvertisementID, adid);
            // Success resets the counter and shuts the executor down, so the ID is reported once.
            retryCount = 0;
            executorService.shutdown();
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException |
                 JSONException e) {
            // Each failed attempt still records an install without the advertising ID.
            SensorsDataAPI.sharedInstance().trackAppInstall();
            retryCount++;
            // Only the fifth failure, at the tick near 80 seconds (ticks at 0, 20, 40, 60, 80),
            // reports gaid_error with the exception text and ends polling.
            if (retryCount == 5) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("localizedMessage", e.getLocalizedMessage());
                params.put("message", e.getMessage());
                SensorsEventReporter.getInstance().track("gaid_error",
                        params);
                executorService.shutdown();
            }
            e.printStackTrace();
        }
    }

    /**
     * Sends the IDs that are non-empty, under the sdkIDs callback, with the advertising ID as idfa
     * and ANDROID_ID as idfv. If all three are empty, nothing is sent.
     */
    public void reportDeviceIds(String googleAdvertisementID, String adid) throws JSONException {
        @SuppressLint("HardwareIds")
        String deviceId = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        JSONObject jsonObject = new JSONObject();
        if (!TextUtils.isEmpty(adid)) {
            jsonObject.put("adid", adid);
        }
        if (!TextUtils.isEmpty(googleAdvertisementID)) {
            jsonObject.put("idfa", googleAdvertisementID);
        }
        if (!TextUtils.isEmpty(deviceId)) {
            jsonObject.put("idfv", deviceId);
        }
        if (jsonObject.length() == 0) {
            return;
        }
        EngineBridge.getInstance().sendToEngine("sdkIDs", jsonObject.toString());
    }
}
