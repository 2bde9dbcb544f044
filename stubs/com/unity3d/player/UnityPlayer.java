/*
 * Stand-in for the Unity engine's view, which is not part of this project: a plain view that shows
 * one solid colour where the engine would draw the game.
 */
package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class UnityPlayer extends View {

    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x2e, 0x7d, 0x32));
    }
}
