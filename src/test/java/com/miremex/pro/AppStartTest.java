/*
 * Checks what happens from app start up to the game's ready call: RewardedApp's start-up services,
 * the advertising ID, Adjust attribution, ad SDK set-up and gameInitPlugin's answers. All of it is
 * read back from Robolectric's log and PrefsHelper. BareApp and BareActivity return the system
 * asset manager, so configuration.json cannot be found; this drives the no-configuration paths.
 * Most assertions inspect work already done during GameCase's set-up.
 */
package com.miremex.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.Attributions;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.miremex.pro.model.ConfigurationModel;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import app.base.LogHelper;
import app.base.PrefsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** App start, advertising ID, attribution, SDK set-up, game ready. */
public class AppStartTest extends GameCase {

    /** An app whose assets hold no configuration file. */
    public static class BareApp extends RewardedApp {
        /**
         * The system assets do not hold the app's configuration.json, so ConfigurationModel.load
         * finds no file.
         */
        @Override
        public AssetManager getAssets() {
            return Resources.getSystem().getAssets();
        }

        /**
         * Runs the Application start by hand on a real base context, since this object is made
         * with new and not by Robolectric.
         */
        void start(Context base) {
            attachBaseContext(base);
            onCreate();
        }
    }

    /** A game activity whose assets hold no configuration file. */
    public static class BareActivity extends Activity {
        @Override
        public AssetManager getAssets() {
            return Resources.getSystem().getAssets();
        }
    }

    @Test
    public void appStartKeepsFirstLaunchAndStartsServicesFromConfiguration() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The first-launch time was stored during set-up.
        long first = PrefsHelper.getLong(app, "timeMillis");
        assertTrue(first > 0);
        assertTrue(logs("Firebase").contains("initializeApp com.miremex.pro"));
        assertEquals(1, count("SensorsData", "startWithConfigOptions serverUrl=http://127.0.0.1:18765/sa?project=default"
                + " autoTrack=3 crash=true log=true flushBulkSize=50 flushInterval=15000 gzip=true"));
        assertTrue(logs("Adjust").contains("onCreate adjust-app-token production"));
        assertTrue(logs("Adjust").contains("onResume"));

