package com.telsara.HorseJumping3D;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.am.analytics.Install;
import com.am.analytics.utils.SharedPreferenceUtils;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import statserver.StatServer;

/**
 * What the hosts do for the start example and the tests: the device, the launcher, and time.
 */
public class Hosts {
    public static final String ANDROID_ID = "a1b2c3d4e5f60718";

    /** An ANDROID_ID, a last known network location and the geocoder's address for it. */
    public static void device(Context context) {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(48.8566);
        location.setLongitude(2.3522);
        location.setAccuracy(25f);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        Address address = new Address(Locale.US);
        address.setCountryCode("fr");
        address.setCountryName("France");
        address.setLocality("Paris");
        address.setAddressLine(0, "Place de l'Hotel de Ville");
        DeviceGeocoder.addresses = Collections.singletonList(address);
    }

    /** The launcher opens the game on the device. */
    public static ActivityController<UnityPlayerActivity> startGame() {
        device(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    /** The launcher's game leaves the foreground. */
    public static void stopGame(ActivityController<UnityPlayerActivity> game) throws InterruptedException {
        settle();
        game.pause().stop().destroy();
        settle();
    }

    /**
     * Lets the cycle that the clock last started, and its send, end without moving the clock, so
     * that a stop finds the next cycle pending and a late callback finds the session stopped.
     */
    static void settle() throws InterruptedException {
        do {
            Thread.sleep(100);
        } while (sending());
    }

    /** A batch is on its way to the stat server. */
    static boolean sending() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("HttpRequest"));
    }

    /** What the game and the system leave in the data folder, install flags included; returns that folder. */
    public static File fillDataFolder(Context context) throws IOException {
        File dataDir = new File(context.getApplicationInfo().dataDir);
        Install.isFirstLaunch(context);
        SharedPreferenceUtils.putBoolean(context, Install.PREF_INSTALL, Install.KEY_DISABLE, true);
        new File(context.getFilesDir(), "save.dat").createNewFile();
        new File(context.getCacheDir(), "cache.tmp").createNewFile();
        new File(dataDir, "lib").mkdirs();
        context.getDir("o", Context.MODE_PRIVATE);
        context.getDir("d", Context.MODE_PRIVATE);
        return dataDir;
    }

    /** Opens the screen that the manifest names, as the system's "Manage space" button does. */
    public static Activity openManageSpace(Context context) throws Exception {
        String name = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).manageSpaceActivityName;
        Intent intent = new Intent().setClassName(context, name);
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }

    /** The stat server stand-in, listening at stat_url. */
    public static StatServer statServer() throws IOException {
        StatServer server = new StatServer(StatServer.statUrl());
        server.start();
        return server;
    }

    public static int batchesWith(StatServer server, String eventName) {
        int count = 0;
        for (StatServer.Batch batch : server.getBatches()) {
            if (batch.body.contains("\"event\":\"" + eventName + "\"")) ++count;
        }
        return count;
    }

    /** Runs the main looper and Robolectric's clock, a second at a time, until done or 30 s pass. */
    public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        return true;
    }
}
