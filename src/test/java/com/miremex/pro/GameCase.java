/*
 * Base class for the plug-in tests. Before each test, it replaces the plug-in's singletons by
 * reflection, clears MaxRewardedAd instances and owned purchases, and resets MaxStandIn's flags.
 * It then starts the game server once and starts the game as GameExample does. Set-up ends once
 * the game has received an idfa, or after five seconds. After each test, it settles pending work.
 * Its helpers read ShadowLog by tag.
 */
package com.miremex.pro;

import android.app.Activity;

import com.applovin.mediation.ads.MaxStandIn;
import com.miremex.pro.example.GameExample;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import gameserver.GameServer;

/**
 * Starts the game as the README's start does, with the plug-in's singletons and the stand-ins'
 * state new for each test (Robolectric keeps static fields from one test to the next).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameCase {
    /**
     * Started only while null, then reused by later tests, which only switch its log reply.
     */
    protected static GameServer server;
    protected Activity activity;

    @Before
    public void startGame() throws Exception {
        // With false, the field is set to null; with true, a fresh instance is built through the
        // class's declared no-argument constructor.
        renew("com.miremex.pro.RewardedSDK", "instance", false);
        renew("com.miremex.pro.order.FouracePayManager", "instance", false);
        renew("analytics.const_.SensorsEventReporter", "sharedInstance", false);
        renew("analytics.const_.AdCountTracker", "sharedInstance", false);
        renew("analytics.const_.GameAnalyticsTracker", "sharedInstance", false);
        renew("app.reward.RewardedAdManager", "INSTANCE", true);
        renew("app.reward.InterstitialAdManager", "INSTANCE", true);
        renew("app.reward.BannerAdManager", "INSTANCE", true);
        // TaichiTool keeps its instance, but its context is pointed at this test's application.
        field(TaichiTool.class, "context").set(TaichiTool.getInstance(), RuntimeEnvironment.getApplication());
        ((Map<?, ?>) field(Class.forName("com.applovin.mediation.ads.MaxRewardedAd"), "INSTANCES").get(null)).clear();
        ((Collection<?>) field(Class.forName("com.android.billingclient.api.BillingStandIn"), "owned").get(null)).clear();
        MaxStandIn.fill = true;
        MaxStandIn.display = true;
        MaxStandIn.revenue = 0.002;
        if (server == null) {
            server = GameExample.startServer();
        }
        server.setLog("open");
        activity = GameExample.startGame();
        awaitLog("Unity", "\"idfa\"");
    }

    /** Waits up to five seconds for background work to write the text under the tag. */
    protected static void awaitLog(String tag, String text) throws InterruptedException {
        // 500 tries of 10 ms make the five-second limit, and the method returns without failing if
        // the text never appears.
        for (int i = 0; i < 500 && count(tag, text) == 0; i++) {
            Thread.sleep(10);
        }
    }

    @After
    public void finishWork() throws InterruptedException {
        GameExample.settle();
    }

    /** What the game received, as "method: message". */
    protected static List<String> engine() {
        List<String> messages = new ArrayList<>();
        for (String message : logs("Unity")) {
            // Cuts the fixed prefix, so "SDKCallbackManager.onReward: menu" becomes "onReward:
            // menu".
            messages.add(message.substring("SDKCallbackManager.".length()));
        }
        return messages;
    }

    protected static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** How many of the tag's log lines contain the text. */
    protected static int count(String tag, String text) {
        int count = 0;
        // For the Unity tag, the search runs on the prefix-stripped messages, so the text can
        // start with the method name.
        for (String message : tag.equals("Unity") ? engine() : logs(tag)) {
            if (message.contains(text)) {
                count++;
            }
        }
        return count;
    }

    protected static void settle() throws InterruptedException {
        GameExample.settle();
    }

    private static void renew(String className, String name, boolean create) throws Exception {
        Class<?> type = Class.forName(className);
        Object value = null;
        if (create) {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            value = constructor.newInstance();
        }
        field(type, name).set(null, value);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
