/*
 * Lets a test choose what InitSdk does through laterOaid; the value is read once on entry, so a
 * later change does not alter the id the listener receives.
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

/**
 * Test stand-in for the device's OAID helper. It refuses the call unless a test sets laterOaid;
 * then it accepts and hands that id to the listener a little later, from its own thread.
 */
public class MdidSdkHelper {
    /**
     * Volatile, so a value the test thread sets is seen wherever InitSdk runs.
     */
    public static volatile String laterOaid;

    public static int InitSdk(Context context, boolean logging, final IIdentifierListener listener) {
        final String id = laterOaid;
        if (id == null) {
            return 1008612;
        }
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            listener.OnSupport(true, () -> id);
        }).start();
        return 1008614;
    }
}
