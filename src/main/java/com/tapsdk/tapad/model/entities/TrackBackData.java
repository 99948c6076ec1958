/*
 * Immutable triple of request id, bid id and space id. It is serializable so it travels inside
 * AdInfo, which takes its own spaceId from here.
 */
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;

/**
 * Ties an ad, or an error, back to the bid request and response it came from.
 */
public class TrackBackData implements Serializable {
    public final String requestId;
    public final String bidId;
    public final long spaceId;

    public TrackBackData(String requestId, String bidId, long spaceId) {
        this.requestId = requestId;
        this.bidId = bidId;
        this.spaceId = spaceId;
    }
}
