package com.tapsdk.tapad.model.entities;

import org.json.JSONObject;

public class RewardResult {
    public final boolean verified;

    public RewardResult(JSONObject json) {
        verified = json.optBoolean("verified");
    }
}
