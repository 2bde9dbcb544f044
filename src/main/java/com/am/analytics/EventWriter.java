/*
 * Appends each event's serialized record as one line to a file chosen by the event name, doing the
 * file work on a background thread named after that event. A static list keeps the latest thread
 * per event name; before starting a new one, writeEvent joins any still-running thread of the same
 * name on the caller's thread, so writes to one file never overlap. Writes for different event
 * names can run at the same time.
 */
package com.am.analytics;

import android.util.Log;

import com.am.analytics.utils.HashHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class EventWriter {

    /**
     * Relative folder under the app's files directory, two levels deep, built from two MD5 digests
     * joined by "/".
     */
    public static final String FOLDER_NAME = HashHelper.MD5("statistics") + "/" + HashHelper.MD5("events");
    /**
     * Entries stay after their thread finishes and are only replaced by the next write of the same
     * name.
     */
    private static ArrayList<Thread> threads = new ArrayList<>();

    public static void writeEvent(final String message, final String eventName) {

        // Null input is logged and dropped; no thread is started.
        if (message == null || eventName == null) {
            Log.e("$AMLOG$_am_analytics", "message = " + message + ", eventName = " + eventName);
            return;
        }

        Thread thread = null;

        // If several threads share the name, the last one in the list wins; with writeEvent as the
        // only adder there is at most one.
        for(Thread t : threads) {
            if (t.getName().equals(eventName)) {
                thread = t;
            }
        }

        if (thread != null && thread.isAlive()) {
            Log.d("$AMLOG$_am_analytics", "thread " + thread.getName() + "is blocked");
            try {
                Log.d("$AMLOG$_am_analytics", "Wait...");
                // Blocks the caller until the earlier write finishes; if interrupted, it logs and
                // still starts the new write.
                thread.join();
                Log.d("$AMLOG$_am_analytics", "thread " + thread.getName() + "is unlocked");
            } catch (InterruptedException e) {
                Log.e("$AMLOG$_am_analytics", "", e);
            }
        }

        // A new thread named after the event does the write, so exceptions raised in it stay on
        // that thread and never reach the caller. It is the one the next write of this name waits
        // for.
        threads.remove(thread);
        thread = createThreadObject(eventName, message);
        threads.add(thread);
        thread.start();
    }


    public static Thread createThreadObject(final String name, final String message) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                if (Analytics.getContext() == null) {
                    throw new IllegalArgumentException("Set the context to Analytics class");
                }

                // Reads Analytics' context only when the thread runs, so a context set after
                // writeEvent but before the thread starts is still used.
                File folder = new File(Analytics.getContext().getApplicationContext().getFilesDir().toString() + "/" + FOLDER_NAME);

                if (!folder.exists() && !folder.mkdirs()) {
                    Log.w("$AMLOG$_am_analytics", "Can't create directory");
                    return;
                }

                // The file name is the MD5 of the event name, so every level_start record, for
                // example, goes to the same file.
                String pathname = folder.toString() + "/" + HashHelper.MD5(name);

                File file = new File(pathname);
                addDataToFile(message, file);
            }
        }, name);
    }


    private static void addDataToFile(String data, File file) {

        if (file == null) {
            Log.w("$AMLOG$_am_analytics", "param file == null");
            return;
        }
        if (!file.exists()) {

            try {
                // A false result means no file was created, and this event's line is not written.
                boolean creatingResult = file.createNewFile();
                if (!creatingResult)
                {
                    Log.w("$AMLOG$_am_analytics", "File is not created");
                    return;
                }

            } catch (IOException e) {
                Log.e("$AMLOG$_am_analytics", "", e);
                return;
            }
        }

        try {
            // FileWriter opens in append mode, so each call adds one line and the file becomes
            // newline-separated JSON records.
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
            out.append(data).append("\n");
            out.close();
        } catch (Exception e) {
            Log.e("$AMLOG$_am_analytics", "", e);
        }
    }
}
