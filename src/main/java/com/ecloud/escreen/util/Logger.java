package com.ecloud.escreen.util;

import android.util.Log;

/**
 * The app's log lines, under one tag.
 */
public class Logger {

    private static final String TAG = "DroidBox";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }
}
