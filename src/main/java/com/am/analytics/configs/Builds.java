/*
 * Gson model of am_builds.txt, which holds a list of build parameter entries of which only the
 * first is used. validate passes only when the list is non-empty and that first entry has a
 * non-empty innerID. getBuildParam reads index 0 directly, so it depends on validate having
 * passed, as LifecycleListener checks after parsing.
 */
package com.am.analytics.configs;

import android.util.Log;

import com.am.analytics.utils.Strings;
import com.am.analytics.utils.Validator;

import java.util.List;

public class Builds implements Validator {
    private static final String TAG = "am_analytics";
    private List<BuildParams> build_params;

    @Override
    public boolean validate() {
        boolean valid = false;
        // Entries after the first are never validated or read.
        if (build_params != null && build_params.size() > 0) {
            valid = build_params.get(0).validate();
        }
        return valid;
    }

    public List<BuildParams> getBuild_params() {
        return build_params;
    }

    public BuildParams getBuildParam() {
        // Throws if the list is null or empty.
        return build_params.get(0);
    }

    public static class BuildParams implements Validator {
        private String bundle;
        private String innerID;
        private String platform;
        private List<String> language;
        private String payment;
        private boolean unlock;
        private boolean has_banner;
        private String build_type;

        public String getBundle() {
            return bundle;
        }

        public String getInnerID() {
            return innerID;
        }

        public String getPlatform() {
            return platform;
        }

        public List<String> getLanguage() {
            return language;
        }

        public String getPayment() {
            return payment;
        }

        public boolean isUnlock() {
            return unlock;
        }

        public boolean isHas_banner() {
            return has_banner;
        }

        public String getBuild_type() {
            return build_type;
        }

        @Override
        public boolean validate() {
            boolean valid = true;
            // innerID is the only field checked, so build_type and the rest may be null; the
            // Exception is created only to put a stack trace in the log.
            if (Strings.isStringEmptyOrNull(innerID)) {
                Log.e("$AMLOG$_" + TAG, "", new Exception("InnerID field in am_builds.txt is not valid"));
                valid = false;
            }
            return valid;
        }
    }
}
