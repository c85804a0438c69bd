/*
 * Stand-in for the Unity engine's player, which is not available outside a Unity build. The
 * plug-in reads the game's activity from currentActivity and sends messages to game objects
 * through UnitySendMessage; each message is logged under the tag "Unity", so a run or a test
 * reads what the game was sent.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
