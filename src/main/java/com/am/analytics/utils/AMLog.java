package com.am.analytics.utils;

import android.util.Log;

/**
 * Logs under "$AMLOG$_" and the tag that the subclass gives. The forms without a message log the
 * method that called them.
 */
public abstract class AMLog {

    public abstract String getLogTag();

    private String tag() {
        return "$AMLOG$_" + getLogTag();
    }

    /**
     * The first frame outside Thread and this class is the caller, for example
     * "Analytics.getDeviceInfo()".
     */
    private static String callingMethod() {
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            String className = element.getClassName();
            if (!className.equals(Thread.class.getName()) && !className.equals(AMLog.class.getName())) {
                return className.substring(className.lastIndexOf('.') + 1) + "." + element.getMethodName() + "()";
            }
        }
        return "";
    }

    public void debug() {
        Log.d(tag(), callingMethod());
    }

    public void debug(String message) {
        Log.d(tag(), message);
    }

    public void verbose() {
        Log.v(tag(), callingMethod());
    }

    public void verbose(String message) {
        Log.v(tag(), message);
    }

    /**
     * The message follows the calling method and the thread name when each is asked for.
     */
    public void verbose(String message, boolean withMethod, boolean withThread) {
        StringBuilder builder = new StringBuilder();
        if (withMethod) builder.append(callingMethod()).append(" ");
        if (withThread) builder.append("[").append(Thread.currentThread().getName()).append("] ");
        Log.v(tag(), builder.append(message).toString());
    }

    public void warn(String message) {
        Log.w(tag(), message);
    }

    public void warn(Throwable throwable) {
        Log.w(tag(), throwable);
    }

    public void err(String message) {
        Log.e(tag(), message);
    }

    public void err(Throwable throwable) {
        Log.e(tag(), "", throwable);
    }

    public void err(String message, Throwable throwable) {
        Log.e(tag(), message, throwable);
    }
}
