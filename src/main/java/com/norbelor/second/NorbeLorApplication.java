package com.norbelor.second;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has no other (ServerResponse, DataSingleton).
 */
public class NorbeLorApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
