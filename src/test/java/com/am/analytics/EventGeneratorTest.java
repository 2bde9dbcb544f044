/*
 * Checks what EventGenerator writes to disk while the game runs: one JSON line per event, appended
 * to a file named by the MD5 of the event name inside EventWriter's folder. Each line carries the
 * event name, inner_id and a data object. setUp starts a stat server and the game. Tests poll the
 * files with Hosts.runUntil instead of assuming a write is done when the call returns.
 */
package com.am.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.am.analytics.utils.HashHelper;
import com.telsara.HorseJumping3D.Hosts;
import com.telsara.HorseJumping3D.UnityPlayerActivity;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import statserver.StatServer;

@RunWith(RobolectricTestRunner.class)
public class EventGeneratorTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private StatServer server;
    private ActivityController<UnityPlayerActivity> game;

    @Before
    public void setUp() throws Exception {
        server = Hosts.statServer();
        game = Hosts.startGame();
    }

    @After
    public void tearDown() throws Exception {
        // The first test stops the game itself, so a second stop is skipped here.
        if (LifecycleListener.isStarted) Hosts.stopGame(game);
        server.stop();
    }

    private File file(String eventName) {
        // For example, "scene_start" maps to FOLDER_NAME/ followed by 32 hex characters under the
        // files directory.
        return new File(app.getFilesDir(), EventWriter.FOLDER_NAME + "/" + HashHelper.MD5(eventName));
    }

    private List<String> lines(String eventName) {
        return Analytics.readAllLines(file(eventName));
    }

    /** The data of the event on the given line of its file. */
    private JSONObject data(String eventName, int line) throws Exception {
        // line is 0-based. Every event is expected to carry the inner_id "game-shell-1".
        JSONObject event = new JSONObject(lines(eventName).get(line));
        assertEquals(eventName, event.getString("event"));
        assertEquals("game-shell-1", event.getString("inner_id"));
        return event.getJSONObject("data");
    }

    @Test
    public void gameEventsAppendOneLineToTheirOwnFileWhileStarted() throws Exception {
        EventGenerator.generateStartSceneEvent(3, "menu");
        EventGenerator.generateLootConsumeEvent("coins", "shop", 50);
        EventGenerator.generateInAppPurchaseRestoredEvent(true);
        assertTrue(Hosts.runUntil(() -> lines("scene_start").size() == 1 && lines("loot_consume").size() == 1
                && lines("inapp_purchase_restored").size() == 1));
        // These are compared as strings, so they pin the key order of data as well as its values.
        assertEquals("{\"name\":\"menu\",\"id\":3}", data("scene_start", 0).toString());
        assertEquals("{\"name\":\"coins\",\"target\":\"shop\",\"volume\":50}", data("loot_consume", 0).toString());
        assertEquals("{\"result\":true}", data("inapp_purchase_restored", 0).toString());

        // events of one name, raised one after another, land whole and in order
        for (int i = 0; i < 50; ++i) EventGenerator.generateStartLevelEvent("level_" + i, "classic");
        assertTrue(Hosts.runUntil(() -> lines("level_start").size() == 50));
        // Line i must hold level_i, which shows the 50 appends kept their call order.
        for (int i = 0; i < 50; ++i) assertEquals("level_" + i, data("level_start", i).getString("name"));

        Hosts.stopGame(game);
        // Both calls come after the stop. A game event must leave no file, and device_info must
        // still have exactly one line.
        EventGenerator.generateButtonClickEvent("play");
        EventGenerator.generateDeviceInfoEvent();
        shadowOf(Looper.getMainLooper()).idle();
        // The fixed sleep gives any stray write time to land before the test asserts that none
        // did.
        Thread.sleep(300);
        assertFalse(file("button_click").exists());
        assertEquals(1, lines("device_info").size());
    }

    @Test
    public void infoCallsWriteTheDataTheirClassesBuild() throws Exception {
        // the snapshots of the start come first; each call then appends its own line
        assertTrue(Hosts.runUntil(() -> lines("device_info").size() == 1 && lines("geo_info").size() == 1
                && lines("app_info").size() == 1));
        EventGenerator.generateDeviceInfoEvent();
        EventGenerator.generateGeoInfoEvent();
        EventGenerator.generateAppInfoEvent();
        assertTrue(Hosts.runUntil(() -> lines("device_info").size() == 2 && lines("geo_info").size() == 2
                && lines("app_info").size() == 2));
        // uniq_id is the ANDROID_ID that Hosts.device stored.
        assertEquals(Hosts.ANDROID_ID, data("device_info", 1).getString("uniq_id"));
        // The geocoder's address has country code "fr", so the expected "FR" shows the code is
        // upper-cased.
        assertEquals("FR", data("geo_info", 1).getString("country_code"));
        assertEquals("{\"app_name\":\"Game\",\"package\":\"com.telsara.HorseJumping3D\",\"version\":\"1.0\"}",
                data("app_info", 1).toString());

        // a label given as plain text, with no string resource behind it
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // With labelRes 0, the label comes from nonLocalizedLabel. The new line must equal the
        // earlier one, so the app name reads "Game" either way.
        info.labelRes = 0;
        info.nonLocalizedLabel = "Game";
        EventGenerator.generateAppInfoEvent();
        assertTrue(Hosts.runUntil(() -> lines("app_info").size() == 3));
        assertEquals(data("app_info", 1).toString(), data("app_info", 2).toString());
    }
}
