/*
 * Copies an advertised app's details from the bid response into a serializable object that travels
 * inside AdInfo's parcel. The icon is null when the bid has none. The APK url list starts empty
 * and is filled from the bid in the bid's order.
 */
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The app an ad advertises. The download details fetched later overwrite the APK fields.
 */
public class AdAppInfo implements Serializable {

    public enum ApkVerifyType {
        /** the downloaded APK's size and md5 are checked */
        APK_VERIFY_TYPE_DEFAULT,
        APK_VERIFY_TYPE_NOT_VERIFY
    }

    public String appName;
    public String packageName;
    public String appVersion;
    public String appDeveloper;
    public String appSize;
    public ImageInfo appIconImage;
    public String appDescUrl;
    public String appPermissionsLink;
    public String appPrivacyPolicy;
    public float tapScore;
    public long apkSize;
    public String apkMd5;
    public ApkVerifyType apkVerifyType;
    public List<ApkUrlInfo> apkUrls = new ArrayList<>();
    /** where the download details (ApkInfoDetails) are fetched from */
    public String getDownloadInfoUrl;

    public AdAppInfo(BidAd.App app) {
        appName = app.getAppName();
        packageName = app.getPackageName();
        appVersion = app.getAppVersion();
        appDeveloper = app.getAppDeveloper();
        appSize = app.getAppSize();
        appIconImage = app.hasAppIcon() ? new ImageInfo(app.getAppIcon()) : null;
        appDescUrl = app.getAppDescUrl();
        appPermissionsLink = app.getAppPermissionsLink();
        appPrivacyPolicy = app.getAppPrivacyPolicy();
        tapScore = app.getTapScore();
        apkSize = app.getApkSize();
        apkMd5 = app.getApkMd5();
        // Only 1 turns verification off; 0 and any other value keep the default checks.
        apkVerifyType = app.getApkVerifyType() == 1 ? ApkVerifyType.APK_VERIFY_TYPE_NOT_VERIFY : ApkVerifyType.APK_VERIFY_TYPE_DEFAULT;
        for (BidAd.ApkUrl apkUrl : app.getApkUrlsList()) {
            apkUrls.add(new ApkUrlInfo(apkUrl));
        }
        getDownloadInfoUrl = app.getDownloadInfoUrl();
    }
}
