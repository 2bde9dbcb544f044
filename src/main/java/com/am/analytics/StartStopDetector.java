/*
 * Tracks activities in a static set to tell when the app comes to the foreground and when it
 * leaves. Adding the first activity starts analytics through LifecycleListener, and removing the
 * last one stops it. The class extends Service, but its binder method returns null, so all the
 * work happens in the static methods. For example: bind A starts analytics, bind B does nothing,
 * unbind A does nothing, and unbind B stops analytics.
 */
package com.am.analytics;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class StartStopDetector extends Service {
    private static final String TAG = "am_analytics";

    private static Set<Activity> activitySet = new HashSet<>();
    private static boolean focused = false;

    public static void onBind(Activity activity) {
        // Duplicate binds are ignored, so the same activity added twice neither restarts analytics
        // nor needs two unbinds.
        if (!activitySet.contains(activity)) {
            activitySet.add(activity);
            if (activitySet.size() == 1) {
                onFocused(activity);
            }
        }
    }

    public static void onUnbind(Activity activity) {
        if (activitySet.contains(activity)) {
            activitySet.remove(activity);
            // Only a real removal that empties the set triggers a stop; unbinding an activity not
            // in the set does nothing.
            if (activitySet.size() == 0) {
                onUnfocused(activity);
            }
        }
    }

    private static void onFocused(Context context) {
        Log.d("$AMLOG$_" + TAG, "[[[[ Application ON ]]]]");
        focused = true;
        LifecycleListener.onApplicationStart(context);
    }

    private static void onUnfocused(Context context) {
        Log.d("$AMLOG$_" + TAG, "[[[[ Application OFF ]]]]");
        focused = false;
        LifecycleListener.onApplicationStop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static boolean isFocused() {
        return focused;
    }

    /**
     * Returns the live set itself, so changes by callers alter the count that drives start and
     * stop.
     */
    public static Set<Activity> getActivitySet() {
        return activitySet;
    }
}
