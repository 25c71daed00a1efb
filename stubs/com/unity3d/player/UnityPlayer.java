/*
 * Stand-in for Unity's Java runtime class com.unity3d.player.UnityPlayer. Unity is the host
 * program and is not rebuilt here: this keeps the current activity and logs each message that
 * the plug-ins send to the game's C# side (tag "Unity"), so a run can read what Unity would
 * have received.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + ": " + message);
    }
}
