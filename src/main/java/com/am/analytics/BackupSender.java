/*
 * Resends event backups left in a folder, one file per request, on the main looper. start reads
 * each file into a JSON array string at once. Sending then walks the files in turn: after a
 * success the file is deleted and the next one sent, and after an error the same file is retried
 * one minute later. onStop cancels any send still queued.
 */
package com.am.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class BackupSender implements Stoppable {
    private final Context    context;
    private final Handler    handler;
    /**
     * Maps each backup file to its ready-to-send JSON array; allFiles is the send queue over its
     * keys, head first.
     */
    private       HashMap<File, String> allEvents;
    private ArrayList<File> allFiles;

    public BackupSender(Context context)
    {
        handler      = new Handler(Looper.getMainLooper());
        this.context = context;
    }

    public void start(File backupsPath)
    {

        if (backupsPath != null) {

            if (!backupsPath.exists()) backupsPath.mkdirs();
            File[]    backups = backupsPath.listFiles();
            allEvents = new HashMap<File, String>();
            ANLog.instance.debug("Backup files = " + backups.length);
            ArrayList<File> filesToSend = new ArrayList<File>();
            // At 50 or more files one is dropped unsent: with 52 files, the first in listing order
            // is deleted and 51 are queued. listFiles gives no guaranteed order, so which file is
            // dropped is not fixed.
            if (backups.length >= 50) {
                filesToSend.addAll(Arrays.asList(backups).subList(1, backups.length));
                backups[0].delete();
                ANLog.instance.debug("Delete 1 backup");
            }
            else filesToSend.addAll(Arrays.asList(backups));

            for (File file : filesToSend)
            {
                ArrayList<String> eventsInFile = new ArrayList<String>();
                eventsInFile.addAll(Analytics.readAllLines(file));
                ANLog.instance.debug(eventsInFile.size() + " events in " + file.getName() + " file");
                String data = Analytics.createStringFromArray(eventsInFile);
                data = Analytics.createJsonArray(data);
                allEvents.put(file, data);
            }

            // Queue order follows the HashMap's key order, not the listing order.
            allFiles = new ArrayList<File>(allEvents.keySet());
            if (allEvents.size() > 0) handler.post(sendRunnable);
        }
    }

    Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            if (allFiles.size() > 0) {
                ANLog.instance.debug("Start sending Backup file " + allFiles.get(0).getName());
                new Requester(context, allEvents.get(allFiles.get(0)),
                        new Requester.Callback() {
                            @Override
                            public void onSuccess() {
                                ANLog.instance.verbose();
                                // The head is removed only after a success, so a failed file stays
                                // at the front for the retry.
                                if (allFiles.size() > 0) {
                                    ANLog.instance.debug("Backup file " + allFiles.get(0).getName() +" successfully send");
                                    final File file = allFiles.get(0);
                                    file.delete();
                                    allEvents.remove(file);
                                    allFiles.remove(0);
                                    handler.post(sendRunnable);
                                }
                            }

                            @Override
                            public void onError(String data) {
                                final int MINUTE = 60 * 1000;
                                // The retry sends the same head file again, and no count limits
                                // the attempts.
                                handler.postDelayed(sendRunnable, MINUTE);
                                ANLog.instance.warn("Backup file " + allFiles.get(0).getName() +" send error");
                                ANLog.instance.warn("Next attempt after 60 seconds");
                            }
                        }).request();
            }
        }
    };

    @Override
    public void onStop() {
        // Also removes a retry already posted for later.
        handler.removeCallbacks(sendRunnable);
        ANLog.instance.debug("Backup Sender is stopped");
    }
}
