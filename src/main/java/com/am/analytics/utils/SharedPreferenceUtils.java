package com.am.analytics.utils;

import android.content.Context;

public class SharedPreferenceUtils {

    public static boolean getBoolean(Context context, String preferencesName, String key, boolean defaultValue) {
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    /**
     * Written at once, so the value is on disk when this returns.
     */
    public static void putBoolean(Context context, String preferencesName, String key, boolean value) {
        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }
}
