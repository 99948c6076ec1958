/*
 * The field is volatile, so a context set by init on one thread is visible to other threads.
 */
package com.tapsdk.tapad;

import android.content.Context;

/**
 * The application context, set by TapAdSdk.init.
 */
public class ContextHolder {

    public static volatile Context appContext;
}
