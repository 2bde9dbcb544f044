/*
 * Gathers device, locale, clock, screen and telephony details on Android and packs some of them
 * into a JSON object for analytics. Static getters read Build, Locale, TimeZone and system
 * properties directly. Instance methods use the Context given to the constructor. ScreenInfo
 * copies display metrics once, when it is built, while MobileInfo asks TelephonyManager again on
 * every call. getJSON runs its work on the main looper, because getWebViewUserAgent only reads a
 * real agent there, and then passes the finished object to a listener on that same thread.
 */
package com.am.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.am.analytics.utils.Connectivity;
import com.am.analytics.utils.Strings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class DeviceInfo {
    /**
     * Receives the device JSON from getJSON on the main thread, even when filling it stopped
     * early.
     */
    public static interface JSONListener {
        public void onGotJSON(JSONObject jsonObject);
    }

    private Context context;
    private ScreenInfo screenInfo;
    private MobileInfo mobileInfo;
    /**
     * Holds the last value from getWebViewUserAgent and is overwritten on each call, including
     * with "" when called off the main thread.
     */
    private String webViewUserAgent;


    public DeviceInfo(Context context) {
        this.context = context;
        mobileInfo = new MobileInfo(context);
        screenInfo = new ScreenInfo(context);
    }


    public static String getDefaultLocale() {
        // Turns the underscore form of the default locale into a hyphenated tag, e.g. en_US
        // becomes en-US.
        return java.util.Locale.getDefault().toString().replace("_", "-");
    }

    public static String getDefaultCountryName() {
        // Always gives the country name in English through Locale.US, whatever the device
        // language, so values can be compared across devices.
        return java.util.Locale.getDefault().getDisplayCountry(java.util.Locale.US);
    }

    public static String getDefaultCountryCode() {
        return java.util.Locale.getDefault().getCountry();
    }

    public static String getDefaultLanguage() {
        return java.util.Locale.getDefault().getLanguage();
    }

    public static String getDefaultISO3CountryCode() {
        return java.util.Locale.getDefault().getISO3Country();
    }

    public static String getDefaultISO3Language() {
        return java.util.Locale.getDefault().getISO3Language();
    }

    public static String getDeviceOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceManufacture() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceProduct() {
        return Build.PRODUCT;
    }

    public static int getDeviceApiVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getDeviceSerial() {
        String serial = null;
        try {
            // Build.SERIAL is a static field, so the argument to get is ignored; any lookup
            // failure is logged and the method returns null.
            serial = (String) Build.class.getDeclaredField("SERIAL").get(String.class);
        } catch (Exception e) {
            ANLog.instance.warn(e);
        }
        return serial;
    }

    public static String getDeviceTimeZoneId() {
        String timezone = null;
        TimeZone tz = TimeZone.getDefault();
        if (tz != null) {
            timezone = tz.getID();
        }
        return timezone;
    }

    public static String getDeviceTimeZoneOffset() {
        String timezone = null;
        // The offset is formatted for the current instant, so it reflects whatever daylight-saving
        // rule applies right now.
        SimpleDateFormat sdf = new SimpleDateFormat("ZZZZZ");
        TimeZone tz = TimeZone.getDefault();
        if (tz != null) {
            sdf.setTimeZone(tz);
            timezone = sdf.format(new Date());
        }
        return timezone;
    }

    public static String getSystemUserAgent() {
        return System.getProperty("http.agent");
    }

    public String getWebViewUserAgent() {
        // A WebView is only built on the main thread; on any other thread the method logs an error
        // and returns "" rather than null.
        if (checkThread()) {
            webViewUserAgent = new WebView(context).getSettings().getUserAgentString();
        } else {
            webViewUserAgent = "";
            ANLog.instance.err("WebView userAgent = null, call this method from ui");
        }
        return webViewUserAgent;
    }

    private boolean checkThread() {
        // Threads without a looper get null from myLooper and so fail this check as well.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static String getAndroidId(Context context) {
        String deviceId = null;
        try {
            // Throwable is caught, so any failure here is logged and the method returns null.
            deviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
            ANLog.instance.warn(e);
        }
        return deviceId;
    }

    public String getAndroidId() {
        return getAndroidId(context);
    }

    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    public int getOrientation() {
        return getOrientation(context);
    }

    public static long getSystemTime() {
        return System.currentTimeMillis();
    }

    public static long getSystemTimeInSeconds() {
        // Integer division drops the fraction, e.g. 12999 ms becomes 12 s.
        return System.currentTimeMillis() / 1000;
    }

    public static String getSystemTimeInSecondsString() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public boolean isTouchSupport() {
        PackageManager packageManager = context.getPackageManager();
        // A null PackageManager is treated as having no touchscreen.
        return packageManager == null ? false : packageManager.hasSystemFeature("android.hardware.touchscreen");
    }

    public MobileInfo getMobileInfo() {
        return mobileInfo;
    }

    public ScreenInfo getScreenInfo() {
        return screenInfo;
    }

    public int getDeviceType() {
        // Encodes the tablet check as 1 for a tablet and 0 otherwise, for the "type" JSON field.
        return isTablet() ? 1 : 0;
    }

    public boolean isTablet() {
        // Keeps only the size bits of screenLayout; LARGE and XLARGE compare at or above
        // SCREENLAYOUT_SIZE_LARGE and count as tablets, while SMALL and NORMAL do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public void getJSON(final JSONListener jsonListener) {
        // Posting to the main looper lets getWebViewUserAgent build a WebView, and the listener is
        // called later, on the main thread, even when getJSON is itself called from there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject dataJsonObject = new JSONObject();
                try {
                    dataJsonObject.put("uniq_id", Strings.safe(getAndroidId()));
                    dataJsonObject.put("user_agent", Strings.safe(getWebViewUserAgent()));
                    dataJsonObject.put("model", Strings.safe(getDeviceModel()));
                    dataJsonObject.put("manufacture", Strings.safe(getDeviceManufacture()));
                    dataJsonObject.put("os", Strings.safe("Android"));
                    dataJsonObject.put("os_version", Strings.safe(getDeviceOsVersion()));
                    dataJsonObject.put("locale", Strings.safe(getDefaultLocale()));
                    dataJsonObject.put("timezone_offset", Strings.safe(getDeviceTimeZoneOffset()));
                    dataJsonObject.put("timezone_id", Strings.safe(getDeviceTimeZoneId()));
                    // system_time goes in as a seconds string, while connection_type, orientation
                    // and type go in as ints.
                    dataJsonObject.put("system_time", getSystemTimeInSecondsString());
                    dataJsonObject.put("carrier_name", Strings.safe(mobileInfo.getCarrierName()));
                    dataJsonObject.put("connection_type", mobileInfo.getConnectionType());
                    dataJsonObject.put("orientation", getOrientation());
                    dataJsonObject.put("type", getDeviceType());
                } catch (JSONException e) {
                    // A JSONException ends filling at the key that failed, and the partly filled
                    // object is still sent to the listener below.
                    ANLog.instance.err("Error", e);
                }
                jsonListener.onGotJSON(dataJsonObject);
            }
        });
    }

    /**
     * Display metrics are copied once here, so later rotation or display changes are not
     * reflected.
     */
    public static class ScreenInfo {
        private int screenWidth;
        private int screenHeight;
        private int defaultAMBannerWidth;
        private int defaultAMBannerHeight;
        private int densityDpi;
        private float density;


        public ScreenInfo(Context context) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
            density = metrics.density;
            densityDpi = metrics.densityDpi;
            // The banner width is the shorter screen side, so it fits in either orientation, and
            // the height keeps a 320:50 ratio; e.g. 1080 x 1920 gives width 1080 and height
            // 1080*50/320 = 168 after integer truncation.
            defaultAMBannerWidth = screenWidth <= screenHeight ? screenWidth : screenHeight;
            defaultAMBannerHeight = defaultAMBannerWidth * 50 / 320;
        }

        public int getScreenWidth() {
            return screenWidth;
        }

        public int getScreenHeight() {
            return screenHeight;
        }

        public int getDefaultAMBannerWidth() {
            return defaultAMBannerWidth;
        }

        public int getDefaultAMBannerHeight() {
            return defaultAMBannerHeight;
        }

        public int getDensityDpi() {
            return densityDpi;
        }

        public float getDensity() {
            return density;
        }
    }


    /**
     * telephonyManager can be null, and each getter below then falls back to -1, "" or the
     * configuration values instead of failing.
     */
    public static class MobileInfo {
        private TelephonyManager telephonyManager;
        private Context context;

        public MobileInfo(Context context) {
            this.context = context;
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        public int getLac() {
            int lac = -1;
            // The cast to GsmCellLocation is only tried for GSM phones; other phone types, or no
            // location, leave the result at -1.
            if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                GsmCellLocation location = (GsmCellLocation) telephonyManager.getCellLocation();
                if (location != null) {
                    lac = location.getLac();
                }
            }
            return lac;
        }

        public int getCellId() {
            int cellid = -1;
            if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                GsmCellLocation location = (GsmCellLocation) telephonyManager.getCellLocation();
                if (location != null) {
                    cellid = location.getCid();
                }
            }
            return cellid;
        }

        public String getCarrierName() {
            // Returns "" rather than null when the telephony service is absent.
            return telephonyManager != null ? telephonyManager.getNetworkOperatorName() : "";
        }

        public String getNetworkOperator() {
            return telephonyManager != null ? telephonyManager.getNetworkOperator() : "";
        }

        public String getMcc() {
            String MCC = null;
            String networkOperator = getNetworkOperator();
            // The operator string is a 3-digit MCC followed by the MNC, so anything longer than
            // four characters holds both; e.g. "310260" gives MCC "310".
            if (networkOperator.length() > 4) {
                MCC = networkOperator.substring(0, 3);
            }
            if (MCC == null) {
                // Configuration.mcc is 0 when undefined, so this fallback can yield "0".
                MCC = Integer.toString(context.getResources().getConfiguration().mcc);
            }
            return MCC;
        }

        public String getMnc() {
            String MNC = null;
            String networkOperator = getNetworkOperator();
            if (networkOperator.length() > 4) {
                // Taking the substring from index 3 keeps either a 2- or a 3-digit MNC, e.g.
                // "310260" gives "260".
                MNC = networkOperator.substring(3);
            }
            if (MNC == null) {
                MNC = Integer.toString(context.getResources().getConfiguration().mnc);
            }
            return MNC;
        }

        public int getConnectionType() {
            return getConnectionType(context);
        }

        public static int getConnectionType(Context context) {
            int connectionType = -1;
            try {
                NetworkInfo info = Connectivity.getNetworkInfo(context);
                // A null from Connectivity.getNetworkInfo throws a NullPointerException here,
                // which is caught, so the method returns -1; otherwise it returns the network's
                // type constant.
                connectionType = info.getType();
            } catch (Exception e) {
                ANLog.instance.warn(e);
            }
            return connectionType;
        }
    }
}
