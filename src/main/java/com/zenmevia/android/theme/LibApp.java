package com.zenmevia.android.theme;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.zenmevia.android.theme.activity.SelectThemeActivity;

/**
 * Convenience application class that provides access to an Android Context without having to pass the context object to method calls.
 */
@SuppressLint("NewApi")
public class LibApp extends Application {
    /**
     * Null until onCreate has run.
     */
    private static Context context;

    /**
     * @return application context
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Starts the theme selection activity.
     *
     * @param currentActivity reference to the currentActivity
     */
    public static void startSelectThemeActivity(Context currentActivity) {
        Intent themeSelectionIntent = new Intent(currentActivity, SelectThemeActivity.class);
        currentActivity.startActivity(themeSelectionIntent);
    }

    @Override
    public void onCreate() {
        // load the AsyncTask class early
        try {
            // Loads AsyncTask here so that its static initialisation happens on the main thread
            // before any background code touches it. A failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Exception ignored) {
        }

        super.onCreate();
        context = getApplicationContext();
    }
}
