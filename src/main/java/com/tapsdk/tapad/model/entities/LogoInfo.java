/*
 * Wraps the bid's logo image as an ImageInfo so it can be serialized along with AdInfo.
 */
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;

public class LogoInfo implements Serializable {
    public final ImageInfo logoImage;

    public LogoInfo(BidAd.Image logo) {
        logoImage = new ImageInfo(logo);
    }
}
