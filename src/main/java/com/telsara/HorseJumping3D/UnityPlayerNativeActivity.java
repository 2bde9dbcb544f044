package com.telsara.HorseJumping3D;

import android.app.Activity;
import android.os.Bundle;

import com.am.analytics.StartStopDetector;
import com.unity3d.player.UnityPlayer;

/**
 * Hosts the engine's view, and runs the analytics while the activity is in the foreground.
 */
public class UnityPlayerNativeActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }

    @Override
    protected void onStart() {
        super.onStart();
        StartStopDetector.onBind(this);
    }

    @Override
    protected void onStop() {
        StartStopDetector.onUnbind(this);
        super.onStop();
    }
}
