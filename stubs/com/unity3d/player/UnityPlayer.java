package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player (Unity is not served): it holds the current activity and
 * logs each message that the plug-ins send to a Unity object, under the tag "Unity", as
 * "object method message".
 */
public class UnityPlayer {
    public static final String TAG = "Unity";

    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(TAG, object + " " + method + " " + message);
    }
}
