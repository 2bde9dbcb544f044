/*
 * Holds two runs that print what happens instead of asserting it. game() plays a short session and
 * lists every batch the server received. manageData() shows the data folder before and after OK is
 * pressed on the manage-space dialog.
 */
package com.telsara.HorseJumping3D;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import com.am.analytics.EventGenerator;
import com.am.analytics.Install;
import com.am.analytics.LifecycleListener;
import com.am.analytics.utils.SharedPreferenceUtils;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import statserver.StatServer;

/**
 * The start: runs the game under Robolectric against the stat server stand-in, playing the part of
 * the device and of the game's scripts. Not a test; the README's start commands select it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void game() throws Exception {
        // The server starts before the game so the first batch has a listener. The finally block
        // stops the server even when waiting or the final check throws.
        StatServer server = Hosts.statServer();
        try {
            ActivityController<UnityPlayerActivity> controller = Hosts.startGame();
            System.out.println("[game] " + controller.get().getClass().getSimpleName() + " shows "
                    + controller.get().mUnityPlayer.getClass().getName() + ", analytics started = " + LifecycleListener.isStarted);

            // the game's scripts
            EventGenerator.generateButtonClickEvent("play");
            EventGenerator.generateStartLevelEvent("level_1", "classic");
            EventGenerator.generateWinLevelEvent("level_1", "classic");
            EventGenerator.generateInAppPurchaseCompletedEvent("coins_100");

            // The four script events plus app_start, app_install and the three info snapshots.
            String[] expected = {"app_start", "app_install", "device_info", "geo_info", "app_info",
                    "button_click", "level_start", "level_win", "inapp_purchase_completed"};
            // runUntil returns false after 30 s instead of throwing, so the batches are printed
            // either way. The failure is raised only after the stop.
            boolean all = Hosts.runUntil(() -> Arrays.stream(expected).allMatch(name -> Hosts.batchesWith(server, name) > 0));

            System.out.println("[game] the stat server received " + server.getBatches().size() + " batch(es):");
            for (StatServer.Batch batch : server.getBatches()) {
                System.out.println("  Cookie: " + batch.cookie);
                // Body lines are indented to sit under their cookie.
                System.out.println("  " + batch.body.replace("\n", "\n  "));
            }

            Hosts.stopGame(controller);
            System.out.println("[game] activity stopped, analytics started = " + LifecycleListener.isStarted);
            if (!all) throw new IllegalStateException("the stat server did not receive every event");
        } finally {
            server.stop();
        }
    }

    @Test
    public void manageData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dataDir = Hosts.fillDataFolder(app);
        System.out.println("[manage space] data folder before: " + Arrays.toString(dataDir.list()));

        Hosts.openManageSpace(app);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("[manage space] dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the main looper so the click's work ends before the folder is listed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("[manage space] OK pressed; data folder after: " + Arrays.toString(dataDir.list()));
        // The defaults are the opposite of what OK should leave (first_launch false, isDisable
        // true), so a missing key shows up in the output.
        System.out.println("[manage space] first_launch = "
                + SharedPreferenceUtils.getBoolean(app, Install.PREF_INSTALL, Install.KEY_FIRST_LAUNCH, true)
                + ", isDisable = " + SharedPreferenceUtils.getBoolean(app, Install.PREF_INSTALL, Install.KEY_DISABLE, false));
    }
}
