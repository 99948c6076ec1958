/*
 * Holds one image url, taken from the bid response or from JSON, where a missing image_url reads
 * as an empty string.
 */
package com.tapsdk.tapad.model.entities;

import org.json.JSONObject;

import java.io.Serializable;

public class ImageInfo implements Serializable {
    public final String imageUrl;

    public ImageInfo(BidAd.Image image) {
        imageUrl = image.getUrl();
    }

    public ImageInfo(JSONObject json) {
        imageUrl = json.optString("image_url");
    }
}
