package com.callavia.android;

import android.app.Application;
import android.content.Context;

import com.callavia.android.sections.DbUtil;

/**
 * The app's start: keeps the application context for the static helpers and opens the bookmark
 * database.
 */
public class CallaviaApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        DbUtil.open(context);
    }

    public static Context getContext() {
        return context;
    }
}
