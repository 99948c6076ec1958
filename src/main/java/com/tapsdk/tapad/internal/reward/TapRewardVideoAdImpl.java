/*
 * Shows a reward ad: the caller's listener is registered in AdEventRegistry under this object's
 * hashCode, and RewardVideoActivity is started with the ad, the request and that key. Each show
 * then removes the ad from its cached slot and asks for a throttled refill.
 */
package com.tapsdk.tapad.internal.reward;

import android.app.Activity;
import android.content.Intent;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapRewardVideoAd;
import com.tapsdk.tapad.internal.TapAdNativeImpl;
import com.tapsdk.tapad.model.entities.AdInfo;

import ad.reward.AdEventRegistry;

/**
 * A reward video ad whose video is cached: shown on RewardVideoActivity, which reports to the
 * ad's listener through AdEventRegistry under the ad's hash code.
 */
public class TapRewardVideoAdImpl implements TapRewardVideoAd {

    private final AdInfo adInfo;
    private final AdRequest request;
    private final TapAdNativeImpl.SlotUpkeep slot;
    private RewardAdInteractionListener listener;

    public TapRewardVideoAdImpl(AdInfo adInfo, AdRequest request, TapAdNativeImpl.SlotUpkeep slot) {
        this.adInfo = adInfo;
        this.request = request;
        this.slot = slot;
    }

    @Override
    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public void showRewardVideoAd(Activity activity) {
        // With no listener set nothing is registered under this key.
        if (listener != null) {
            AdEventRegistry.registerListener(hashCode(), listener);
        }
        activity.startActivity(new Intent(activity, RewardVideoActivity.class)
                .putExtra(RewardVideoActivity.EXTRA_AD_INFO, adInfo)
                .putExtra(RewardVideoActivity.EXTRA_AD_REQUEST, request)
                .putExtra(RewardVideoActivity.EXTRA_LISTENER_KEY, hashCode()));
        // leave and refill run as soon as startActivity returns, before the activity has shown
        // anything.
        slot.leave();
        slot.refill();
    }
}