        // A later app start must keep an existing first-launch time: a stored 1000 stays 1000.
        PrefsHelper.putLong(app, "timeMillis", 1000L);
        new BareApp().start(app);
        assertEquals(1000L, PrefsHelper.getLong(app, "timeMillis"));
    }

    @Test
    public void appStartsWithoutConfigurationAndSkipsServices() throws Exception {
        ShadowLog.clear();
        // A start without the file leaves getConfig null; Firebase still starts, but SensorsData
        // and Adjust do not.
        new BareApp().start(RuntimeEnvironment.getApplication());
        settle();
        assertNull(ConfigurationModel.getConfig());
        assertTrue(logs("Firebase").contains("initializeApp com.miremex.pro"));
        assertEquals(0, count("SensorsData", "startWithConfigOptions"));
        assertEquals(0, count("Adjust", "onCreate"));

        // Initialising the SDK with an activity whose assets also lack the file makes
        // gameInitPlugin answer onPluginInitFailed, never onPluginInitSuccess.
        RewardedSDK.getInstance().init(Robolectric.buildActivity(BareActivity.class).setup().get());
        FouraceBridge.gameInitPlugin();
        settle();
        assertEquals(1, count("Unity", "onPluginInitFailed: configuration is not found"));
        assertEquals(0, count("Unity", "onPluginInitSuccess"));
    }

    @Test
    public void advertisingIdIsStoredRegisteredAndSentToTheGame() throws Exception {
        // The ID is fetched again from the client so it can be compared with the stored
        // googleAdvertisement value and the messages sent.
        String id = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        assertEquals(id, PrefsHelper.getString(activity, "googleAdvertisement"));
        assertEquals(1, count("SensorsData", "track AppInstall {\"$gaid\":\"" + id + "\""));
        assertTrue(engine().stream().anyMatch(m -> m.startsWith("sdkIDs") && m.contains("\"idfa\":\"" + id + "\"")));
    }

    @Test
    public void attributionIsStoredTrackedAndSentToTheGame() {
        assertEquals(Adjust.getAdid(), PrefsHelper.getString(activity, "adjust_adid"));
        // The attribution delivered at set-up carries no cost, so the game gets channel Organic
        // with ad_cost 0.0.
        assertTrue(engine().contains("eventCallback: {\"channel\":\"Organic\",\"ad_cost\":\"0.0\"}"));
        assertTrue(engine().contains("sdkIDs: {\"adid\":\"" + Adjust.getAdid() + "\",\"idfa\":\""
                + PrefsHelper.getString(activity, "googleAdvertisement") + "\"}"));
        assertEquals(1, count("SensorsData", "track adjust {"));
        assertEquals(1, count("SensorsData", "\"$media_source\":\"organic\",\"trackerName\":\"Organic\""));
    }

    /**
     * Attributions.deliver calls the listener Adjust last received. An organic network name sets
     * SensorsData's $media_source to organic, seen on the next tracked event. Another network name
     * is kept as is and sent to the game with its campaign and cost. A null attribution makes
     * onStuffTurnChanged false the game's last message.
     */
    @Test
    public void attributionNamesOrganicNetworksOrganicAndAnswersNullWithStuffTurnChanged() {
        ShadowLog.clear();
        Attributions.deliver("Google Organic Search");
        SensorsDataAPI.sharedInstance().track("probe");
        assertTrue(logs("SensorsData").get(logs("SensorsData").size() - 1).contains("\"$media_source\":\"organic\""));

        Attributions.deliver("Facebook Installs");
        SensorsDataAPI.sharedInstance().track("probe");
        assertTrue(logs("SensorsData").get(logs("SensorsData").size() - 1).contains("\"$media_source\":\"Facebook Installs\""));
        assertTrue(engine().contains("eventCallback: {\"channel\":\"Facebook Installs\",\"campaign_name\":\"spring\","
                + "\"ad_cost\":\"1.25\",\"ad_cost_currency\":\"USD\"}"));

        Attributions.deliver(null);
        assertEquals("onStuffTurnChanged: false", engine().get(engine().size() - 1));
    }

    @Test
    public void sdkSetUpLoadsTheConfiguredAdUnits() {
        assertTrue(logs("AppLovin").contains("initializeSdk"));
        for (String unit : new String[]{"max-rewarded-unit", "max-interstitial-unit", "max-banner-unit"}) {
            assertTrue(unit, logs("AppLovin").contains("loadAd " + unit));
        }
        for (String type : new String[]{"video", "inter"}) {
            assertEquals(1, count("Unity", "{\"ad_event\":\"request\",\"ad_type\":\"" + type + "\""));
            assertEquals(1, count("Unity", "{\"ad_event\":\"fill\",\"ad_type\":\"" + type + "\""));
        }
        // The mediation debugger is not opened at set-up; it is opened only by showADDebug.
        assertEquals(0, count("AppLovin", "showMediationDebugger"));
    }

    @Test
    public void gameReadyStartsAnalyticsLoggingAndPaymentsAndAnswersTheGame() throws Exception {
        FouraceBridge.gameInitPlugin();
        settle();
        assertTrue(logs("GameAnalytics").contains("initialize ga-game-key ga-secret-key"));
        String gaid = PrefsHelper.getString(activity, "googleAdvertisement");
        // With the server set to open in GameCase, the single GAID request turns logging on, both
        // stored and in LogHelper.
        assertEquals(1, count("GameServer", "GET /gamec?gaid=" + gaid + "&package=com.miremex.pro"));
        assertTrue(PrefsHelper.getBoolean(activity, "log_enable"));
        assertTrue(LogHelper.getInstance().isEnabled());
        assertTrue(engine().contains("onPluginInitSuccess: 0.2.0"));
        assertTrue(engine().contains("loginSuccess: {\"account\":\"" + SensorsDataAPI.sharedInstance().getDistinctId() + "\"}"));
        assertTrue(count("Unity", "sdkIDs: ") >= 2);
        assertEquals(1, count("Unity", "productList: [{\"productId\":\"coins_100\""));
        assertEquals(1, count("Unity", "subList: [{\"productId\":\"vip_weekly\""));
        assertTrue(engine().contains("subsAvailable: false"));

        // Switching the server to close and calling gameInitPlugin again turns logging off. The
        // default of true in getBoolean shows the stored value is false, not missing.
        server.setLog("close");
        FouraceBridge.gameInitPlugin();
        settle();
        assertFalse(PrefsHelper.getBoolean(activity, "log_enable", true));
        assertFalse(LogHelper.getInstance().isEnabled());
    }
}
