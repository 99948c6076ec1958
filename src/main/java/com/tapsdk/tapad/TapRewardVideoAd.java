/*
 * A loaded reward ad, shown through an activity. Its listener inherits the callbacks of
 * AdEventRegistry.AdEventListener and adds onVideoError for a video that fails.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import ad.reward.AdEventRegistry;

/**
 * A loaded reward video ad whose video is cached; it plays on its own screen, and once enough of
 * it has been watched the server's verification decides the reward.
 */
public interface TapRewardVideoAd {

    void setRewardAdInteractionListener(RewardAdInteractionListener listener);

    void showRewardVideoAd(Activity activity);

    interface RewardAdInteractionListener extends AdEventRegistry.AdEventListener {
        void onVideoError();
    }
}
