/*
 * Copies one bid video's url and duration; it is serializable so it travels inside MaterialInfo.
 */
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;

public class VideoInfo implements Serializable {
    public final String videoUrl;
    /** seconds */
    public final int duration;

    public VideoInfo(BidAd.Video video) {
        videoUrl = video.getUrl();
        duration = video.getDuration();
    }
}
