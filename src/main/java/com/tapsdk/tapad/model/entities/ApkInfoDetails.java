/*
 * Parses the download details JSON. The apk_urls array becomes ApkUrlInfo entries in array order,
 * skipping entries that are not objects. size, md5 and identifier fall back to 0, "" and "" when
 * absent.
 */
package com.tapsdk.tapad.model.entities;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The download details of an advertised app, fetched from its download info url.
 */
public class ApkInfoDetails {
    public final List<ApkUrlInfo> apkUrlInfoList = new ArrayList<>();
    public final long size;
    public final String md5;
    /** the app's package name */
    public final String identifier;

    public ApkInfoDetails(JSONObject json) {
        JSONArray urls = json.optJSONArray("apk_urls");
        if (urls != null) {
            for (int i = 0; i < urls.length(); i++) {
                JSONObject url = urls.optJSONObject(i);
                if (url != null) {
                    apkUrlInfoList.add(new ApkUrlInfo(url));
                }
            }
        }
        // A size of 0 means the JSON carried none.
        size = json.optLong("size");
        md5 = json.optString("md5");
        identifier = json.optString("identifier");
    }
}
