/*
 * Forwards named callbacks with string payloads from Java to the game engine through one eagerly
 * created shared instance. Unity delivery targets the SDKCallbackManager object.
 */
package app.analytics;

import com.miremex.pro.RewardedApp;
import com.unity3d.player.UnityPlayer;

import app.base.LogHelper;

public class EngineBridge {

    private static EngineBridge instance = new EngineBridge();

    private EngineBridge() {

    }

    public static EngineBridge getInstance() {
        return instance;
    }


    /**
     * Catching NoClassDefFoundError keeps a build without Unity classes from crashing; failures
     * are only logged.
     */
    private void sendUnityMessage(String method, String message) {
        try {
            UnityPlayer.UnitySendMessage("SDKCallbackManager", method, message);
        } catch (NoClassDefFoundError e) {
            LogHelper.getInstance().error("Fourace2Game", "Fourace2Game::" + e.getMessage());
        } catch (Exception e) {
            LogHelper.getInstance().error("Fourace2Game", "Fourace2Game::" + e.getMessage());
        }
    }

    /**
     * A COCOS engine drops the message; UNITY and any other value, including null, go to Unity.
     */
    public void sendToEngine(String callback, String data) {
        String engine = RewardedApp.ENGINE;
        if ("COCOS".equals(engine)) {
            // messages are not forwarded to a Cocos engine
        } else if ("UNITY".equals(engine)) {
            sendUnityMessage(callback, data);
        } else {
            sendUnityMessage(callback, data);
        }
    }
}
