/*
 * Runs the game end to end against a local stat server and checks when batches of event lines are
 * sent, kept and resent. Several tests stop the server first, so sends fail. They then watch the
 * backup folder until a batch lands there and restart the server to see it delivered. Each test
 * starts the game itself, and tearDown stops it only while analytics still run.
 */
package com.telsara.HorseJumping3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.am.analytics.Analytics;
import com.am.analytics.EventGenerator;
import com.am.analytics.EventWriter;
import com.am.analytics.LifecycleListener;
import com.am.analytics.utils.HashHelper;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import statserver.StatServer;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final File events = new File(app.getFilesDir(), EventWriter.FOLDER_NAME);
    /**
     * The backup folder is the MD5 of "backups" inside the MD5 of "statistics", under the files
     * directory.
     */
    private final File backups = new File(app.getFilesDir(), HashHelper.MD5("statistics") + "/" + HashHelper.MD5("backups"));
    private StatServer server;
    private ActivityController<UnityPlayerActivity> game;

    @Before
    public void setUp() throws Exception {
        server = Hosts.statServer();
    }

    @After
    public void tearDown() throws Exception {
        if (LifecycleListener.isStarted) Hosts.stopGame(game);
        server.stop();
    }

    private static void append(File file, String text) throws Exception {
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(text);
        }
    }

    /**
     * Appends the List text of each backup file's lines. A missing folder makes listFiles return
     * null, which gives "".
     */
    private String backupText() {
        StringBuilder text = new StringBuilder();
        File[] files = backups.listFiles();
        for (File file : files == null ? new File[0] : files) text.append(Analytics.readAllLines(file));
        return text.toString();
    }

    @Test
    public void analyticsRunWhileTheGameIsInTheForeground() throws Exception {
        game = Hosts.startGame();
        assertTrue(LifecycleListener.isStarted);
        String[] snapshots = {"app_start", "device_info", "geo_info", "app_info"};
        // Waits until each of the four snapshot events has appeared in at least one batch.
        assertTrue(Hosts.runUntil(() -> Arrays.stream(snapshots).allMatch(name -> Hosts.batchesWith(server, name) > 0)));
        for (StatServer.Batch batch : server.getBatches()) {
            // sid must be 36 characters of hex and dashes, and uid the device id, as in "sid=<36
            // chars>; uid=a1b2c3d4e5f60718;".
            assertTrue(batch.cookie, batch.cookie.matches("sid=[0-9a-f-]{36}; uid=" + Hosts.ANDROID_ID + ";"));
            assertTrue(new JSONArray(batch.body).length() > 0);
        }

        Hosts.stopGame(game);
        assertFalse(LifecycleListener.isStarted);
        // A line written straight into the events folder after the stop must not be sent, even
        // after two minutes of looper time and 500 ms of real time.
        append(new File(events, HashHelper.MD5("late")), "{\"event\":\"late\"}\n");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Thread.sleep(500);
        assertEquals(0, Hosts.batchesWith(server, "late"));
    }

    @Test
    public void appInstallIsSentOnceOnFirstLaunch() throws Exception {
        game = Hosts.startGame();
        assertTrue(Hosts.runUntil(() -> Hosts.batchesWith(server, "app_install") > 0));
        EventGenerator.generateButtonClickEvent("play");
        // A later button_click batch shows another cycle ran, yet app_install must still have been
        // sent only once.
        assertTrue(Hosts.runUntil(() -> Hosts.batchesWith(server, "button_click") > 0));
        assertEquals(1, Hosts.batchesWith(server, "app_install"));
    }

    @Test
    public void aFailedBatchIsKeptAndSentWithTheNextOne() throws Exception {
        // With the server down, the first batch fails and goes to the backups.
        server.stop();
        game = Hosts.startGame();
        assertTrue(Hosts.runUntil(() -> backupText().contains("app_install")));

        server = Hosts.statServer();
        // After the server returns, the kept batch must arrive and the backup folder must be left
        // empty.
        assertTrue(Hosts.runUntil(() -> Hosts.batchesWith(server, "app_install") > 0 && backups.list().length == 0));
    }

    @Test
    public void aBatchThatLandsAfterTheStopClearsTheBackup() throws Exception {
        server.stop();
        game = Hosts.startGame();
        assertTrue(Hosts.runUntil(() -> backupText().contains("app_install")));
        Hosts.settle();
        // the next cycle's first attempt fails; the game stops and the server is back before the retry
        assertTrue(Hosts.runUntil(Hosts::sending));
        // This stop skips settle, so the send in progress outlives the session. The server is back
        // before the 1 s retry.
        game.pause().stop().destroy();
        server = Hosts.statServer();
        Hosts.settle();
        // The late delivery must count once and still empty the backups.
        assertEquals(1, Hosts.batchesWith(server, "app_install"));
        assertEquals(0, backups.list().length);
    }

    @Test
    public void backupsOfAnEarlierSessionAreSentAtStart() throws Exception {
        server.stop();
        game = Hosts.startGame();
        assertTrue(Hosts.runUntil(() -> backupText().contains("app_install")));
        // The kept batch survives this stop, so the next session's start has to send it.
        Hosts.stopGame(game);

        server = Hosts.statServer();
        game = Hosts.startGame();
        assertTrue(Hosts.runUntil(() -> Hosts.batchesWith(server, "app_install") > 0 && backups.list().length == 0));
    }

    @Test
    public void anUnfinishedLastLineWaitsForTheNextCycle() throws Exception {
        game = Hosts.startGame();
        assertTrue(Hosts.runUntil(() -> Hosts.batchesWith(server, "app_start") > 0));
        File levelWin = new File(events, HashHelper.MD5("level_win"));
        // A partial line without its closing newline must not be sent, although a later
        // button_click batch is.
        append(levelWin, "{\"event\":\"level_win\",\"data\":{");
        EventGenerator.generateButtonClickEvent("play");
        assertTrue(Hosts.runUntil(() -> Hosts.batchesWith(server, "button_click") > 0));
        assertEquals(0, Hosts.batchesWith(server, "level_win"));

        // Adding the rest of the line and its newline lets level_win go out in a later cycle.
        append(levelWin, "\"name\":\"level_1\"}}\n");
        assertTrue(Hosts.runUntil(() -> Hosts.batchesWith(server, "level_win") > 0));
    }
}
