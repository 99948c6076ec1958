package com.tapsdk.tapad.model.entities;

import org.json.JSONObject;

/**
 * Parses the user action report's answer; a missing accepted count reads as 0.
 */
public class UserActionResult {
    /** how many of the reported actions the server recorded */
    public final int accepted;

    public UserActionResult(JSONObject json) {
        accepted = json.optInt("accepted");
    }
}
