/*
 * Loads and shows three kinds of ads (splash, interstitial and rewarded video) through one shared
 * static loader. init must run first, because every show method uses that loader. Each show method
 * builds a request with a fixed space id and starts an asynchronous load, so it returns before any
 * ad appears. The ad is shown on the given activity from the load callback. Of the three, only the
 * rewarded video talks back to the script side, sending "vedio_ad_over" through JsbBridge once a
 * reward is verified.
 */
package com.cocos.game.ad;

import android.app.Activity;
import android.widget.Toast;

import com.cocos.lib.JsbBridge;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapInterstitialAd;
import com.tapsdk.tapad.TapRewardVideoAd;
import com.tapsdk.tapad.TapSplashAd;

public class Ad {

    /**
     * Null until init is called, so calling a show method earlier throws a NullPointerException.
     */
    public static TapAdNative tapAdNative;

    public static void init(Activity activity) {
        tapAdNative = TapAdManager.get().createAdNative(activity);
    }

    public static void SplashAd(Activity activity) {

        AdRequest request = new AdRequest.Builder()
                .withSpaceId(1038413)
                .build();
        // A load failure is ignored here, so the caller gets no signal that no splash will appear.
        tapAdNative.loadSplashAd(request, new TapAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {

            }

            @Override
            public void onSplashAdLoad(TapSplashAd ad) {
                // The listener is attached before show so that skip and time-over events are
                // caught.
                ad.setSplashInteractionListener(new TapSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClick() {

                    }

                    @Override
                    public void onAdSkip() {
                        // Skipping and timing out end the same way: the ad is released and its
                        // view removed.
                        if (ad != null) {
                            ad.dispose();
                            ad.destroyView();
                        }
                    }

                    @Override
                    public void onAdTimeOver() {
                        if (ad != null) {
                            ad.dispose();
                            ad.destroyView();
                        }
                    }
                });

                ad.show(activity);
            }
        });
    }

    public static void insertAd(Activity activity) {

        // The request carries only the space id, with no reward name.
        AdRequest request = new AdRequest.Builder().withSpaceId(1038415).build();
        tapAdNative.loadInterstitialAd(request, new TapAdNative.InterstitialAdListener() {
            @Override
            public void onError(int code, String message) {

            }

            @Override
            public void onInterstitialAdLoad(TapInterstitialAd ad) {
                // Shown as soon as it loads, with no interaction listener, so nothing is reported
                // back to the script side.
                ad.show(activity);
            }
        });
    }

    /**
     * extraInfo becomes the reward name on the request.
     */
    public static void createVideoAd(Activity activity, String extraInfo) {
        AdRequest request = new AdRequest.Builder()
                .withSpaceId(1038412)
                .withRewordName(extraInfo)
                .build();

        tapAdNative.loadRewardVideoAd(request, new TapAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // A failed load only shows a retry-later toast; the script side is not told.
                Toast.makeText(activity, "暂时无法使用，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRewardVideoAdLoad(TapRewardVideoAd ad) {

            }

            // The video is shown only once it is cached. onRewardVideoAdLoad does nothing, so a
            // load that is never cached never shows.
            @Override
            public void onRewardVideoCached(TapRewardVideoAd ad) {
                ad.setRewardAdInteractionListener(new TapRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdShow() {

                    }

                    @Override
                    public void onAdClose() {

                    }

                    @Override
                    public void onVideoComplete() {
                    }

                    @Override
                    public void onVideoError() {

                    }

                    // Only a verified reward notifies the script. A failed verification, with its
                    // error code and message, is dropped silently.
                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                        // 此回调发给客户端
                        if (rewardVerify) {
                            JsbBridge.sendToScript("vedio_ad_over");
                        }
                    }

                    @Override
                    public void onSkippedVideo() {
                        // Skipping shows a toast saying the reward can't be claimed, and nothing
                        // is sent to the script.
                        Toast.makeText(activity, "未看完视频，无法领取", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAdClick() {

                    }
                });
                // Called after the listener is set, so reward and skip callbacks are delivered.
                ad.showRewardVideoAd(activity);
            }
        });

    }

}
