/*
 * Parses the expo_info array into AdExpoInfo entries in array order. A missing array gives an
 * empty list, and entries that are not objects are skipped.
 */
package com.tapsdk.tapad.model.entities;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The preload check's answer: the show status of each cached track id.
 */
public class AdExpoResult {
    public final List<AdExpoInfo> expoInfoList = new ArrayList<>();

    public AdExpoResult(JSONObject json) {
        JSONArray list = json.optJSONArray("expo_info");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject info = list.optJSONObject(i);
                if (info != null) {
                    expoInfoList.add(new AdExpoInfo(info));
                }
            }
        }
    }
}
