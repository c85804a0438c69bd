/*
 * Stand-in for the Unity player's activity: as the Unity player does, it makes itself
 * UnityPlayer.currentActivity when it is created. It runs no engine.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
