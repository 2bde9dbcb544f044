/*
 * Supplies one shared AMLog instance whose log tag is "UnityAnalytics".
 */
package com.am.analytics;

import com.am.analytics.utils.AMLog;

public class ANLog extends AMLog
{

    public static ANLog instance = new ANLog();
    @Override
    public String getLogTag()
    {
        return "UnityAnalytics";
    }

    private ANLog() { }
}
