/*
 * Shows a confirmation dialog over an empty layout and, on OK, wipes the app's private data
 * directory. It keeps only three top-level entries. Before wiping, it reads the isDisable flag
 * from the "an_inst" preferences and writes it back afterwards when it was set. After the wipe it
 * also stores first_launch as false. Both buttons dismiss the dialog and finish the activity, so
 * the activity only lives as long as the dialog.
 */
package com.am.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.am.analytics.utils.SharedPreferenceUtils;

import java.io.File;

public class ManageDataActivity extends Activity {
    private static final String TAG = "am_analytics";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete app data?");
        builder.setMessage("All this app data will be deleted permanently. This includes all files, settings, accounts, databases, etc");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Read before the wipe because the preference files under the data directory are
                // deleted with everything else.
                boolean isDisable = SharedPreferenceUtils.getBoolean(ManageDataActivity.this, "an_inst", "isDisable", false);
                // delete app data
                clearApplicationData();

                // reset first launch state
                SharedPreferenceUtils.putBoolean(ManageDataActivity.this, "an_inst", "first_launch", false);

                // restore disabled state
                if (isDisable) {
                    SharedPreferenceUtils.putBoolean(ManageDataActivity.this, "an_inst", "isDisable", true);
                }

                dialog.dismiss();
                ManageDataActivity.this.finish();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                ManageDataActivity.this.finish();
            }
        });

        // Back presses and outside touches cannot close the dialog; only the two buttons do.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Finds the data directory through PackageManager. If the lookup fails or gives an empty path,
     * nothing is deleted; otherwise each top-level entry except the three skipped names is removed
     * recursively.
     */
    public void clearApplicationData() {
        String packageName = getPackageName();
        String dataDir = "";
        try {
            PackageManager packageManager = getPackageManager();
            if (packageManager != null) {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                if (applicationInfo != null) {
                    dataDir = applicationInfo.dataDir;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("$AMLOG$_" + TAG, "", e);
        }
        // dataDir starts as the empty string, so a failed package lookup falls through here with
        // no deletion.
        if (dataDir != null && !dataDir.equals("")) {
            File appDir = new File(dataDir);
            if (appDir.exists()) {
                for (String file : appDir.list()) {
                    if (file.equals("lib") || file.equals("app_o") || file.equals("app_d")) continue;
                    // Only entries removed completely are logged; partial failures pass silently.
                    if (deleteDir(new File(appDir, file))) {
                        Log.d("$AMLOG$_" + TAG, "File " + dataDir + "/" + file + " DELETED");
                    }
                }
            }
        }
    }

    /**
     * Deletes depth-first and stops at the first child that fails. For a directory with children a
     * and b, a failure on a leaves b untried and the directory in place, and false is returned. A
     * plain file goes straight to delete(); null returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null) {
            if (dir.isDirectory()) {
                for (String child : dir.list()) {
                    boolean success = deleteDir(new File(dir, child));
                    if (!success) {
                        return false;
                    }
                }
            }
            return dir.delete();
        }
        return false;
    }

}
