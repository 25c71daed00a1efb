/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayerActivity. Unity is the host program and is
 * not rebuilt here: the activity only becomes UnityPlayer.currentActivity and keeps a new intent
 * as its own, as Unity's does.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
