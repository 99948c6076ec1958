/*
 * Parses the server's configuration JSON into default images, a splash timeout and a map of remote
 * switches. A missing section is read as an empty object, so an absent key does not make parsing
 * fail.
 */
package com.tapsdk.tapad.model.entities;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The SDK's global configuration from the server.
 */
public class AdConfiguration {

    public static class DefaultImages {
        public final ImageInfo horizontalDefaultImageInfo;
        public final ImageInfo verticalDefaultImageInfo;

        DefaultImages(JSONObject json) {
            horizontalDefaultImageInfo = new ImageInfo(object(json, "horizontal"));
            verticalDefaultImageInfo = new ImageInfo(object(json, "vertical"));
        }
    }

    public final DefaultImages defaultImages;
    public final long splashTimeoutDurationInMillis;
    /** the remote switches by key (browser_ua_enable, download_cancelable_switch ...); a missing key keeps its default */
    public final Map<String, Object> remoteConfig = new HashMap<>();

    public AdConfiguration(JSONObject json) {
        defaultImages = new DefaultImages(object(json, "default_images"));
        // -1 marks a timeout the server did not send.
        splashTimeoutDurationInMillis = json.optLong("splash_timeout_duration_in_millis", -1);
        JSONObject values = object(json, "remote_config");
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Values are kept as opt returns them (String, Number, Boolean, JSONObject,
            // JSONArray), so readers must cast them.
            remoteConfig.put(key, values.opt(key));
        }
    }

    /**
     * A missing key, or one whose value is not an object, gives an empty JSONObject; the default
     * images then carry an empty url.
     */
    private static JSONObject object(JSONObject json, String key) {
        JSONObject value = json.optJSONObject(key);
        return value != null ? value : new JSONObject();
    }
}
