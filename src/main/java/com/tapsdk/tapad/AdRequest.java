/*
 * Immutable, serializable ad request assembled through its Builder. Only the space id and the
 * reward name come from the builder.
 */
package com.tapsdk.tapad;

import java.io.Serializable;
import java.util.UUID;

/**
 * One ad load: the space to fill and what the server is told with it.
 */
public class AdRequest implements Serializable {

    public final int spaceId;
    public final String query;
    public final String requestId;
    public final String userId;
    public final String extra;
    public final String rewardName;

    private AdRequest(Builder builder) {
        spaceId = builder.spaceId;
        query = null;
        userId = null;
        extra = null;
        rewardName = builder.rewardName;
        // Each build gets a fresh random id, so two requests built from the same builder still get
        // different ids.
        requestId = UUID.randomUUID().toString();
    }

    public static class Builder {
        /**
         * Stays 0 when withSpaceId is not called.
         */
        private int spaceId;
        private String rewardName;

        public Builder withSpaceId(int spaceId) {
            this.spaceId = spaceId;
            return this;
        }

        public Builder withRewordName(String rewardName) {
            this.rewardName = rewardName;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
