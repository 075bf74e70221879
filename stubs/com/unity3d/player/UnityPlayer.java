/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer), which is not
 * rebuilt here: a plain view with the members that UnityPlayerNativeActivity calls. Messages to
 * the game are logged (tag "Unity") as "Game.<method> <param>", so a run shows what the game
 * receives.
 */
package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public static void UnitySendMessage(String gameObject, String method, String param) {
        Log.i("Unity", gameObject + "." + method + " " + param);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void quit() {
    }
}
