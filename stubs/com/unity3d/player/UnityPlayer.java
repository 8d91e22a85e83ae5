package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player, the engine that loads this plug-in: the host sets the activity, and
 * each message for a game object is printed as one line on standard output.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
