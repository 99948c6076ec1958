/*
 * Loads ads for the caller and wraps each AdInfo in the matching ad object. Every load method
 * hands an AdManager observable to load or loadAll, which run it on the io scheduler, call back on
 * the main thread and route an empty list or a failure to the listener's onError. Splash and
 * reward ads receive a SlotUpkeep, so that showing them later removes them from AdManager's cache
 * and starts a throttled refetch. Feed ads all share this loader's video-view map, video config,
 * floating layer, bid notifier and view-manager factory.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.internal.interstitial.TapInterstitialAdImpl;
import com.tapsdk.tapad.internal.reward.TapRewardVideoAdImpl;
import com.tapsdk.tapad.internal.splash.TapSplashAdImpl;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import ad.feed.BidResultNotifier;
import ad.feed.DownloadFloatingLayer;
import ad.feed.FeedAdImpl;
import ad.reward.AdType;
import ad.reward.ErrorCode;
import ad.track.AdViewManager;
import app.ads.AdManager;
import app.ads.VideoCacher;
import app.config.VideoConfig;
import app.errors.ApiException;
import app.exceptions.SdkException;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Loads each kind of ad through AdManager: splash and reward video from their cached slot,
 * interstitial and feed from the network. Results and errors reach the listener on the main thread.
 */
public class TapAdNativeImpl implements TapAdNative {

    private final AdManager adManager;
    /**
     * Held weakly so the loader does not keep the caller's context alive; feed ads get this same
     * reference, and contextRef.get() returns null once the context has been collected.
     */
    private final WeakReference<Context> contextRef;
    /** Shared by the feed ads of this loader: their video views by container, and the volume. */
    private final Map videoViewMap = new WeakHashMap();
    /**
     * These three are created once per loader and passed to every feed ad it builds, so all those
     * ads see the same objects.
     */
    private final VideoConfig videoConfig = new VideoConfig();
    private final DownloadFloatingLayer floatingLayer = new DownloadFloatingLayer();
    private final BidResultNotifier notifier = new BidResultNotifier();
    /**
     * Lets a feed ad create an AdViewManager for an activity it is given later, apart from the one
     * built from contextRef at load time.
     */
    private final FeedAdImpl.AdViewManagerFactory viewManagerFactory = new FeedAdImpl.AdViewManagerFactory() {
        @Override
        public AdViewManager createAdViewManager(Activity activity) {
            return new AdViewManager(activity);
        }
    };

