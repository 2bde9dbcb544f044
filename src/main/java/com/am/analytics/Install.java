/*
 * Reports whether the app is launching for the first time, using a stored preference flag that
 * defaults to true.
 */
package com.am.analytics;

import android.content.Context;
import android.util.Log;

import com.am.analytics.utils.SharedPreferenceUtils;

public class Install {

    public static final String PREF_INSTALL = "an_inst";
    public static final String KEY_FIRST_LAUNCH = "first_launch";
    public static final String KEY_DISABLE = "isDisable";

    public static boolean isFirstLaunch(Context context) {
        boolean result = SharedPreferenceUtils.getBoolean(context, PREF_INSTALL, KEY_FIRST_LAUNCH, true);

        // The first true result stores false, so only the first call ever returns true.
        if(result) {
            SharedPreferenceUtils.putBoolean(context, PREF_INSTALL, KEY_FIRST_LAUNCH, false);
            Log.d("$AMLOG$_am_analytics", "First app launch");
        }

        return result;
    }
}
