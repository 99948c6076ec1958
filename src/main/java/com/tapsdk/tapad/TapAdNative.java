/*
 * Contract between the media and the ad loader: one load method per ad format, each paired with a
 * listener subtype of BaseListener. Every format shares the same onError(code, message) failure
 * path, while each success callback carries that format's ad type.
 */
package com.tapsdk.tapad;

import java.util.List;

/**
 * Loads ads for the media. Each load answers on the main thread: with the ad, or with onError
 * and the error's code and message. A reward load that gave its ad answers again: with
 * onRewardVideoCached, or with onError when its video cannot be stored.
 */
public interface TapAdNative {

    void loadSplashAd(AdRequest request, SplashAdListener listener);

    void loadInterstitialAd(AdRequest request, InterstitialAdListener listener);

    void loadRewardVideoAd(AdRequest request, RewardVideoAdListener listener);

    void loadFeedAd(AdRequest request, FeedAdListener listener);

    interface BaseListener {
        void onError(int code, String message);
    }

    interface SplashAdListener extends BaseListener {
        void onSplashAdLoad(TapSplashAd ad);
    }

    interface InterstitialAdListener extends BaseListener {
        void onInterstitialAdLoad(TapInterstitialAd ad);
    }

    interface RewardVideoAdListener extends BaseListener {
        void onRewardVideoAdLoad(TapRewardVideoAd ad);

        /** The ad's video is stored on the device; the ad can be shown now. */
        void onRewardVideoCached(TapRewardVideoAd ad);
    }

    interface FeedAdListener extends BaseListener {
        /**
         * One feed load can deliver several ads at once as a list.
         */
        void onFeedAdLoad(List<TapFeedAd> ads);
    }
}
