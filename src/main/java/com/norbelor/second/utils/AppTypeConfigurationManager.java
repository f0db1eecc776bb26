/*
 * Exposes the build-time AppType constant from BuildConfig, either as a long or as its decimal
 * string.
 */
package com.norbelor.second.utils;

import com.norbelor.second.BuildConfig;

public class AppTypeConfigurationManager {

    public static String getAppTypeString() {
        // String.valueOf gives plain decimal text, so a value of 12 becomes "12" with no padding
        // or grouping.
        return String.valueOf(getAppType());
    }


    /**
     * Always returns the flavour's AppType, 7.
     */
    public static long getAppType() {
        return BuildConfig.AppType;
    }
}
