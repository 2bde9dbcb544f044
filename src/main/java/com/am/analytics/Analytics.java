/*
 * Gathers event lines from files under a root folder and posts them as one JSON array through
 * Requester, rescheduling itself on a background handler thread. The constructor sets the shared
 * session values, starts BackupSender on the backups folder, writes device, geo and app snapshots
 * as one-line event files, then posts the first run. Each run reads only lines not yet counted per
 * file name, then adds an install event on first launch and any events cached from failed sends. A
 * failure grows the delay and saves events to a per-session backup file; a success shrinks the
 * delay and clears that cache.
 */
package com.am.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.am.analytics.utils.HashHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Analytics implements Stoppable
{
    public static final String   VERSION      = "2.2.1";

    public static final String   TAG          = "$AMLOG$_am_analytics";
    /**
     * URL, cookieString and innerId are static, so every instance shares the values set by the
     * latest constructor.
     */
    public static       String   URL;
    /**
     * Running total of events read from files across runs, logged in onStop.
     */
    public volatile     long     numberOfEvents = 0;
    /**
     * Counts every run of the send loop, including runs that find nothing to send and post no
     * request.
     */
    public volatile     long     numberOfRequests = 0;
    //--------------------------------Backup-----------------------------------------------------------------

    private final ArrayList<String> cacheBackup = new ArrayList<String>();

    /**
     * Root folder scanned on each run; every file under it except those in backupsPath is read as
     * event lines.
     */
    private final String  path;
    private final File    eventsPath;
    private final File    backupsPath;
    /**
     * Backup file for this session, named by the session id; failed events are appended to it, and
     * it is deleted after a successful send.
     */
    private final File    currentBackupFile;
    private final BackupSender   backupSender;

    /**
     * Runs the send loop on its own HandlerThread, so the file reads and request setup happen off
     * the thread that built this object.
     */
    private                  Handler              handler;



    /**
     * Delays in milliseconds: the interval starts at standardDelay and moves in steps of
     * minInterval, staying between minInterval and maxInterval.
     */
    private static final int                       minInterval      = 5000;
    private static final int                       maxInterval      = 60000;
    private static final int                       standardDelay    = 5000;
    /**
     * Cap on events held in cacheBackup and written to the session backup file after failures.
     */
    private static final int                       maxBackupSize    = 500;
    private static       boolean                   paused           = false;

    /**
     * Lines already taken from each file, keyed by file name only; readLines skips that many lines
     * before collecting.
     */
    private         Map<String, Integer>        linesReadPerFile;
    /**
     * Current delay in ms before the next run, e.g. 5000 after start, 10000 after one failed send,
     * 5000 again after a success.
     */
    private         int                         lastInterval;
    private static  Context                     context;
    /**
     * Rebuilt on every run: events holds the new file lines plus any install event, and allData
     * adds cacheBackup to them; onError reads events from the last run.
     */
    private         ArrayList<String>           events;
    private         ArrayList<String>           allData;


    /**
     * Set in the constructor to "sid=<session id>; uid=<value from DeviceInfo.getAndroidId>;".
     */
    public static  String cookieString;
    public static  String innerId = "";

    private DeviceInfo deviceInfo;
    private GeoInfo geoInfo;
    private AppInfo    appInfo;

    public static Context getContext() {
        return context;
    }

    public Analytics(Context context, String path, String inner_id, String url, String session_id)
    {
        Log.d(TAG, "init");
        Analytics.context = context;
        this.path         = path;
        new File(path).mkdirs();
        eventsPath = new File(path + "/" + HashHelper.MD5("events"));
        eventsPath.mkdirs();

        Analytics.cookieString = "sid=" + session_id + "; uid=" + DeviceInfo.getAndroidId(context) +";";
        Analytics.innerId      = inner_id;
        Analytics.URL          = url;

        backupsPath       = new File(path + "/" + HashHelper.MD5("backups"));
        // BackupSender, started below, lists backupsPath once, before this instance has written
        // anything to this file.
        currentBackupFile = new File(backupsPath + "/" + session_id);
        new File(this.path).mkdirs();

        // Background thread whose looper runs runnable and all its reposts; onStop quits it.
        HandlerThread thread = new HandlerThread("HandlerThread");
        thread.start();

        backupSender = new BackupSender(context);
        // start also creates backupsPath if it is missing.
        backupSender.start(backupsPath);

        handler  = new Handler(thread.getLooper());
        linesReadPerFile = new HashMap<String, Integer>();

        deviceInfo = new DeviceInfo(context);
        geoInfo    = GeoInfo.getGeoInfo(context);
        appInfo    = new AppInfo(context);
        // Must come before getAppInfo, because getJSONInfo hands its object to this callback
        // synchronously and the callback writes the app_info file.
        appInfo.setCallback(appInfoOnCompleteCallback);

        // The device and geo results arrive through their listeners, each of which replaces its
        // own one-line file in eventsPath for a run to pick up.
        getDeviceInfo();
        getGeoInfo();
        getAppInfo();


        lastInterval = standardDelay;
        // The first run is posted without delay; later runs are posted by the Requester callback
        // or, when there is nothing to send, by run itself.
        handler.post(runnable);
    }

    /**
     * Wraps device data as a device_info event and replaces the file whose name is the MD5 of
     * device_info, so the file holds only the latest snapshot.
     */
    DeviceInfo.JSONListener deviceInfoJSONListener = new DeviceInfo.JSONListener() {
        @Override
        public void onGotJSON(JSONObject dataJsonObject) {
            JSONObject sendingObject = wrapDataObject(dataJsonObject, "device_info");
            ANLog.instance.debug(sendingObject.toString());
            String deviceInfoFileName = HashHelper.MD5("device_info");
            File pathForDevice = new File(path);
            if (!pathForDevice.exists()) pathForDevice.mkdirs();
            File deviceInfoFile = new File(eventsPath.getPath() + "/" + deviceInfoFileName);

            flushStringToFile(sendingObject.toString(), deviceInfoFile);
        }
    };

    AppInfo.OnCompleteCallback appInfoOnCompleteCallback = new AppInfo.OnCompleteCallback() {
        @Override
        public void onComplete(JSONObject dataJsonObject) {
            JSONObject sendingObject = wrapDataObject(dataJsonObject, "app_info");
            ANLog.instance.debug(sendingObject.toString());
            String appInfoFileName           = HashHelper.MD5("app_info");

            File pathForApp = new File(path);
            if (!pathForApp.exists()) pathForApp.mkdirs();
            File appInfoFile = new File(eventsPath.getPath() + "/" + appInfoFileName);

            flushStringToFile(sendingObject.toString(), appInfoFile);
        }
    };

    /**
     * Same as the device listener, but without re-creating the root folder first.
     */
    GeoInfo.JSONListener geoInfoJSONListener = new GeoInfo.JSONListener() {
        @Override
        public void onGotJSON(JSONObject dataJsonObject) {
            JSONObject sendingObject = wrapDataObject(dataJsonObject, "geo_info");
            ANLog.instance.debug(sendingObject.toString());
            String geoInfoFileName           = HashHelper.MD5("geo_info");

            File geoInfoFile = new File(eventsPath.getPath() + "/" + geoInfoFileName);

            flushStringToFile(sendingObject.toString(), geoInfoFile);
        }
    };


    /**
     * Builds an object with event, inner_id, timestamp in seconds and data; on a JSONException the
     * error is logged and the fields put so far are returned.
     */
    private JSONObject wrapDataObject(JSONObject dataJsonObject, String event_name){
        JSONObject eventObject = new JSONObject();
        try {
            eventObject.put("event", event_name);
            eventObject.put("inner_id", Analytics.innerId);
            eventObject.put("timestamp", DeviceInfo.getSystemTimeInSeconds());
            eventObject.put("data", dataJsonObject);
        } catch (JSONException ex)
        {
            ANLog.instance.err(ex);
        }
        return eventObject;
    }


    /**
     * Deletes and recreates the file, then writes the string followed by a line separator; any
     * error is only logged.
     */
    private void flushStringToFile(String string, File toWriteFile) {
        if (toWriteFile.exists())
        {
            toWriteFile.delete();
        }
        PrintWriter out = null;
        try {
            toWriteFile.createNewFile();
            out = new PrintWriter(toWriteFile);
            out.println(string);

        } catch (Exception ex) {
            ANLog.instance.err(ex);
        } finally {
            if (out != null)out.close();
        }
    }

    /**
     * Appends the string and a newline, creating the file first; a null file is ignored, and a
     * failed create returns without writing.
     */
    private void addDataToFile(String string, File file) {
        if (file != null) {
            if (!file.exists())
            {
                try {
                    file.createNewFile();
                } catch (IOException ex) {
                    ANLog.instance.err(ex);
                    return;
                }
            }
            try {
                PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
                out.append(string).append("\n");
                out.close();
            } catch (Exception ex) {
                ANLog.instance.err(ex);
            }
        }
    }

    public void getDeviceInfo(){
        ANLog.instance.debug();
        deviceInfo.getJSON(deviceInfoJSONListener);
    }

    public void getGeoInfo(){
        ANLog.instance.debug();
        geoInfo.getJSON(geoInfoJSONListener);
    }

    public String getAppInfo(){
        ANLog.instance.debug();
        return appInfo.getJSONInfo().toString();
    }


    /**
     * Collects regular files recursively and skips the backupsPath folder, so backups are not
     * picked up by the main loop; a folder that cannot be listed adds nothing.
     */
    public ArrayList<File> getAllFiles(File root)
    {
        ArrayList<File> retFiles = new ArrayList<File>();
        File[] list = root.listFiles();
        if (list != null)
        {
            for (File f : list)
            {
                if (f.isDirectory())
                {
                    if (!f.equals(backupsPath)) {
                        retFiles.addAll(getAllFiles(f));
                    }
                }
                else retFiles.add(f);
            }
        }
        return retFiles;
    }
    //---------------------------------------------read/write-------------------------------------------------------------------------

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            File root = new File(path);
            final ArrayList<File> files = getAllFiles(root);
            // New lists on each run; onError relies on events still holding this run's lines.
            allData = new ArrayList<String>();
            events = new ArrayList<String>();
                for (File file : files)
                {
                    // Returns only the lines past the count stored in linesReadPerFile. Counts are
                    // keyed by file name alone, so same-named files share one count.
                    final List<String> strings = readLines(file);

                    //Проверка на целостность JSONa
                    if (strings.size() > 0) {
                        try {
                            // Only the last line is parsed as a check; when it fails it is dropped
                            // before the count update below, so the next run reads it again.
                            new JSONObject(strings.get(strings.size() - 1));
                        } catch (JSONException ex) {
                            ANLog.instance.warn("String is not completed");
                            strings.remove(strings.size() - 1);
                        }
                    }
                    Integer value = linesReadPerFile.get(file.getName());
                    if (value == null) value = 0;
                    // Example: stored count 3 and four new lines with an incomplete last one give
                    // 3 lines sent and a new count of 6.
                    linesReadPerFile.put(file.getName(), value + strings.size());
                    events.addAll(strings);
                }

             //Install Event!
            if (Install.isFirstLaunch(context)) {
                // Same shape as the output of wrapDataObject, with empty data.
                String appInstallEvent = "{\"data\":{},\"timestamp\":" + DeviceInfo.getSystemTimeInSeconds() + ",\"inner_id\":\"" + innerId + "\",\"event\":\"app_install\"}";
                events.add(appInstallEvent);
            }


            allData.addAll(events);
            // Events cached by earlier failed sends go out again in this batch; onSuccess clears
            // them.
            allData.addAll(cacheBackup);

            // Example: lines a and b give "a,\nb", which is wrapped to "[a,\nb]"; no lines give
            // "[]".
            String data = createStringFromArray(allData);
            data = createJsonArray(data);
            ++numberOfRequests;

            ANLog.instance.debug("DATA CacheBackup = " + cacheBackup.size());
            ANLog.instance.debug("DATA Events = " + events.size());
            ANLog.instance.debug("DATA All data = " + allData.size());
            numberOfEvents += events.size();
            // "[]" means allData had no non-blank lines; then no request is made and run posts
            // itself after lastInterval. Otherwise the Requester callback schedules the next run.
            if (!data.equals("[]"))
            {
                new Requester(context, data, callback).request();
            }
            else handler.postDelayed(runnable, lastInterval);
            ANLog.instance.verbose("next request after " + lastInterval);
        }
    };



    /**
     * Drives the schedule after each send; both branches repost runnable only while
     * LifecycleListener.isStarted is true, and otherwise no further run is posted here.
     */
    private Requester.Callback callback = new Requester.Callback() {
        @Override
        public void onSuccess() {
            // The sent batch included cacheBackup, so both the memory and file copies are
            // cleared, also after a stop.
            if (currentBackupFile.exists()) currentBackupFile.delete();
            cacheBackup.clear();

            if (LifecycleListener.isStarted) {
                // Example: 15000 becomes 10000, while 5000 stays 5000.
                if (lastInterval > minInterval) {
                    lastInterval -= minInterval;
                }

                handler.postDelayed(runnable, lastInterval);
            }
        }

        @Override
        public void onError(String data) {

            // Example: 5000 becomes 10000; growth stops at 60000, since the last step allowed is
            // 55000 to 60000.
            if (lastInterval < maxInterval) {
                lastInterval += minInterval;
            }

            // Keeps the cache at or under maxBackupSize: with 480 cached and 30 new events, only
            // the first 20 are cached and written. With the cache already full, the loop runs zero
            // times.
            if (cacheBackup.size() + events.size() > maxBackupSize) {
                final int availableNumOfElements = maxBackupSize - cacheBackup.size();
                for (int i = 0; i<availableNumOfElements; ++i)
                {
                    final String event = events.get(i);
                    cacheBackup.add(event);
                    // Each cached event is also appended to this session's file, so a later
                    // BackupSender start can send it if the process ends first.
                    addDataToFile(event, currentBackupFile);
                }
            } else {
                for (String event : events) {
                    cacheBackup.add(event);
                    addDataToFile(event, currentBackupFile);
                }
            }

            ANLog.instance.verbose("", true, true);
            if (LifecycleListener.isStarted) {
                handler.postDelayed(runnable, lastInterval);
            }
        }
    };

    /**
     * Joins lines with ",\n" and cuts the trailing separator; only lines equal to "" or "\n" are
     * skipped. When nothing was appended, the empty builder is returned as it is.
     */
    public static String createStringFromArray(List<String> strings)
    {
        final StringBuilder builder = new StringBuilder();
        for (String s : strings) {
            if (s.equals("\n") || s.equals("")) continue;
            s.trim();
            builder.append(s).append(",\n");
        }

        if (builder.length() < 2) {
            return builder.toString();
        }
        return builder.toString().substring(0, builder.length() - 2);
    }

    /**
     * Only adds the square brackets; separators come from createStringFromArray.
     */
    public static String createJsonArray(String string)
    {
        final StringBuilder builder = new StringBuilder(string);
        return builder.insert(0, "[").append("]").toString();
    }

    /**
     * Reads every line of the file; on an error it logs it and returns the lines read so far.
     * BackupSender uses it and keeps no line counts.
     */
    public static List<String> readAllLines(File file)
    {
        InputStream      is     = null;
        BufferedReader   br     = null;
        final List<String> result = new ArrayList<String>();
        try
        {

            is = new FileInputStream(file);
            br = new BufferedReader(new InputStreamReader(is));
            String line;

            while ((line = br.readLine()) != null) {
                line.trim();
                result.add(line);
            }
        }
        catch (Exception ex)
        {
            ANLog.instance.err(ex);
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException ex)
                {
                    ANLog.instance.err(ex);
                }
            }
        }
        return result;

    }

    public List<String> readLines(File file)
    {
        InputStream      is     = null;
        BufferedReader   br     = null;
        final List<String> result = new ArrayList<String>();
        try
        {
            is = new FileInputStream(file);
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            Integer number = linesReadPerFile.get(file.getName());
            if (number == null) number = 0;
            int j = 0;
            while (true) {
                ++j;
                if (j <= number) {
                    br.readLine();
                } else {
                    line = br.readLine();
                    if (line  == null) break;
                    result.add(line);
                }
            }
        }
        catch (Exception ex)
        {
            ANLog.instance.err(ex);
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException ex)
                {
                    ANLog.instance.err(ex);
                }
            }
        }
        return result;
    }

    /**
     * Removes pending posts and quits the handler thread, so a Requester callback that runs after
     * this posts nothing.
     */
    @Override
    public void onStop() {
        handler.removeCallbacks(runnable);
        handler.getLooper().quitSafely();
        // Also cancels any BackupSender send still queued on the main looper.
        backupSender.onStop();
        ANLog.instance.verbose("NUMBER_EVENTS_android = "+numberOfEvents);
        ANLog.instance.verbose("NUMBER_REQ_android = "+numberOfRequests);
        ANLog.instance.debug("Analytics is stopped");
    }
}
