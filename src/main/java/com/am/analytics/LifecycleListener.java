/*
 * Loads two JSON asset configs with Gson and then runs the analytics session start and stop. On
 * start it parses and validates both configs, then clears the events folder. It then builds an
 * Analytics instance from the statistics file path, the build's innerID, the stat URL and a fresh
 * session UUID, and emits an app-start event. On stop it clears the started flag and calls
 * analytics.onStop. Builds of type "test" or "screenshot" skip both start and stop.
 * onApplicationStop reads buildsTxt, which only parseConfigs sets, so a start call must come
 * before any stop.
 */
package com.am.analytics;

import android.content.Context;
import android.util.Log;

import com.am.analytics.configs.AMAnalytics;
import com.am.analytics.configs.Builds;
import com.am.analytics.utils.AssetsUtils;
import com.am.analytics.utils.HashHelper;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

public class LifecycleListener {
    private static final String TAG = "am_analytics";
    /**
     * Set true by a completed start and false by stop, so a repeated start or stop only logs a
     * warning and returns.
     */
    public static volatile boolean isStarted = false;
    static AMAnalytics amAnalyticsTxt;
    static Builds buildsTxt;
    private static Analytics analytics;

    public static void onApplicationStart(Context context, String amIdfa, String amLongId, String amCounter, String userAppInfo) {
        // Configs are parsed again on every call, even when analytics is already started or
        // disabled, so a missing or invalid asset throws here every time.
        parseConfigs(context);
        Log.i("$AMLOG$_" + TAG, "Build type = " + buildsTxt.getBuildParam().getBuild_type());
        // The disabled check runs before the started check, so in test or screenshot builds
        // isStarted stays false and stop returns at the same check.
        if (buildsTxt.getBuildParam().getBuild_type() != null && (buildsTxt.getBuildParam().getBuild_type().equals("test") || buildsTxt.getBuildParam().getBuild_type().equals("screenshot"))) {
            Log.w("$AMLOG$_" + TAG, "AM_ANALYTICS is DISABLED!!!!!");
            return;
        }
        if (isStarted) {
            Log.w("$AMLOG$_" + TAG, "Analytics already started!!!");
            return;
        }
        Log.d("$AMLOG$_" + TAG, "Start analytics");
        isStarted = true;
        // The events folder is removed before Analytics is created, so events written in an
        // earlier run are dropped rather than sent.
        clearEventsFolder(context);
        // The statistics file name is the MD5 of a fixed string, so every run resolves to the same
        // file.
        String statFilePath = context.getFilesDir().toString() + "/" + HashHelper.MD5("statistics");
        String innerID = buildsTxt.getBuildParam().getInnerID();
        String statUrl = amAnalyticsTxt.getStatUrl();
        // A new random session id is made on each real start, so every start-stop cycle gets its
        // own id.
        String sessionId = String.valueOf(UUID.randomUUID());
        analytics = new Analytics(context, statFilePath, innerID, statUrl, sessionId);
        EventGenerator.generateAppStartEvent(Analytics.VERSION);
    }

    /**
     * Removes children depth-first, ignoring their results, and reports only whether dir itself
     * was removed; a null or missing dir logs a warning and returns false.
     */
    private static boolean deleteDir(File dir) {
        if (dir == null) {
            Log.w("$AMLOG$_" + TAG, "Incorrect param path = " + dir);
            return false;
        } else if (!dir.exists()) {
            Log.w("$AMLOG$_" + TAG, "Path " + dir + " is not exist");
            return false;
        }

        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                deleteDir(f);
            } else {
                f.delete();
            }
        }
        return dir.delete();
    }

    private static void clearEventsFolder(Context context) {
        String filePath = context.getFilesDir().toString() + "/" + EventWriter.FOLDER_NAME;
        File folder = new File(filePath);
        // On a first run the folder does not exist yet, so deleteDir returns false and the error
        // branch is logged.
        boolean isDeleted = deleteDir(folder);
        if (isDeleted) {
            Log.i("$AMLOG$_" + TAG, "Folder " + folder.toString() + " is cleared");
        } else {
            Log.e("$AMLOG$_" + TAG, "Folder " + folder.toString() + " is not cleared");
        }
    }

    /**
     * Overload used by StartStopDetector; it passes null for the four identifier arguments.
     */
    public static void onApplicationStart(Context context) {
        onApplicationStart(context, null, null, null, null);
    }

    public static void onApplicationStop() {
        if (buildsTxt.getBuildParam().getBuild_type() != null && (buildsTxt.getBuildParam().getBuild_type().equals("test") || buildsTxt.getBuildParam().getBuild_type().equals("screenshot"))) {
            Log.w("$AMLOG$_" + TAG, "AM_ANALYTICS is DISABLED!!!!!");
            return;
        }
        if (!isStarted) {
            Log.w("$AMLOG$_" + TAG, "Analytics already stopped!!!");
            return;
        }

        Log.d("$AMLOG$_" + TAG, "Stop analytics");
        isStarted = false;
        analytics.onStop();
    }

    /**
     * am_builds.txt is read and validated first, and an invalid one stops before the analytics
     * config is read; any failure is rethrown wrapped in RuntimeException.
     */
    public static void parseConfigs(Context context) {
        Gson gson = new Gson();
        try {
            // am_builds.txt
            InputStream amBuildsInputStream = AssetsUtils.getFileInputStream(context, "am_builds.txt");
            InputStreamReader amBuildsReader = new InputStreamReader(amBuildsInputStream);
            buildsTxt = gson.fromJson(amBuildsReader, Builds.class);
            amBuildsReader.close();
            if (!buildsTxt.validate()) {
                throw new Exception("am_builds.txt is not valid");
            }

            // am_analytics_config.txt
            InputStream amAnalyticsInputStream = AssetsUtils.getFileInputStream(context, "am_analytics_config.txt");
            InputStreamReader amAnalyticsReader = new InputStreamReader(amAnalyticsInputStream);
            amAnalyticsTxt = gson.fromJson(amAnalyticsReader, AMAnalytics.class);
            amAnalyticsReader.close();
            if (!amAnalyticsTxt.validate()) {
                throw new Exception("am_analytics_config.txt is not valid");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
