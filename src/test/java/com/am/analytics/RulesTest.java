/*
 * Checks how the config assets decide whether analytics start, using a context whose assets come
 * from a temporary zip built for each case. It also checks how Analytics turns event lines into a
 * JSON array batch.
 */
package com.am.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * A valid analytics config with only a stat_url, shared by the cases that vary the build file.
     */
    private static final String URL = "{\"stat_url\":\"http://127.0.0.1:8377/stat\"}";

    /** The app's context with other asset files: a build of the same code with other configs. */
    private static Context build(String amBuilds, String amAnalyticsConfig) throws Exception {
        File apk = File.createTempFile("configs", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/am_builds.txt"));
            zip.write(amBuilds.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("assets/am_analytics_config.txt"));
            zip.write(amAnalyticsConfig.getBytes(StandardCharsets.UTF_8));
        }
        final AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    @Test
    public void testAndScreenshotBuildsKeepAnalyticsOff() throws Exception {
        for (String type : new String[] {"test", "screenshot"}) {
            // Even with a valid stat_url, the build types "test" and "screenshot" must leave
            // isStarted false.
            LifecycleListener.onApplicationStart(build("{\"build_params\":[{\"innerID\":\"x\",\"build_type\":\"" + type + "\"}]}", URL));
            assertFalse(type, LifecycleListener.isStarted);
        }
    }

    @Test
    public void configsWithoutInnerIdOrStatUrlThrow() throws Exception {
        // The four cases are: no innerID, an empty build_params array, an empty stat_url, and no
        // stat_url.
        String[][] configs = {
                {"{\"build_params\":[{\"build_type\":\"release\"}]}", URL},
                {"{\"build_params\":[]}", URL},
                {"{\"build_params\":[{\"innerID\":\"x\"}]}", "{\"stat_url\":\"\"}"},
                {"{\"build_params\":[{\"innerID\":\"x\"}]}", "{}"}};
        for (String[] config : configs) {
            Context context = build(config[0], config[1]);
            // The message is the two configs joined, so a failure names its case. assertThrows
            // also accepts subclasses of RuntimeException.
            assertThrows(config[0] + config[1], RuntimeException.class, () -> LifecycleListener.parseConfigs(context));
        }
    }

    @Test
    public void batchesSkipEmptyLinesAndAreEmptyArraysForNothing() {
        // Of the four lines, "" and "\n" are dropped. The other two are joined by ",\n" inside
        // brackets: [{"a":1},\n{"b":2}].
        assertEquals("[{\"a\":1},\n{\"b\":2}]",
                Analytics.createJsonArray(Analytics.createStringFromArray(Arrays.asList("{\"a\":1}", "", "\n", "{\"b\":2}"))));
        // No lines give "[]", not an empty string.
        assertEquals("[]", Analytics.createJsonArray(Analytics.createStringFromArray(Collections.<String>emptyList())));
    }
}
