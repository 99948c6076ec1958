/*
 * Immutable SDK configuration built through its Builder. TapAdSdk.init stores it and
 * TapAdSdk.getConfig hands it back. The constructor fills in what the builder leaves open, so a
 * custom controller is always present.
 */
package com.tapsdk.tapad;

/**
 * The media's configuration, given to TapAdSdk.init.
 */
public class TapAdConfig {

    public final long mMediaId;
    public final String mMediaName;
    public final String mMediaKey;
    public final String mMediaVersion;
    public final String mTapClientId;
    public final boolean mIsDebug;
    public final String gameChannel;
    public final String aggregationChannel;
    public final boolean shakeEnabled;
    public final TapAdCustomController mCustomController;

    private TapAdConfig(Builder builder) {
        mMediaId = builder.mediaId;
        mMediaName = builder.mediaName;
        mMediaKey = builder.mediaKey;
        mMediaVersion = builder.mediaVersion;
        mTapClientId = builder.tapClientId;
        mIsDebug = builder.debug;
        gameChannel = builder.gameChannel;
        aggregationChannel = "";
        shakeEnabled = builder.shakeEnabled;
        // Without a controller, an anonymous subclass is used that keeps every default of
        // TapAdCustomController, so readers of mCustomController need no null check.
        mCustomController = builder.customController != null
                ? builder.customController
                : new TapAdCustomController() {
                };
    }

    /**
     * Unset fields keep Java defaults: mediaId is 0, debug and shake are false, and strings are
     * null. gameChannel is the exception and starts as an empty string.
     */
    public static class Builder {
        private long mediaId;
        private String mediaName;
        private String mediaKey;
        private String mediaVersion;
        private String tapClientId;
        private boolean debug;
        private String gameChannel = "";
        private boolean shakeEnabled;
        private TapAdCustomController customController;

        public Builder withMediaId(long mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder withMediaName(String mediaName) {
            this.mediaName = mediaName;
            return this;
        }

        public Builder withMediaKey(String mediaKey) {
            this.mediaKey = mediaKey;
            return this;
        }

        public Builder withMediaVersion(String mediaVersion) {
            this.mediaVersion = mediaVersion;
            return this;
        }

        public Builder withTapClientId(String tapClientId) {
            this.tapClientId = tapClientId;
            return this;
        }

        public Builder enableDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * Passing null here replaces the empty default, so gameChannel can end up null.
         */
        public Builder withGameChannel(String gameChannel) {
            this.gameChannel = gameChannel;
            return this;
        }

        public Builder shakeEnabled(boolean shakeEnabled) {
            this.shakeEnabled = shakeEnabled;
            return this;
        }

        /**
         * Null is allowed; build then falls back to the default controller.
         */
        public Builder withCustomController(TapAdCustomController customController) {
            this.customController = customController;
            return this;
        }

        /**
         * Each call makes a new config from the current values, so the builder can be reused.
         */
        public TapAdConfig build() {
            return new TapAdConfig(this);
        }
    }
}
