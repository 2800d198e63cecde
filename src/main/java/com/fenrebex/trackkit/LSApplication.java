package com.fenrebex.trackkit;

import android.app.Application;
import android.content.Context;

/**
 * Application class of TrackKit. Keeps the application context and the context of the activity
 * that is currently shown, so that classes without a context of their own can reach them.
 */
public class LSApplication extends Application {

    private static Context appContext = null;
    private static Context activityContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Context getActivityContext() {
        return activityContext;
    }

    public static void setActivityContext(Context context) {
        activityContext = context;
    }
}
