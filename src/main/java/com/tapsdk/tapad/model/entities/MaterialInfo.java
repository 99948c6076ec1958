/*
 * Copies a bid material's title, description and type, plus its image and video lists, each in the
 * bid's order. The lists are empty, not null, when the bid has none.
 */
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What an ad shows: its texts, images and videos.
 */
public class MaterialInfo implements Serializable {
    public final String title;
    public final String description;
    /** 1 image, 2 video */
    public final int materialType;
    public final List<ImageInfo> imageInfoList = new ArrayList<>();
    public final List<VideoInfo> videoInfoList = new ArrayList<>();

    public MaterialInfo(BidAd.Material material) {
        title = material.getTitle();
        description = material.getDescription();
        materialType = material.getMaterialType();
        // Order matters because the interstitial shows only the first entry of imageInfoList.
        for (BidAd.Image image : material.getImagesList()) {
            imageInfoList.add(new ImageInfo(image));
        }
        for (BidAd.Video video : material.getVideosList()) {
            videoInfoList.add(new VideoInfo(video));
        }
    }
}
