// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer): the game is not here,
// so every message to it is written to the log under the tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + "." + method + ": " + message);
    }
}
