/*
 * Stores the application context and the configuration, then starts the user-agent, OAID and
 * download helpers with that context.
 */
package com.tapsdk.tapad;

import android.content.Context;

import com.liulishuo.okdownload.OkDownloadProvider;

import app.ads.OaidProvider;
import app.support.UserAgentManager;

/**
 * The SDK's start: the media calls init once, before it creates an ad loader.
 */
public class TapAdSdk {

    private static volatile TapAdConfig config;

    public static void init(Context context, TapAdConfig tapAdConfig) {
        // The application context is stored rather than the argument, so no activity is kept
        // alive. The calls below read the context from ContextHolder.
        ContextHolder.appContext = context.getApplicationContext();
        config = tapAdConfig;
        UserAgentManager.getInstance().init(ContextHolder.appContext);
        OaidProvider.getInstance().init();
        OkDownloadProvider.context = ContextHolder.appContext;
    }

    /** The configuration given to init, or null before it. */
    public static TapAdConfig getConfig() {
        return config;
    }
}