    public TapAdNativeImpl(Context context) {
        // AdManager keeps only the application context, so contextRef is the only hold on the
        // caller's context.
        adManager = new AdManager(context.getApplicationContext());
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void loadSplashAd(final AdRequest request, final SplashAdListener listener) {
        // The SlotUpkeep carries the same request and AdType.SplashAd as this load, so leave and
        // refill later address the slot this ad came from.
        load(adManager.loadCachedOrFetch(request, TapAdSdk.getConfig(), AdType.SplashAd), listener, new Consumer<AdInfo>() {
            @Override
            public void accept(AdInfo adInfo) {
                listener.onSplashAdLoad(new TapSplashAdImpl(adInfo, new SlotUpkeep(adInfo, request, AdType.SplashAd)));
            }
        });
    }

    @Override
    public void loadInterstitialAd(AdRequest request, final InterstitialAdListener listener) {
        // Interstitials go to fetchAds and get no SlotUpkeep, so showing one never touches a
        // cached slot.
        load(adManager.fetchAds(request, TapAdSdk.getConfig()), listener, new Consumer<AdInfo>() {
            @Override
            public void accept(AdInfo adInfo) {
                listener.onInterstitialAdLoad(new TapInterstitialAdImpl(adInfo));
            }
        });
    }

    @Override
    public void loadRewardVideoAd(final AdRequest request, final RewardVideoAdListener listener) {
        load(adManager.loadCachedOrFetch(request, TapAdSdk.getConfig(), AdType.RewardedAd), listener, new Consumer<AdInfo>() {
            @Override
            public void accept(AdInfo adInfo) {
                // The ad object is built once and passed to both onRewardVideoAdLoad and
                // onRewardVideoCached, so the caller receives the same instance twice.
                final TapRewardVideoAdImpl ad = new TapRewardVideoAdImpl(adInfo, request, new SlotUpkeep(adInfo, request, AdType.RewardedAd));
                listener.onRewardVideoAdLoad(ad);
                // Caching starts only after the load callback, so onRewardVideoAdLoad always comes
                // before onRewardVideoCached or the caching onError.
                new VideoCacher().cacheVideo(adInfo)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object cached) {
                                // An empty cachedVideoUri is reported as COMMON_INIT_ERROR, the
                                // same as a thrown caching error; RewardVideoActivity plays from
                                // this URI, so onRewardVideoCached is only sent when there is one.
                                if (TextUtils.isEmpty(((AdInfo) cached).cachedVideoUri)) {
                                    listener.onError(ErrorCode.COMMON_INIT_ERROR.getCode(), ErrorCode.COMMON_INIT_ERROR.getDescription());
                                } else {
                                    listener.onRewardVideoCached(ad);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                TapADLogger.e("video cache failed: " + throwable);
                                listener.onError(ErrorCode.COMMON_INIT_ERROR.getCode(), ErrorCode.COMMON_INIT_ERROR.getDescription());
                            }
                        });
            }
        });
    }

    @Override
    public void loadFeedAd(AdRequest request, final FeedAdListener listener) {
        loadAll(adManager.fetchAds(request, TapAdSdk.getConfig()), listener, new Consumer<List>() {
            @Override
            public void accept(List adInfos) {
                // Each AdInfo becomes its own FeedAdImpl with a fresh AdViewManager over
                // contextRef.get(); everything else passed in is shared across the list.
                List<TapFeedAd> ads = new ArrayList<>();
                for (Object adInfo : adInfos) {
                    ads.add(new FeedAdImpl((AdInfo) adInfo, contextRef, new AdViewManager(contextRef.get()), videoViewMap,
                            videoConfig, floatingLayer, notifier, viewManagerFactory));
                }
                listener.onFeedAdLoad(ads);
            }
        });
    }

    /**
     * A shown ad leaves its cached slot, and the slot is refilled, at most once in AdManager's
     * throttle window.
     */
    public class SlotUpkeep {
        private final AdInfo adInfo;
        private final AdRequest request;
        private final AdType adType;

        SlotUpkeep(AdInfo adInfo, AdRequest request, AdType adType) {
            this.adInfo = adInfo;
            this.request = request;
            this.adType = adType;
        }

        public void leave() {
            // Removal is by the ad's trackId together with the request and type, so only this ad's
            // entry leaves the cache.
            adManager.removeCachedAd(adInfo.trackId, request, TapAdSdk.getConfig(), adType);
        }

        public void refill() {
            // Fire-and-forget refetch on the io scheduler: the result is ignored and a failure is
            // only logged, so a refill error never reaches the ad's listener.
            adManager.fetchAdsThrottled(request, TapAdSdk.getConfig(), adType)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object refilled) {
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            TapADLogger.w("slot refill failed: " + throwable);
                        }
                    });
        }
    }

    /**
     * The first ad of the list reaches onAd; an empty list or an error reaches onError.
     */
    private void load(Observable ads, final BaseListener listener, final Consumer<AdInfo> onAd) {
        // Emptiness checks and error mapping come from loadAll; this only narrows the list to its
        // first element, so with three ads in the list only index 0 reaches onAd.
        loadAll(ads, listener, new Consumer<List>() {
            @Override
            public void accept(List list) throws Exception {
                // Reached only for a non-empty list, because loadAll checks isEmpty before calling
                // this.
                onAd.accept((AdInfo) list.get(0));
            }
        });
    }

    /**
     * A non-empty list reaches onAds; an empty list or an error reaches onError.
     */
    private void loadAll(Observable ads, final BaseListener listener, final Consumer<List> onAds) {
        // The fetch runs on the io scheduler and both callbacks on the main thread, so listener
        // methods may touch views; the subscription is not kept, so nothing here cancels it.
        ads.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object list) throws Exception {
                        // The listener is called once per emitted list, so a source that emits
                        // twice produces two callbacks.
                        if (((List) list).isEmpty()) {
                            listener.onError(ErrorCode.COMMON_NO_AD_ERROR.getCode(), ErrorCode.COMMON_NO_AD_ERROR.getDescription());
                        } else {
                            // If onAds throws, RxJava's lambda observer passes the throwable to
                            // the error consumer below, so it also ends as listener.onError.
                            onAds.accept((List) list);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        TapADLogger.e("ad load failed: " + throwable);
                        // SdkException keeps its own code and ApiException its statusCode;
                        // anything else is reported as COMMON_NO_AD_ERROR, where String.valueOf
                        // turns a null message into the text "null".
                        if (throwable instanceof SdkException) {
                            listener.onError(((SdkException) throwable).code, throwable.getMessage());
                        } else if (throwable instanceof ApiException) {
                            listener.onError(((ApiException) throwable).statusCode, throwable.getMessage());
                        } else {
                            listener.onError(ErrorCode.COMMON_NO_AD_ERROR.getCode(), String.valueOf(throwable.getMessage()));
                        }
                    }
                });
    }
}
