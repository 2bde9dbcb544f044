/*
 * Opens the screen the manifest names for managing space, over a data folder that
 * Hosts.fillDataFolder has filled. It presses one dialog button and checks what is left on disk.
 */
package com.am.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.telsara.HorseJumping3D.Hosts;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ManageDataActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private File dataDir;
    private File save;

    @Before
    public void setUp() throws Exception {
        dataDir = Hosts.fillDataFolder(app);
        save = new File(app.getFilesDir(), "save.dat");
    }

    /**
     * Builds the activity, clicks the button on the newest dialog and drains the main looper, so
     * the click's posted work ends before anything is checked.
     */
    private Activity press(int button) throws Exception {
        Activity activity = Hosts.openManageSpace(app);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void okWipesAllButLibAppOAppDAndKeepsTheInstallFlags() throws Exception {
        assertTrue(press(AlertDialog.BUTTON_POSITIVE).isFinishing());
        // context.getDir("o") and getDir("d") create app_o and app_d. After OK, only those two,
        // lib and shared_prefs may remain, so files and cache are gone.
        assertEquals(new HashSet<>(Arrays.asList("lib", "app_o", "app_d", "shared_prefs")), new HashSet<>(Arrays.asList(dataDir.list())));
        // on disk, for the app's next process
        String flags = new String(Files.readAllBytes(new File(dataDir, "shared_prefs/an_inst.xml").toPath()));
        assertTrue(flags, flags.contains("name=\"first_launch\" value=\"false\"") && flags.contains("name=\"isDisable\" value=\"true\""));
    }

    @Test
    public void cancelOnlyCloses() throws Exception {
        // Cancel finishes the activity too, but save.dat must survive.
        assertTrue(press(AlertDialog.BUTTON_NEGATIVE).isFinishing());
        assertTrue(save.exists());
    }
}
