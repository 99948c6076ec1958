/*
 * One entry of the preload check's answer. A missing track_id reads as "" and a missing
 * expo_status reads as 0, which is not the showable 1.
 */
package com.tapsdk.tapad.model.entities;

import org.json.JSONObject;

public class AdExpoInfo {
    public final String trackId;
    /** 1: the cached ad may still be shown */
    public final int expoStatus;

    public AdExpoInfo(JSONObject json) {
        trackId = json.optString("track_id");
        expoStatus = json.optInt("expo_status");
    }
}
