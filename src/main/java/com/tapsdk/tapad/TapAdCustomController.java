/*
 * The class is abstract but has no abstract methods, so an empty anonymous subclass is valid, as
 * in TapAdConfig. Such a subclass gives true for the capability checks, empty device ids, and a
 * null user and location.
 */
package com.tapsdk.tapad;

/**
 * Lets the media decide which device data the SDK may read. Every query has a default, so a
 * subclass overrides only what it decides.
 */
public abstract class TapAdCustomController {

    public CustomUser provideCustomUser() {
        return null;
    }

    public boolean alist() {
        return true;
    }

    public boolean isCanUsePhoneState() {
        return true;
    }

    public String getDevImei() {
        return "";
    }

    public String getDevOaid() {
        return "";
    }

    public boolean isCanUseWifiState() {
        return true;
    }

    public boolean isCanUseWriteExternal() {
        return true;
    }

    public boolean isCanUseAndroidId() {
        return true;
    }

    public boolean isCanUseLocation() {
        return true;
    }

    public TapAdLocation getTapAdLocation() {
        return null;
    }
}
