package com.miremex.pro.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.miremex.pro.FouraceBridge;
import com.miremex.pro.RewardedApp;
import com.miremex.pro.RewardedSDK;
import com.miremex.pro.model.ConfigurationModel;

import app.analytics.ExecutorHolder;
import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The README's start. Unity, the host that loads this plug-in, isn't here, so this does the game's
 * part and no more: Robolectric creates RewardedApp from the manifest; this starts the stand-in game
 * server, hands in ENGINE and thresholds as Unity would, sets up RewardedSDK from a plain activity,
 * forwards onCreate and onResume, then makes the game script's FouraceBridge calls from a text file
 * (example/calls.txt, or the file named by -Dcalls=...). Every log line, and so every message that
 * the game receives (tag Unity), goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        GameServer server = startServer();
        try {
            startGame();
            String calls = System.getProperty("calls", "example/calls.txt");
            for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                Object result = call(line);
                if (result != null) {
                    System.out.println("< " + result);
                }
                settle();
            }
        } finally {
            server.stop();
        }
    }

    /** The stand-in game server, at the port of the configuration's baseUrl. */
    public static GameServer startServer() throws IOException {
        String baseUrl = ConfigurationModel.getConfig().getProject().getBaseUrl();
        return GameServer.start(URI.create(baseUrl).getPort());
    }

    /**
     * What the game does before its scripts run: hands in ENGINE and thresholds, sets up RewardedSDK
     * from its activity and forwards onCreate and onResume. Returns the activity.
     */
    public static Activity startGame() throws InterruptedException {
        RewardedApp.ENGINE = "UNITY";
        RewardedApp.thresholds = "{\"top50\":0.002,\"top40\":0.004,\"top30\":0.006,\"top20\":0.008,\"top10\":0.01}";
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        RewardedSDK.getInstance().init(controller.get());
        RewardedSDK.getInstance().onCreate(null);
        controller.start().postCreate(null).resume();
        RewardedSDK.getInstance().onResume();
        controller.visible();
        settle();
        return controller.get();
    }

    /** Calls the FouraceBridge method named first on the line; its last argument takes the rest. */
    private static Object call(String line) throws Exception {
        String[] nameAndRest = line.split("\\s+", 2);
        String rest = nameAndRest.length > 1 ? nameAndRest[1] : "";
        for (Method method : FouraceBridge.class.getMethods()) {
            int count = method.getParameterCount();
            if (!method.getName().equals(nameAndRest[0]) || (count == 0) != rest.isEmpty()) {
                continue;
            }
            String[] words = count == 0 ? new String[0] : rest.split("\\s+", count);
            if (words.length != count) {
                continue;
            }
            Object[] args = new Object[count];
            for (int i = 0; i < count; i++) {
                args[i] = method.getParameterTypes()[i] == boolean.class ? Boolean.parseBoolean(words[i]) : words[i];
            }
            return method.invoke(null, args);
        }
        throw new IllegalArgumentException("no FouraceBridge call fits: " + line);
    }

    /** Lets the background work finish and the main looper run through three seconds. */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ExecutorHolder.getInstance().getExecutor();
        for (int step = 0; step < 30; step++) {
            do {
                Thread.sleep(5);
            } while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
