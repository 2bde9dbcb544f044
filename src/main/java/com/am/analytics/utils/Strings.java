package com.am.analytics.utils;

public class Strings {

    /**
     * null becomes "", so a JSON field is written empty instead of left out.
     */
    public static String safe(String string) {
        return string == null ? "" : string;
    }

    public static boolean isStringEmptyOrNull(String string) {
        return string == null || string.length() == 0;
    }
}
