/*
 * Process-wide entry point. createAdNative makes a new ad loader bound to the given context on
 * every call, and requestPermissionIfNecessary asks the user for whichever checked permissions are
 * still missing.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;

import com.tapsdk.tapad.internal.TapAdNativeImpl;

import java.util.ArrayList;
import java.util.List;

import app.support.PermissionUtils;

public class TapAdManager {

    /** The dangerous permissions that the SDK checks before it reads device data. */
    private static final String[] CHECKED_PERMISSIONS = {
            "android.permission.READ_PHONE_STATE",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
    };

    private static final TapAdManager INSTANCE = new TapAdManager();

    public static TapAdManager get() {
        return INSTANCE;
    }

    public TapAdNative createAdNative(Context context) {
        return new TapAdNativeImpl(context);
    }

    /**
     * Asks for the checked permissions that are not granted yet; asks nothing when all are.
     */
    public void requestPermissionIfNecessary(Activity activity) {
        // Missing permissions are collected in array order. With phone state granted and both
        // location permissions denied, only the two location permissions are requested, in a
        // single call.
        List<String> missing = new ArrayList<>();
        for (String permission : CHECKED_PERMISSIONS) {
            if (!PermissionUtils.hasPermission(activity, permission)) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            PermissionUtils.requestPermissions(activity, missing);
        }
    }
}
