/*
 * Reads the app's display name, package name and version from the package manager once, at
 * construction, and offers them through getters and as a JSON object. Any failure is logged and
 * leaves the fields unset, which the getters report as "" (versionCode as 0). getJSONInfo returns
 * app_name, package and version and, if a callback is set, passes the same object to it
 * synchronously before returning.
 */
package com.am.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {

    private OnCompleteCallback callback;

    public void setCallback(OnCompleteCallback callback) {
        this.callback = callback;
    }

    public OnCompleteCallback getCallback() {
        return this.callback;
    }

    public AppInfo(Context context){
        try {
            packageName = context.getPackageName();
            final PackageManager pm = context.getPackageManager();
            if (pm != null) {
                ApplicationInfo ai  = pm.getApplicationInfo(packageName, 0);
                PackageInfo     pi  = pm.getPackageInfo(packageName, 0);
                Configuration   cfg = new Configuration();
                // The label resource is resolved under an English locale. If there is none, or it
                // comes back empty, the package manager label is used instead.
                cfg.locale = new Locale("en");
                Resources       appResources = pm.getResourcesForApplication(packageName);

                // A labelRes of 0 means the app declares no label resource, so the package manager
                // label below is used.
                if (appResources != null && ai.labelRes != 0) {
                    appResources.updateConfiguration(cfg, context.getResources().getDisplayMetrics());
                    appName = appResources.getString(ai.labelRes);
                }

                if (appName == null || appName.length() == 0) {
                    // The label is cast to String here; this is reached only when the English
                    // lookup gave nothing.
                    appName = (String) pm.getApplicationLabel(ai);
                }

                versionName = pi.versionName;
                versionCode = pi.versionCode;
            }
        }
        catch (Exception ex)
        {
            ANLog.instance.err(ex);
        }
    }


    public String getAppName(){
        return appName != null ? appName : "";
    }

    public String getPackageName(){
        return packageName != null ? packageName : "";
    }

    public String getVersionName(){
        return versionName != null ? versionName : "";
    }

    public int getVersionCode(){
        return versionCode;
    }



    public JSONObject getJSONInfo(){
        JSONObject infoObject = new JSONObject();
        try {
            infoObject.put("app_name", getAppName());
            infoObject.put("package", getPackageName());
            // versionCode is not included in the object.
            infoObject.put("version", getVersionName());

        } catch (JSONException ex){
            ANLog.instance.err("Error", ex);
        }

        // The callback runs on the calling thread on each call, so setCallback must come first for
        // it to be notified.
        if (this.callback != null) {
            this.callback.onComplete(infoObject);
        }

        return infoObject;
    }

    private String appName;
    private String packageName;
    private String versionName;

    private int    versionCode;

    public interface OnCompleteCallback {
        void onComplete(JSONObject dataJsonObject);
    }
}
