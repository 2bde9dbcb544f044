/*
 * Gson model of am_analytics_config.txt whose validation passes only when stat_url is present and
 * non-empty.
 */
package com.am.analytics.configs;

import com.am.analytics.utils.Strings;
import com.am.analytics.utils.Validator;
import com.google.gson.annotations.SerializedName;

public class AMAnalytics implements Validator {
    @SerializedName("stat_url")
    private String statUrl;

    public String getStatUrl() {
        return statUrl;
    }

    @Override
    public boolean validate() {
        return !Strings.isStringEmptyOrNull(statUrl);
    }
}
