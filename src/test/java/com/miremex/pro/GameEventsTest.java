/*
 * Sends game events through FouraceBridge and compares the GameAnalytics and SensorsData lines
 * they produce, along with the bridge's logging, debugger and store calls. gameReady runs
 * gameInitPlugin and settles so that GameAnalytics is started. It then clears the log, so only the
 * test's own lines are compared.
 */
package com.miremex.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.miremex.pro.model.ConfigurationModel;

import analytics.const_.GameAnalyticsTracker;
import app.base.JsonUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/** Game events and the rest of the bridge. */
public class GameEventsTest extends GameCase {

    private static void gameReady() throws InterruptedException {
        FouraceBridge.gameInitPlugin();
        settle();
        ShadowLog.clear();
    }

    @Test
    public void gameEventsReachSensorsDataAndGameAnalytics() throws Exception {
        gameReady();
        FouraceBridge.logEvent("level_start");
        FouraceBridge.logEventStatus("level", "3");
        FouraceBridge.logEventNormal("Resource",
                "{\"flowType\":\"source\",\"currency\":\"coin\",\"amount\":5,\"itemType\":\"gameReward\",\"itemId\":\"chest\"}");
        FouraceBridge.logEventNormal("Progression", "{\"progressionStatus\":\"complete\",\"progression01\":\"world1\",\"score\":\"120\"}");
        FouraceBridge.logEventNormal("shop", "{\"item\":\"sword\"}");
        FouraceBridge.logEventNormal("engine_info", "{\"unity\":\"2022.3\"}");
        FouraceBridge.logEventNormal("shop", "not json");
        // Resource and Progression JSON become their own GameAnalytics events, and other names
        // become design events with the item field appended. engine_info and text that is not JSON
        // produce no GameAnalytics line, and neither is tracked in SensorsData.
        assertEquals(Arrays.asList("addDesignEvent level_start", "addDesignEvent level:3",
                "addResourceEvent Source coin 5.0 gameReward chest", "addProgressionEvent Complete world1   120.0",
                "addDesignEvent shop:item_sword {item=sword}"), logs("GameAnalytics"));
        assertEquals(1, count("SensorsData", "track level_start "));
        assertEquals(1, count("SensorsData", "track level {\"$gaid\""));
        assertEquals(1, count("SensorsData", "\"level\":\"3\"}"));
        assertEquals(1, count("SensorsData", "track shop "));
        assertEquals(0, count("SensorsData", "track engine_info"));
    }

    @Test
    public void gameAnalyticsEventsAreDroppedBeforeItsStartAndWithoutKeyOrSecret() throws Exception {
        ShadowLog.clear();
        FouraceBridge.logEvent("level_start");
        assertEquals(1, count("SensorsData", "track level_start "));
        // Each init lacks either the key or the secret, so GameAnalytics never starts and later
        // events write no line there, while SensorsData still tracks.
        GameAnalyticsTracker.getInstance().init(JsonUtil.fromJson("{\"gaKey\":\"key\"}", ConfigurationModel.ProjectModel.class), activity);
        GameAnalyticsTracker.getInstance().init(JsonUtil.fromJson("{\"gaSecret\":\"secret\"}", ConfigurationModel.ProjectModel.class), activity);
        FouraceBridge.logEventStatus("level", "3");
        FouraceBridge.logEventNormal("shop", "{\"item\":\"sword\"}");
        assertEquals(0, logs("GameAnalytics").size());
    }

    @Test
    public void resourceAndProgressionEventsMapTheirFields() throws Exception {
        gameReady();
        String item = ",\"itemType\":\"IAP\",\"itemId\":\"pack\"";
        // spend maps to Sink and takes resourceCurrency over currency, and the numeric string "2"
        // becomes 2.0. The non-numeric amount and the missing itemId each drop their event.
        FouraceBridge.logEventNormal("Resource", "{\"flowType\":\"spend\",\"currency\":\"coin\",\"resourceCurrency\":\"energy\",\"amount\":\"2\"" + item + "}");
        FouraceBridge.logEventNormal("Resource", "{\"flowType\":\"source\",\"currency\":\"coin\",\"amount\":\"lots\"" + item + "}");
        FouraceBridge.logEventNormal("Resource", "{\"flowType\":\"source\",\"currency\":\"coin\",\"amount\":1,\"itemType\":\"IAP\"}");
        // Statuses map start to Start, fail to Fail, success to Complete and any other value to
        // Undefined. The double space is the empty third progression field. The entry without
        // progressionStatus writes nothing.
        for (String status : new String[]{"start", "fail", "success", "paused"}) {
            FouraceBridge.logEventNormal("Progression", "{\"progressionStatus\":\"" + status + "\",\"progression01\":\"w1\",\"progression02\":\"l2\",\"score\":120}");
        }
        FouraceBridge.logEventNormal("Progression", "{\"progression01\":\"w1\"}");
        assertEquals(Arrays.asList("addResourceEvent Sink energy 2.0 IAP pack",
                "addProgressionEvent Start w1 l2  0.0", "addProgressionEvent Fail w1 l2  0.0",
                "addProgressionEvent Complete w1 l2  0.0", "addProgressionEvent Undefined w1 l2  0.0"), logs("GameAnalytics"));
    }

    @Test
    public void restOfTheBridgeLogsOpensTheDebuggerAndTheStore() throws Exception {
        gameReady();
        FouraceBridge.gameLog("level 3 loaded");
        FouraceBridge.reportError("NullReferenceException");
        FouraceBridge.setLogDebug(true);
        // gameLog, reportError and setLogDebug all write under the FouraceBridge tag.
        assertTrue(logs("FouraceBridge").containsAll(Arrays.asList("level 3 loaded", "reportError::NullReferenceException", "setLogDebug")));
        FouraceBridge.showADDebug();
        assertEquals(1, count("AppLovin", "showMediationDebugger"));
        // toStore starts a Play Store view intent for the app's own package.
        FouraceBridge.toStore();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.miremex.pro", intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());
    }
}
