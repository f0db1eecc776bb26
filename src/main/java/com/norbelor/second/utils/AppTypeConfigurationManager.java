package com.norbelor.second.utils;

public class AppTypeConfigurationManager {

    /**
     * Returns the decimal string of getAppType(), which is "7".
     */
    public static String getAppTypeString() {
        return String.valueOf(getAppType());
    }


    /**
     * Always returns the constant 7.
     */
    public static long getAppType() {
        return 7L;
    }
}
