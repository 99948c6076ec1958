/*
 * Immutable player profile assembled through its Builder. Every field is a plain int copied once
 * at build time, so later Builder changes never alter an object that was already built.
 */
package com.tapsdk.tapad;

/**
 * The player's profile that the media reports through its custom controller.
 */
public class CustomUser {

    /**
     * No field gets a range check; values are kept exactly as given, negative ones included.
     */
    public final int realAge;
    public final int realSex;
    public final int avatarSex;
    public final int avatarLevel;
    public final int newUserStatus;
    public final int payedUserStatus;
    public final int beginMissionFinished;
    public final int avatarPayedToolCnt;

    /**
     * Copies the builder's fields; a field that was never set stays 0, Java's int default.
     */
    private CustomUser(Builder builder) {
        realAge = builder.realAge;
        realSex = builder.realSex;
        avatarSex = builder.avatarSex;
        avatarLevel = builder.avatarLevel;
        newUserStatus = builder.newUserStatus;
        payedUserStatus = builder.payedUserStatus;
        beginMissionFinished = builder.beginMissionFinished;
        avatarPayedToolCnt = builder.avatarPayedToolCnt;
    }

    /**
     * Mutable and reusable: each with-method overwrites one value and returns the builder for
     * chaining. build can be called repeatedly to snapshot the current values.
     */
    public static class Builder {
        private int realAge;
        private int realSex;
        private int avatarSex;
        private int avatarLevel;
        private int newUserStatus;
        private int payedUserStatus;
        private int beginMissionFinished;
        private int avatarPayedToolCnt;

        public Builder withRealAge(int realAge) {
            this.realAge = realAge;
            return this;
        }

        public Builder withRealSex(int realSex) {
            this.realSex = realSex;
            return this;
        }

        public Builder withAvatarSex(int avatarSex) {
            this.avatarSex = avatarSex;
            return this;
        }

        public Builder withAvatarLevel(int avatarLevel) {
            this.avatarLevel = avatarLevel;
            return this;
        }

        public Builder withNewUserStatus(int newUserStatus) {
            this.newUserStatus = newUserStatus;
            return this;
        }

        public Builder withPayedUserStatus(int payedUserStatus) {
            this.payedUserStatus = payedUserStatus;
            return this;
        }

        public Builder withBeginMissionFinished(int beginMissionFinished) {
            this.beginMissionFinished = beginMissionFinished;
            return this;
        }

        public Builder withAvatarPayedToolCnt(int avatarPayedToolCnt) {
            this.avatarPayedToolCnt = avatarPayedToolCnt;
            return this;
        }

        /**
         * Calling build after withRealAge(30), and again after withRealAge(40), gives two profiles
         * with ages 30 and 40.
         */
        public CustomUser build() {
            return new CustomUser(this);
        }
    }
}
