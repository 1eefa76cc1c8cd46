/*
 * Thin wrappers over android.util.Log: log writes at debug level, info and logRequest write at
 * info level, and error writes at error level.
 */
package com.torderio.android.core.util;

import android.content.Context;
import android.util.Log;

/** The SDK's log, under one tag; the context-taking forms add the host's package. */
public class Logger {
    private static final String TAG = "TordeRioSDK";

    public static void log(String message) {
        // Without a Context there is no package prefix, so lines from different host apps look
        // alike.
        Log.d(TAG, message);
    }

    public static void log(Context context, String message) {
        Log.d(TAG, context.getPackageName() + ": " + message);
    }

    public static void logRequest(Context context, String message) {
        Log.i(TAG, context.getPackageName() + " request: " + message);
    }

    public static void info(Context context, String message) {
        Log.i(TAG, context.getPackageName() + ": " + message);
    }

    public static void error(Context context, String message) {
        Log.e(TAG, context.getPackageName() + ": " + message);
    }
}
