/*
 * Parses the reward check's answer; a missing verified or reward_amount reads as false or 0.
 */
package com.tapsdk.tapad.model.entities;

import org.json.JSONObject;

public class RewardResult {
    public final boolean verified;
    public final int rewardAmount;

    public RewardResult(JSONObject json) {
        verified = json.optBoolean("verified");
        rewardAmount = json.optInt("reward_amount");
    }
}
