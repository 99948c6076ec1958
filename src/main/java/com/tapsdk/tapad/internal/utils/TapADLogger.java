/*
 * Static logging helpers that write every message under one tag.
 */
package com.tapsdk.tapad.internal.utils;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log under one tag.
 */
public class TapADLogger {

    private static final String TAG = "TapAD";

    public static void d(String message) {
        // String.valueOf turns a null message into "null", so callers may pass null.
        Log.d(TAG, String.valueOf(message));
    }

    public static void w(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void w(String message, Throwable throwable) {
        Log.w(TAG, String.valueOf(message), throwable);
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
