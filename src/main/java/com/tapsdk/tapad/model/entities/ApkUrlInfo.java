/*
 * One APK download url, built either from the bid response or from the download details JSON. It
 * is serializable so it travels inside AdAppInfo.
 */
package com.tapsdk.tapad.model.entities;

import org.json.JSONObject;

import java.io.Serializable;

public class ApkUrlInfo implements Serializable {
    public final String url;
    public final ApkDownloadType apkDownloadType;
    public final long expire;

    public ApkUrlInfo(BidAd.ApkUrl apkUrl) {
        url = apkUrl.getUrl();
        apkDownloadType = apkUrl.getDownloadType();
        expire = apkUrl.getExpire();
    }

    public ApkUrlInfo(JSONObject json) {
        url = json.optString("url");
        // A download_type number that forNumber does not know gives null, and the ad then uses the
        // default type.
        ApkDownloadType type = ApkDownloadType.forNumber(json.optInt("download_type"));
        apkDownloadType = type != null ? type : ApkDownloadType.ApkDownloadType_default;
        expire = json.optLong("expire");
    }
}
