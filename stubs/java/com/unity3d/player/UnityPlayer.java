package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Unity engine's player view. The engine itself is not here: this view only shows
 * a plain black surface, and the messages the Java layer sends to the game are logged and kept so
 * that a run can print them.
 */
public class UnityPlayer extends View {
    public static Activity currentActivity;

    /** Each message the game would receive, as {object, method, message}, in order. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        setBackgroundColor(0xFF000000);
    }

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + "." + method + "(" + message + ")");
        messages.add(new String[] { object, method, message });
    }

    public void resume() {
        Log.i("Unity", "resume");
    }

    public void windowFocusChanged(boolean focused) {
        Log.i("Unity", "windowFocusChanged " + focused);
    }
}
