/*
 * Wraps one AdInfo as a feed ad: it exposes the ad's material fields, binds click handlers to host
 * views, drives an AdDownloader state machine for app-download ads and controls the ad's video
 * view. The host registers a container, then may render an express layout or call getAdView. The
 * Activity overload of registration can, once and only when the preload switch is on, rebuild the
 * downloader and the view tracker. Every video method finds its AdVideoView in the shared
 * videoViewMap, keyed by the registered container. Downloader callbacks are forwarded to the
 * host's TapAppDownloadListener, after background install checks whose subscriptions dispose()
 * cancels along with the player and the tracker.
 */
package ad.feed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ad.video.AdVideoView;
import app.helper.AdHelper;
import app.config.RemoteConfig;
import app.support.ActivityUtils;
import app.support.InstallChecker;
import app.support.StringUtils;
import app.support.UrlListUtils;

import ad.action.AdActionHandler;
import app.monitor.MonitorReporter;
import app.config.VideoConfig;
import ad.reward.AdDownloader;
import ad.reward.AdType;
import ad.reward.ApkDownloader;
import ad.track.AdViewManager;

import io.reactivex.ObservableEmitter;

import com.tapsdk.tapad.ComplianceInfo;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAppDownloadListener;
import com.tapsdk.tapad.TapFeedAd;
import ad.reward.ErrorCode;
import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.feed.TapFeedAdView;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Identity rests on adInfo.trackId, which both equals and hashCode use. Two instances built from
 * AdInfo objects with the same trackId are equal and land in the same hash bucket, even if their
 * containers and downloaders differ.
 */
public class FeedAdImpl implements TapFeedAd {

    /**
     * Supplies the AdViewManager that replaces the constructor's tracker. It is called only from
     * the Activity overload of registerViewForInteraction, on the first call while the preload
     * switch is 1.
     */
    public interface AdViewManagerFactory {
        AdViewManager createAdViewManager(Activity activity);
    }

    /**
     * Opens and closes the download floating layer. Button and passive clicks call show when
     * floatingLayerStyle is 1. closeDownloadFloatingDialog calls close.
     */
    public interface FloatingLayerListener {
        void showFloatingLayer(TapFeedAd feedAd);
        void closeFloatingLayer(TapFeedAd feedAd);
    }

    /**
     * Receives bidding outcomes. sendWinNotification passes isWin true and sendLossNotification
     * passes false, both with AdType.NativeFeedAd, this ad's AdInfo and the caller's map
     * unchanged.
     */
    public interface AdNotifier {
        void notify(AdType adType, boolean isWin, AdInfo adInfo, Map bidResultInfo);
    }

    /**
     * Shared map from a registered container to its AdVideoView, passed in by the constructor.
     * registerViewForInteraction adds rendered express views and getAdView adds views it creates.
     * Every video control method looks up adContainer here and does nothing when there is no
     * entry.
     */
    private final Map videoViewMap;

    private final FloatingLayerListener floatingListener;
    private final AdNotifier notifier;
    /**
     * Used only by the Activity overload of registration to build a fresh tracker.
     */
    private final AdViewManagerFactory viewFactory;

    /**
     * Exposure tracker for the container. It may be null; then registration starts no tracking and
     * dispose neither releases the video player nor untracks.
     */
    private AdViewManager adViewManager;

    private final View placeholderView;
    /**
     * Returned by getImageInfoList when materialInfo is null, so callers get an empty list instead
     * of null. The same instance is handed out on every such call.
     */
    private final List emptyImageList = new ArrayList<>();

    /**
     * Starts as the constructor's downloader and may be replaced once by the Activity overload of
     * registration. Button clicks, passive clicks and setDownloadListener all read its state, so
     * they use whichever instance is current.
     */
    private AdDownloader downloadController;
    private final AdInfo adInfo;
    /**
     * Weak, so it can be cleared once the screen is gone; getAdView then returns null.
     * Registration through the Activity overload can replace it with the container's context.
     */
    private WeakReference contextRef;
    private TapFeedAd.AdInteractionListener interactionListener;
    /**
     * Host listener for download events. Every downloader callback checks it for null, so events
     * that arrive before it is set are dropped; setDownloadListener replays the current state to
     * make up for this.
     */
    private TapAppDownloadListener downloadListener;
    /**
     * Last container passed to registerViewForInteraction and the key into videoViewMap. It is
     * null until registration, and each new registration replaces it.
     */
    private ViewGroup adContainer;
    /**
     * Applied to an AdVideoView when getAdView creates one, passed to the express view in render,
     * and pushed to the existing view by setVideoAdListener.
     */
    private TapFeedAd.VideoAdListener videoAdListener;
    private TapFeedAd.ExpressRenderListener expressRenderListener;
    private final VideoConfig videoConfig;

    /**
     * 保证注册事件在同一个Feed广告的情况下只会生效一次
     */
    private AtomicBoolean registerOnce = new AtomicBoolean(false);
    /**
     * Disposable
     */
    CompositeDisposable disposables = new CompositeDisposable();

    // 预加载开关，创建时读取
    private boolean isEnablePreloadFeature = RemoteConfig.getInstance().getValue("tapfeedad_preload_support_switch", Integer.class, 0) == 1;

    /**
     * Before binding, this overload can rebuild the downloader and the tracker, but only when the
     * preload switch read at construction is 1. compareAndSet makes that happen at most once per
     * instance, even when the method is called repeatedly or concurrently. Whether or not the
     * rebuild happens, it then delegates to the container-only overload, so handlers are rebound
     * on every call.
     */
    @Override
    public void registerViewForInteraction(Activity activity, ViewGroup container, List clickViews, List btnViews, List functionViews, List privacyViews, List permissionViews, TapFeedAd.AdInteractionListener tapAdInteractionListener) {

        // The && short-circuits. With the switch off, registerOnce is never flipped, so a later
        // change of the switch would not matter, because the switch is read only once.
        if (isEnablePreloadFeature && registerOnce.compareAndSet(false, true)) {
            // After this, every fallback to contextRef uses the container's context instead of the
            // one given to the constructor: click handlers, getAdView, render(FeedOption) and the
            // install checks.
            contextRef = new WeakReference(container.getContext());
            // A fresh downloader with the same callbacks as the one the constructor builds. From
            // here on, button clicks and setDownloadListener read this instance's state.
            this.downloadController = new AdDownloader((Context) contextRef.get(), new AdDownloader.DownloadListener() {
                @Override
                public void onInstalled() {
                    // Install events are not passed straight through. They need a host listener
                    // and material info, and the install is then confirmed through InstallChecker
                    // before the host hears of it.
                    if (downloadListener != null && FeedAdImpl.this.adInfo != null && FeedAdImpl.this.adInfo.materialInfo != null) {
                        Disposable installCheck = Observable.create(new ObservableOnSubscribe() {
                            @Override
                            public void subscribe(ObservableEmitter emitter) {
                                // The state is read inside subscribe, so it is the state at the
                                // moment of the check. While it is STARTED the result is false and
                                // no onInstalled reaches the host.
                                boolean isInstalled = false;
                                AdDownloader.DownloadState state = downloadController.getState();
                                try {
                                    //探测应用是否安装（下载中途不检查）
                                    isInstalled = !(state == AdDownloader.DownloadState.STARTED) && InstallChecker.isAppInstalled((Context) contextRef.get(), adInfo.appInfo.packageName);
                                    emitter.onNext(isInstalled);
                                    emitter.onComplete();
                                } catch (Exception e) {
                                    // Any exception goes to the error consumer, which does
                                    // nothing, so a failed check just produces no callback.
                                    emitter.onError(e);
                                }
                            }
                        })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer() {
                                    @Override
                                    public void accept(Object o) {
                                        handleInstalled((Boolean) o);
                                    }
                                    private void handleInstalled(Boolean isInstalled) {
                                        // The listener is checked again here because the result
                                        // arrives later on the main thread, after the listener may
                                        // have been set or changed.
                                        if (isInstalled && downloadListener != null) {
                                            downloadListener.onInstalled();
                                        }
                                    }
                                }, new Consumer() {
                                    @Override
                                    public void accept(Object o) {
                                        handleError((Throwable) o);
                                    }
                                    private void handleError(Throwable throwable) {
                                    }
                                });

                        // Added to the composite so that dispose() cancels a check that is still
                        // running.
                        disposables.add(installCheck);
                    }
                }

                @Override
                public void onProgress(int progress) {
                    // Progress is forwarded unchanged; with no listener it is dropped, not
                    // buffered.
                    if (downloadListener != null) {
                        downloadListener.onUpdateDownloadProgress(progress);
                    }
                }

                @Override
                public void onInstallFailed() {
                }

                @Override
                public void onStart() {
                    if (downloadListener != null) {
                        downloadListener.onDownloadStart();
                        // This check does not skip the STARTED state, unlike the one in
                        // onInstalled. So if the package is already present, the host can get
                        // onInstalled right after onDownloadStart.
                        Disposable installCheck = Observable.create(new ObservableOnSubscribe() {
                            @Override
                            public void subscribe(ObservableEmitter emitter) {
                                boolean isInstalled = false;
                                try {
                                    //探测应用是否安装
                                    isInstalled = (adInfo.materialInfo != null) && InstallChecker.isAppInstalled((Context) contextRef.get(), adInfo.appInfo.packageName);
                                    emitter.onNext(isInstalled);
                                    emitter.onComplete();
                                } catch (Exception e) {
                                    emitter.onError(e);
                                }
                            }
                        })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer() {
                                    @Override
                                    public void accept(Object o) {
                                        handleInstalled((Boolean) o);
                                    }
                                    private void handleInstalled(Boolean isInstalled) {
                                        if (isInstalled && downloadListener != null) {
                                            downloadListener.onInstalled();
                                        }
                                    }
                                }, new Consumer() {
                                    @Override
                                    public void accept(Object o) {
                                        handleError((Throwable) o);
                                    }
                                    private void handleError(Throwable throwable) {
                                    }
                                });

                        disposables.add(installCheck);
                    }
                }

                @Override
                public void onError() {
                    if (downloadListener != null) {
                        downloadListener.onDownloadError();
                    }
                }

                @Override
                public void onComplete() {
                    // The downloader gets its install event before the host hears
                    // onDownloadComplete, so install handling has already begun when the host
                    // reacts.
                    downloadController.handleEvent(new AdDownloader.InstallEvent(adInfo));
                    if (downloadListener != null) {
                        downloadListener.onDownloadComplete();
                    }
                }
            });

            // Replaces the tracker passed to the constructor, so the tracking call at the end of
            // registration and dispose() both use this one.
            adViewManager = viewFactory.createAdViewManager(activity);
        }

        registerViewForInteraction(container, clickViews, btnViews, functionViews, privacyViews, permissionViews, tapAdInteractionListener);
    }

    /**
     * Inflates the express layout chosen by adInfo.getExpressFeedAdStyle, binds it to this ad and
     * its listeners, registers its interactive views and hands the view to expressRenderListener.
     * A null Activity instead reports COMMON_PARAM_INTERERROR, if a listener is set, and returns
     * without inflating anything.
     */
    @Override
    public void render(Activity context, FeedOption option) {
        if (context  == null) {
            if (expressRenderListener != null) {
                expressRenderListener.onRenderFail(null, this, ErrorCode.COMMON_PARAM_INTERERROR.getCode(), "context 为空");
            }
            return;
        }

        TapFeedAdView fad = null;
        LayoutInflater inflater = LayoutInflater.from(context);
        List viewList = new ArrayList<View>();
        // Style names map one-to-one onto layouts, and any unknown style falls to feed_default.
        // For example, "feed_image_text_download" inflates that layout and registers its button
        // and progress bar.
        String style = adInfo.getExpressFeedAdStyle();
        // The branches differ in two ways. Image and video styles register the image and video
        // views, and download styles register the interaction button and progress bar. The mini
        // and float styles also hide the volume icon with View.GONE.
        switch (style) {
            case "feed_text_image_score":
                // Inflated with a null parent, so the root's XML layout params are not applied and
                // the view is not attached here; the host adds it to its own hierarchy.
                fad = (TapFeedAdView) inflater.inflate(R.layout.feed_text_image_score, null);
                // bind runs before the getters, so the views it prepares are the ones added to
                // viewList.
                fad.bind(this, option, expressRenderListener, videoAdListener);
                viewList.add(fad.getAdImageView());
                viewList.add(fad.getAdVideoView());
                fad.registerViews(viewList);
                break;
            case "feed_image_text_score":
                fad = (TapFeedAdView) inflater.inflate(R.layout.feed_image_text_score, null);
                fad.bind(this, option, expressRenderListener, videoAdListener);
                viewList.add(fad.getAdImageView());
                viewList.add(fad.getAdVideoView());
                fad.registerViews(viewList);
                break;
            // Download layouts register the button and progress bar instead of the media views, so
            // their interaction centres on the download control.
            case "feed_text_image_download_1":
                fad = (TapFeedAdView) inflater.inflate(R.layout.feed_text_image_download_1, null);
                fad.bind(this, option, expressRenderListener, videoAdListener);
                viewList.add(fad.getBtnInteraction());
                viewList.add(fad.getProgressBar());
                fad.registerViews(viewList);
                break;
            case "feed_text_image_download_2":
                fad = (TapFeedAdView) inflater.inflate(R.layout.feed_text_image_download_2, null);
                fad.bind(this, option, expressRenderListener, videoAdListener);
                viewList.add(fad.getBtnInteraction());
                viewList.add(fad.getProgressBar());
                fad.registerViews(viewList);
                break;
            // Mini layouts keep the media views but hide the volume icon.
            case "feed_mini_text_image_default":
                fad = (TapFeedAdView) inflater.inflate(R.layout.feed_mini_text_image_default, null);
                fad.bind(this, option, expressRenderListener, videoAdListener);
                viewList.add(fad.getAdImageView());
                viewList.add(fad.getAdVideoView());
                fad.setVolumeImageVisible(View.GONE);
                fad.registerViews(viewList);
                break;
            case "feed_mini_image_text_default":
                fad = (TapFeedAdView) inflater.inflate(R.layout.feed_mini_image_text_default, null);
                fad.bind(this, option, expressRenderListener, videoAdListener);
                viewList.add(fad.getAdImageView());
                viewList.add(fad.getAdVideoView());
                fad.setVolumeImageVisible(View.GONE);
                fad.registerViews(viewList);
                break;
            case "feed_mini_text_image_score":
                fad = (TapFeedAdView) inflater.inflate(R.layout.feed_mini_text_image_score, null);
                fad.bind(this, option, expressRenderListener, videoAdListener);
                viewList.add(fad.getAdImageView());
                viewList.add(fad.getAdVideoView());
                fad.setVolumeImageVisible(View.GONE);
                fad.registerViews(viewList);
                break;
            case "feed_mini_image_text_score":
                fad = (TapFeedAdView) inflater.inflate(R.layout.feed_mini_image_text_score, null);
                fad.bind(this, option, expressRenderListener, videoAdListener);
                viewList.add(fad.getAdImageView());
                viewList.add(fad.getAdVideoView());
                fad.setVolumeImageVisible(View.GONE);
                fad.registerViews(viewList);
                break;
            case "feed_image_text_default":
                fad = (TapFeedAdView) inflater.inflate(R.layout.feed_image_text_default, null);
                fad.bind(this, option, expressRenderListener, videoAdListener);
                viewList.add(fad.getAdImageView());
                viewList.add(fad.getAdVideoView());
                fad.registerViews(viewList);
                break;
            case "feed_image_text_download":
                fad = (TapFeedAdView) inflater.inflate(R.layout.feed_image_text_download, null);
                fad.bind(this, option, expressRenderListener, videoAdListener);
                viewList.add(fad.getBtnInteraction());
                viewList.add(fad.getProgressBar());
                fad.registerViews(viewList);
                break;
            // Float layouts follow the mini pattern: media views registered and volume icon
            // hidden.
            case "feed_text_float_default":
                fad = (TapFeedAdView) inflater.inflate(R.layout.feed_text_float_default, null);
                fad.bind(this, option, expressRenderListener, videoAdListener);
                viewList.add(fad.getAdImageView());
                viewList.add(fad.getAdVideoView());
                fad.setVolumeImageVisible(View.GONE);
                fad.registerViews(viewList);
                break;
            case "feed_text_float_only":
                fad = (TapFeedAdView) inflater.inflate(R.layout.feed_text_float_only, null);
                fad.bind(this, option, expressRenderListener, videoAdListener);
                viewList.add(fad.getAdImageView());
                viewList.add(fad.getAdVideoView());
                fad.setVolumeImageVisible(View.GONE);
                fad.registerViews(viewList);
                break;
            case "feed_text_float_score":
                fad = (TapFeedAdView) inflater.inflate(R.layout.feed_text_float_score, null);
                fad.bind(this, option, expressRenderListener, videoAdListener);
                viewList.add(fad.getAdImageView());
                viewList.add(fad.getAdVideoView());
                fad.setVolumeImageVisible(View.GONE);
                fad.registerViews(viewList);
                break;
            // Fallback for any style not listed above, including new ones, with the media views
            // registered and the volume icon left visible.
            default:
                fad = (TapFeedAdView) inflater.inflate(R.layout.feed_default, null);
                fad.bind(this, option, expressRenderListener, videoAdListener);
                viewList.add(fad.getAdImageView());
                viewList.add(fad.getAdVideoView());
                fad.registerViews(viewList);
                break;
        }
        // The same inflated view goes to the host on every branch; each render call builds a new
        // one.
        expressRenderListener.onRenderSuccess(fad);
    }

    /**
     * Binds five groups of host views, stores the listener, starts exposure tracking and records
     * the container. Each bound view gets a new OnClickListener, which replaces any it had before.
     * A null listener keeps the previously stored interactionListener, but the handlers bound in
     * this call use the listener passed in this call.
     */
    @Override
    public void registerViewForInteraction(ViewGroup container, List clickViews, List btnViews, List functionViews, List privacyViews, List permissionViews, final TapFeedAd.AdInteractionListener listener) {
        if (listener != null) {
            this.interactionListener = listener;
        }

        if (clickViews != null) {
            // The lists are raw, so an element that is not a View throws ClassCastException here,
            // and views listed before it stay bound.
            for (final View view : (List<View>) clickViews) {
                // 注册点击事件
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The Activity comes first from the clicked view's context and then from
                        // contextRef. If neither gives one, no report and no action happen, but
                        // onAdClicked still fires below.
                        if (adInfo != null && adInfo.viewInteractionInfo != null) {
                            Activity targetActivity = ActivityUtils.getActivity(v.getContext());
                            if (targetActivity == null) {
                                targetActivity = ActivityUtils.getActivity((Context) contextRef.get());
                            }
                            if (targetActivity != null) {
                                // 上报监测
                                MonitorReporter.getInstance().reportInteraction(
                                        adInfo.clickMonitorUrls,
                                        adInfo.viewInteractionInfo,
                                        adInfo.getClickMonitorHeaderListWrapper());

                                // Body clicks pass true here, while button and passive clicks pass
                                // false to the same handler.
                                AdActionHandler.handleAction(targetActivity, true, adInfo);

                            }
                        }
                        // The host hears of every body click, whether or not an action ran.
                        if (listener != null) {
                            listener.onAdClicked(view, FeedAdImpl.this);
                        }
                    }
                });
            }
        }
        if (btnViews != null) {
            for (final View btnView : (List<View>) btnViews) {
                btnView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Activity targetActivity = ActivityUtils.getActivity(v.getContext());
                        if (targetActivity == null) {
                            targetActivity = ActivityUtils.getActivity((Context) contextRef.get());
                        }
                        // Unlike body clicks, which report viewInteractionInfo, button clicks
                        // report the processed click URLs with no interaction info.
                        if (targetActivity != null && adInfo != null && adInfo.btnInteractionInfo != null) {

                            // 上报监测
                            MonitorReporter.getInstance().report(
                                    UrlListUtils.processUrls(adInfo.clickMonitorUrls),
                                    null,
                                    adInfo.getClickMonitorHeaderListWrapper());

                            // Type 1 takes the app path: launch if installed, otherwise drive the
                            // downloader. Any other type goes to AdActionHandler.
                            if (adInfo.btnInteractionInfo.interactionType == 1) {
                                AdDownloader.DownloadState currentState = downloadController.getState();

                                // The install check is skipped while a download is STARTED or when
                                // there is no material, so a tap during a download goes to the
                                // downloader branch instead of launching.
                                boolean checkInstalled = currentState != AdDownloader.DownloadState.STARTED && adInfo.materialInfo != null;
                                // The host is told onInstalled whether or not the launch succeeds;
                                // a failed launch is only logged.
                                if (checkInstalled && InstallChecker.isAppInstalled(targetActivity, adInfo.appInfo.packageName)) {
                                    boolean isSuccess = InstallChecker.launchApp(targetActivity, adInfo.appInfo.packageName);
                                    if (downloadListener != null) {
                                        downloadListener.onInstalled();
                                    }
                                    if (!isSuccess) {
                                        // 启动失败时只记录日志
                                        TapADLogger.d("Feed广告 打开异常");
                                    }
                                } else {

                                    // 展示浮层
                                    if (adInfo.btnInteractionInfo.floatingLayerStyle == 1) {
                                        // With floatingLayerStyle 1, the layer is shown and the
                                        // downloader is left alone; the layer's own UI takes over
                                        // from there.
                                        if (floatingListener != null) {
                                            floatingListener.showFloatingLayer(FeedAdImpl.this);
                                        }
                                    } else if (currentState != AdDownloader.DownloadState.DEFAULT && currentState != AdDownloader.DownloadState.ERROR) {

                                        // A second tap while the download is running cancels it
                                        // instead of starting another one.
                                        if (currentState == AdDownloader.DownloadState.STARTED) {
                                            downloadController.handleEvent(new AdDownloader.CancelEvent());
                                        } else {
                                            // An APK already on disk skips downloading again. The
                                            // host is told the download is complete, then the
                                            // downloader installs.
                                            if (ApkDownloader.getApkFile(targetActivity, adInfo).exists()) {

                                                // 安装文件已存在，按下载完成进入安装流程
                                                if (downloadListener != null) {
                                                    downloadListener.onDownloadComplete();
                                                }
                                                downloadController.handleEvent(new AdDownloader.InstallEvent(adInfo));

                                            } else {
                                                downloadController.handleEvent(new AdDownloader.RestartEvent(adInfo));
                                            }
                                        }

                                    } else if (adInfo.materialInfo != null) {
                                        downloadController.handleEvent(new AdDownloader.StartEvent(adInfo));
                                    }

                                }
                            } else {
                                AdActionHandler.handleAction(targetActivity, false, adInfo);
                            }
                        }
                        // Fires on every button click, even when no Activity was found and nothing
                        // else ran.
                        if (listener != null) {
                            listener.onAdCreativeClick(btnView, FeedAdImpl.this);
                        }
                    }
                });
            }
        }
            // Function, privacy and permission views each open one appInfo URL: the description,
            // the privacy policy or the permissions link. None of them reports monitoring or calls
            // the host listener.
            if (functionViews != null) {
                for (final View funView : (List<View>) functionViews) {
                    funView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Activity targetActivity = ActivityUtils.getActivity(v.getContext());
                            if (targetActivity == null) {
                                targetActivity = ActivityUtils.getActivity((Context) contextRef.get());
                            }
                            if (targetActivity != null) {
                                AdActionHandler.openUrl(targetActivity, adInfo.appInfo.appDescUrl);
                            }
                        }
                    });
                }
            }
            if (privacyViews != null) {
                for (final View privacyView : (List<View>) privacyViews) {
                    privacyView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Activity targetActivity = ActivityUtils.getActivity(v.getContext());
                            if (targetActivity == null) {
                                targetActivity = ActivityUtils.getActivity((Context) contextRef.get());
                            }
                            if (targetActivity != null) {
                                AdActionHandler.openUrl(targetActivity, adInfo.appInfo.appPrivacyPolicy);
                            }
                        }
                    });
                }
            }
            if (permissionViews != null) {
                for (final View permissionView : (List<View>) permissionViews) {
                    permissionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Activity targetActivity = ActivityUtils.getActivity(v.getContext());
                            if (targetActivity == null) {
                                targetActivity = ActivityUtils.getActivity((Context) contextRef.get());
                            }
                            if (targetActivity != null) {
                                AdActionHandler.openUrl(targetActivity, adInfo.appInfo.appPermissionsLink);
                            }
                        }
                    });
                }
            }

            // The tracking call runs only when a tracker exists.
            if (adViewManager != null) {
                adViewManager.track(container, this, 30);
            }
            // Set after tracking, and replaced by every registration, so video methods then
            // address the newest container's entry.
            adContainer = container;
            // A rendered express view's own video is the ad's video for its container.
            if (container instanceof TapFeedAdView && ((TapFeedAdView) container).getAdVideoView() != null) {
                videoViewMap.put(container, ((TapFeedAdView) container).getAdVideoView());
            }
    }

    /**
     * Resolves the Activity from contextRef. When none is found, the null branch of the other
     * overload reports the failure.
     */
    @Override
    public void render(FeedOption option) {
        Activity activity = ActivityUtils.getActivity((Context) contextRef.get());
        render(activity, option);

    }

    /**
     * contextRef must not be null, because it is dereferenced here to build the placeholder view
     * and the first downloader.
     */
    public FeedAdImpl(
            AdInfo adInfo,
            WeakReference contextRef,
            AdViewManager adViewManager,
            Map videoViewMap,
            VideoConfig videoConfig,
            FloatingLayerListener floatingListener,
            AdNotifier notifier,
            AdViewManagerFactory viewFactory) {
        this.adInfo = adInfo;
        this.contextRef = contextRef;
        this.videoConfig = videoConfig;
        this.placeholderView = new View((Context) contextRef.get());
        this.adViewManager = adViewManager;
        this.videoViewMap = videoViewMap;
        this.floatingListener = floatingListener;
        this.notifier = notifier;
        this.viewFactory = viewFactory;
        // Translates AdDownloader callbacks into TapAppDownloadListener calls. onInstalled and
        // onStart add a background install check, onComplete first hands an install event to the
        // downloader, and onInstallFailed forwards nothing.
        this.downloadController = new AdDownloader((Context) contextRef.get(), new AdDownloader.DownloadListener() {
            @Override
            public void onInstalled() {
                // The downloader's install event is passed on only with a host listener and
                // material, and only after InstallChecker confirms the package.
                if (downloadListener != null && FeedAdImpl.this.adInfo != null && FeedAdImpl.this.adInfo.materialInfo != null) {
                    // The package check runs on Schedulers.io and its result comes back on the
                    // Android main thread, so host callbacks run on the UI thread.
                    Disposable installCheck = Observable.create(new ObservableOnSubscribe() {
                        @Override
                        public void subscribe(ObservableEmitter emitter) {
                            boolean isInstalled = false;
                            // Read on the io thread at check time. If a download is STARTED,
                            // isInstalled stays false and the host is not notified.
                            AdDownloader.DownloadState state = downloadController.getState();
                            try {
                                //探测应用是否安装（下载中途不检查）
                                isInstalled = !(state == AdDownloader.DownloadState.STARTED) && InstallChecker.isAppInstalled((Context) FeedAdImpl.this.contextRef.get(), adInfo.appInfo.packageName);
                                // Emits exactly one value and completes, so each check triggers
                                // the consumer once at most.
                                emitter.onNext(isInstalled);
                                emitter.onComplete();
                            } catch (Exception e) {
                                // Errors reach an empty consumer, so a failed check yields no
                                // callback at all.
                                emitter.onError(e);
                            }
                        }
                    })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer() {
                                @Override
                                public void accept(Object o) {
                                    handleInstalled((Boolean) o);
                                }
                                private void handleInstalled(Boolean isInstalled) {
                                    // A false result produces nothing; the listener is checked
                                    // again because it is read later on the main thread.
                                    if (isInstalled && downloadListener != null) {
                                        downloadListener.onInstalled();
                                    }
                                }
                            }, new Consumer() {
                                @Override
                                public void accept(Object o) {
                                    handleError((Throwable) o);
                                }
                                private void handleError(Throwable throwable) {
                                }
                            });

                    // Kept so dispose() can cancel a pending check. After dispose,
                    // CompositeDisposable disposes anything added to it at once.
                    disposables.add(installCheck);
                }
            }

            @Override
            public void onProgress(int progress) {
                if (downloadListener != null) {
                    downloadListener.onUpdateDownloadProgress(progress);
                }
            }

            @Override
            public void onInstallFailed() {
            }

            @Override
            public void onStart() {
                // The host hears onDownloadStart at once; a possible onInstalled follows later
                // from the background check.
                if (downloadListener != null) {
                    downloadListener.onDownloadStart();
                    // This check ignores the download state, so a package already present reports
                    // onInstalled even as the download starts.
                    Disposable installCheck = Observable.create(new ObservableOnSubscribe() {
                        @Override
                        public void subscribe(ObservableEmitter emitter) {
                            boolean isInstalled = false;
                            try {
                                //探测应用是否安装
                                isInstalled = (adInfo.materialInfo != null) && InstallChecker.isAppInstalled((Context) FeedAdImpl.this.contextRef.get(), adInfo.appInfo.packageName);
                                emitter.onNext(isInstalled);
                                emitter.onComplete();
                            } catch (Exception e) {
                                emitter.onError(e);
                            }
                        }
                    })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer() {
                                @Override
                                public void accept(Object o) {
                                    handleInstalled((Boolean) o);
                                }
                                private void handleInstalled(Boolean isInstalled) {
                                    if (isInstalled && downloadListener != null) {
                                        downloadListener.onInstalled();
                                    }
                                }
                            }, new Consumer() {
                                @Override
                                public void accept(Object o) {
                                    handleError((Throwable) o);
                                }
                                private void handleError(Throwable throwable) {
                                }
                            });

                    disposables.add(installCheck);
                }
            }

            @Override
            public void onError() {
                if (downloadListener != null) {
                    downloadListener.onDownloadError();
                }
            }

            @Override
            public void onComplete() {
                // The install event goes first, then the host hears onDownloadComplete.
                downloadController.handleEvent(new AdDownloader.InstallEvent(adInfo));
                if (downloadListener != null) {
                    downloadListener.onDownloadComplete();
                }
            }
        });
    }

    public AdInfo getAdInfo() {
        return this.adInfo;
    }

    /**
     * Returns the last non-null listener passed at registration, or null before any registration.
     */
    public TapFeedAd.AdInteractionListener getInteractionListener() {
        return interactionListener;
    }

    /**
     * Unlike the show paths, this does not check floatingListener for null, so the instance must
     * be built with a listener before it is called.
     */
    @Override
    public void closeDownloadFloatingDialog() {
        // 关闭浮层
        floatingListener.closeFloatingLayer(this);
    }

    /**
     * Every video method looks up the view by adContainer. They do nothing until the registered
     * container has a view, a rendered express view's own or one that getAdView created. The
     * volume and play methods also do nothing unless setVideoPlaySelfController(true) was called
     * after that.
     */
    @Override
    public void closeVideoVolume() {
        AdVideoView adVideoView = (AdVideoView) videoViewMap.get(adContainer);
        if (adVideoView == null) {
            return;
        }

        if (!adVideoView.getInUserController()) {
            return;
        }

        adVideoView.turnVolumeOff();
    }

    /**
     * Cancels pending install checks first; checks started after this are disposed as soon as they
     * are added. Player release, untracking and tracker destruction run only when a tracker
     * exists.
     */
    @Override
    public void dispose() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
        if (adViewManager != null) {
            // Errors from releasing the player are swallowed so that untrack and destroy still
            // run.
            try {
                AdVideoView adVideoView = (AdVideoView) videoViewMap.get(adContainer);
                if (adVideoView != null) {
                    adVideoView.releasePlayer();
                }
            } catch (Throwable ignored) {
            }
            adViewManager.untrack(adContainer);
            adViewManager.destroy();
        }
    }

    /**
     * Compares by trackId only, so adInfo and its trackId must be non-null on both sides. It
     * agrees with hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof FeedAdImpl)) {
            return false;
        }
        return ((FeedAdImpl) obj).adInfo.trackId.equals(adInfo.trackId);
    }

    public WeakReference getContextRef() {
        return contextRef;
    }

    /**
     * Handles clicks and shows that other code reports on the host's behalf. The switch is read
     * from RemoteConfig on every call, unlike the preload switch, and when it is 0 both callbacks
     * return at once.
     */
    private final AdClickPassiveListener passiveClickListener = new AdClickPassiveListener() {
        @Override
        public void adCreativePassiveClick() {
            // 开关判断
            int supportPassive = RemoteConfig.getInstance().getValue("tapfeedad_passive_native_support_switch", Integer.class, 0);
            if (supportPassive ==  0) {
                return;
            }
            // 获取目标activty，后续处理需要
            Activity targetActivity = ActivityUtils.getActivity((Context)contextRef.get());
            // Only contextRef is used to find the Activity, because no view is involved in a
            // passive click.
            if (targetActivity == null || adInfo == null || adInfo.btnInteractionInfo == null) {
                return;
            }

            // 上报监测
            MonitorReporter.getInstance().report(
                    UrlListUtils.processUrlsWithTrigger(adInfo.clickMonitorUrls, 0),
                    null,
                    adInfo.getClickMonitorHeaderListWrapper());

            // After prepare, the AdInfo returned by resolveAdInfo drives everything below. Its
            // btnInteractionInfo is used without a null check, although the guard above checked
            // the stored adInfo.
            AdHelper.prepare(FeedAdImpl.this);
            AdInfo nAdInfo = AdHelper.resolveAdInfo(getAdInfo(), null);

            // Follows the button handler's decision tree, but uses nAdInfo and calls no host click
            // callback.
            if (nAdInfo.btnInteractionInfo.interactionType == 1) {
                AdDownloader.DownloadState currentState = downloadController.getState();

                // Launches only when no download is running, material exists and the package is
                // installed; the host is told onInstalled even if the launch fails.
                if (currentState != AdDownloader.DownloadState.STARTED &&
                        nAdInfo.materialInfo != null &&
                        InstallChecker.isAppInstalled(targetActivity, nAdInfo.appInfo.packageName)) {
                    boolean isSuccess = InstallChecker.launchApp(targetActivity, nAdInfo.appInfo.packageName);

                    if(downloadListener != null) {
                        downloadListener.onInstalled();
                    }

                    if(!isSuccess) {
                        // 启动失败时只记录日志
                        TapADLogger.d("Feed广告 打开异常");
                    }
                } else {

                    // 展示浮层后直接返回
                    if (nAdInfo.btnInteractionInfo.floatingLayerStyle == 1) {
                        if(floatingListener != null) {
                            floatingListener.showFloatingLayer(FeedAdImpl.this);
                        }
                        // The floating layer ends the handling here; the downloader is left alone.
                        return;
                    }

                    // Same state rules as button clicks: cancel while STARTED, install an existing
                    // APK or restart in other active states, and start from DEFAULT or ERROR.
                    if (currentState != AdDownloader.DownloadState.DEFAULT && currentState != AdDownloader.DownloadState.ERROR) {

                        if (currentState == AdDownloader.DownloadState.STARTED) {
                            downloadController.handleEvent(new AdDownloader.CancelEvent());
                        } else {
                            if (ApkDownloader.getApkFile(targetActivity, nAdInfo).exists()) {

                                // 安装文件已存在，按下载完成进入安装流程
                                if (downloadListener != null) {
                                    downloadListener.onDownloadComplete();
                                }
                                downloadController.handleEvent(new AdDownloader.InstallEvent(nAdInfo));

                            } else {
                                downloadController.handleEvent(new AdDownloader.RestartEvent(nAdInfo));
                            }
                        }

                    } else if(nAdInfo.materialInfo != null) {
                        downloadController.handleEvent(new AdDownloader.StartEvent(nAdInfo));
                    }

                }
            } else {
                // Types other than 1 take the generic action with the flag false, as button clicks
                // do.
                AdActionHandler.handleAction(targetActivity, false, nAdInfo);
            }
        }

        // Reports the view monitor URLs when the passive switch is on. There is no null check on
        // adInfo here, unlike the click path.
        @Override
        public void adPassiveShow() {
            // 开关判断
            int supportPassive = RemoteConfig.getInstance().getValue("tapfeedad_passive_native_support_switch", Integer.class, 0);
            if (supportPassive ==  0) {
                return;
            }

            MonitorReporter.getInstance().report(adInfo.viewMonitorUrls, null, adInfo.getViewMonitorHeaderListWrapper());
        }
    };

    @Override
    public AdClickPassiveListener getAdClickPassiveListener() {
        return passiveClickListener;
    }

    /**
     * Returns null when the context is gone. Before registration it returns a new empty View on
     * every call. After registration it returns one AdVideoView per container: a rendered express
     * view's own, or one created once and stored in videoViewMap; listener and config are applied
     * only at creation, while bindAd runs on every call.
     */
    @Override
    public View getAdView() {
        if (this.contextRef.get() == null){
            return null;
        }
        if (adContainer == null){
            return new View((Context)this.contextRef.get());
        }

        // The lookup is by container, so each registered container gets its own view, created
        // once.
        AdVideoView adVideoView = (AdVideoView) videoViewMap.get(adContainer);
        if (adVideoView == null) {
            Activity activity = ActivityUtils.getActivity((Context) this.contextRef.get());
            adVideoView = new AdVideoView(activity);
            adVideoView.setVideoAdListener(videoAdListener);
            adVideoView.setVideoConfig(videoConfig);
            videoViewMap.put(adContainer, adVideoView);
        }
        adVideoView.bindAd(this);
        return adVideoView;
    }

    /**
     * Returns "" when appInfo is missing or its size string is empty, and the stored string
     * unchanged otherwise.
     */
    @Override
    public String getApkSize() {
        if (adInfo.appInfo == null){
            return "";
        }

        if (StringUtils.isNotEmpty(adInfo.appInfo.appSize)) {
            return adInfo.appInfo.appSize;
        } else {
            return "";
        }
    }

    /**
     * Each call returns a new object whose getters read adInfo when they are called, not when the
     * object is made. Logo and app name are guarded and fall back to "". The app name is the
     * material title, the same value as getTitle. The remaining getters dereference appInfo and
     * need it non-null.
     */
    @Override
    public ComplianceInfo getComplianceInfo() {
        return new ComplianceInfo() {
            @Override
            public String getAdLogIconUrl() {
                if (adInfo.logoInfo == null) {
                    return "";
                } else {
                    if (adInfo.logoInfo.logoImage == null) {
                        return "";
                    } else {
                        return adInfo.logoInfo.logoImage.imageUrl;
                    }
                }
            }

            @Override
            public String getAppName() {
                if (adInfo.materialInfo == null) {
                    return "";
                } else {
                    return adInfo.materialInfo.title;
                }
            }

            @Override
            public String getAppVersion() {
                return adInfo.appInfo.appVersion;
            }

            @Override
            public String getDeveloperName() {
                return adInfo.appInfo.appDeveloper;
            }

            @Override
            public String getFunctionDescUrl() {
                return adInfo.appInfo.appDescUrl;
            }

            @Override
            public String getPermissionUrl() {
                return adInfo.appInfo.appPermissionsLink;
            }

            @Override
            public String getPrivacyUrl() {
                return adInfo.appInfo.appPrivacyPolicy;
            }
        };
    }

    /**
     * Returns "" without material, otherwise the stored description, which may itself be null.
     */
    @Override
    public String getDescription() {
        if (adInfo.materialInfo == null) {
            return "";
        } else {
            return adInfo.materialInfo.description;
        }
    }

    /**
     * appInfo must be non-null; only a missing icon image gives "".
     */
    @Override
    public String getIconUrl() {
        if (adInfo.appInfo.appIconImage == null) {
            return "";
        } else {
            return adInfo.appInfo.appIconImage.imageUrl;
        }
    }

    /**
     * Returns the shared empty list without material, otherwise the material's own list object.
     */
    @Override
    public List getImageInfoList() {
        if (adInfo.materialInfo == null) {
            return emptyImageList;
        } else {
            return adInfo.materialInfo.imageInfoList;
        }
    }

    /**
     * Unlike title and description, this does not guard materialInfo, so it must be non-null.
     */
    @Override
    public int getImageMode() {
        return adInfo.materialInfo.materialType;
    }

    /**
     * Returns 0 when the ad or its button info is missing; 1 selects the download path in the
     * click handlers.
     */
    @Override
    public int getInteractionType() {
        if (adInfo == null || adInfo.btnInteractionInfo == null) {
            return 0;
        } else {
            return adInfo.btnInteractionInfo.interactionType;
        }
    }

    @Override
    public Map getMediaExtraInfo() {
        return adInfo.mediaExtraInfoMap;
    }

    @Override
    public float getScore() {
        return adInfo.appInfo.tapScore;
    }

    @Override
    public String getTitle() {
        if (adInfo.materialInfo == null) {
            return "";
        } else {
            return adInfo.materialInfo.title;
        }
    }

    public AdDownloader getDownloadController() {
        return this.downloadController;
    }

    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    /**
     * Hashes the same trackId that equals compares, so equal instances share a hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(adInfo.trackId);
    }

    public View getAdContainer() {
        return adContainer;
    }

    /**
     * Mirrors closeVideoVolume: it needs a view for the container and self control, then turns the
     * volume on.
     */
    @Override
    public void openVideoVolume() {
        AdVideoView adVideoView = (AdVideoView) videoViewMap.get(adContainer);
        if (adVideoView == null) {
            return;
        }

        if (!adVideoView.getInUserController()) {
            return;
        }

        adVideoView.turnVolumeOn();
    }

    /**
     * With no notifier, both win and loss notifications do nothing.
     */
    @Override
    public void sendLossNotification(Map map) {
        if (notifier != null) {
            notifier.notify(AdType.NativeFeedAd, false, adInfo, map);
        }
    }

    @Override
    public void sendWinNotification(Map map) {
        if (notifier != null) {
            notifier.notify(AdType.NativeFeedAd, true, adInfo, map);
        }
    }

    /**
     * A null listener is ignored, so the existing one stays. Otherwise the new listener gets one
     * replay of the current state. Installed takes priority over any download state. For example,
     * a download at 40 percent gives onDownloadStart followed by onUpdateDownloadProgress(40).
     */
    @Override
    public void setDownloadListener(TapAppDownloadListener tapAppDownloadListener) {
        if (tapAppDownloadListener == null) {
            return;
        }

        downloadListener = tapAppDownloadListener;
        AdDownloader.DownloadState state = downloadController.getState();
        if (downloadController.isInstalled()) {
            downloadListener.onInstalled();
        } else if (state.equals(AdDownloader.DownloadState.DEFAULT)) {
            downloadListener.onIdle();
        } else if (state.equals(AdDownloader.DownloadState.ERROR)) {
            downloadListener.onDownloadError();
        } else if (state.equals(AdDownloader.DownloadState.STARTED)) {
            downloadListener.onDownloadStart();
            int progress = downloadController.getProgress();
            downloadListener.onUpdateDownloadProgress(progress);
        } else if (state.equals(AdDownloader.DownloadState.COMPLETE)) {
            // A state that matches none of these branches replays nothing.
            downloadListener.onDownloadComplete();
        }
    }

    @Override
    public void setExpressRenderListener(TapFeedAd.ExpressRenderListener expressRenderListener) {
        this.expressRenderListener = expressRenderListener;
    }

    /**
     * Stored for views that getAdView creates later, and pushed to the current container's view if
     * there already is one.
     */
    @Override
    public void setVideoAdListener(TapFeedAd.VideoAdListener videoAdListener) {
        this.videoAdListener = videoAdListener;

        AdVideoView adVideoView = (AdVideoView) videoViewMap.get(adContainer);
        if (adVideoView == null) {
            return;
        }
        adVideoView.setVideoAdListener(videoAdListener);
    }

    /**
     * This only takes effect once the container has its view; calls made earlier are lost.
     */
    @Override
    public void setVideoPlaySelfController(boolean videoPlaySelfController) {
        AdVideoView adVideoView = (AdVideoView) videoViewMap.get(adContainer);
        if (adVideoView == null) {
            return;
        }
        adVideoView.setInUserController(videoPlaySelfController);
    }

    /**
     * Ignored without a view or without self control, like the other volume and play methods.
     */
    @Override
    public void setVolumeVisible(boolean isVisible) {
        AdVideoView adVideoView = (AdVideoView) videoViewMap.get(adContainer);
        if (adVideoView == null) {
            return;
        }

        if (!adVideoView.getInUserController()) {
            return;
        }

        adVideoView.setVolumeVisible(isVisible);
    }

    /**
     * The forbidden flag is cleared before playback starts, which lifts the block that
     * stopVideoPlay sets.
     */
    @Override
    public void startVideoPlay() {
        AdVideoView adVideoView = (AdVideoView) videoViewMap.get(adContainer);
        if (adVideoView == null) {
            return;
        }

        if (!adVideoView.getInUserController()) {
            return;
        }

        adVideoView.setForbiddenPlay(false);
        adVideoView.startPlayback();
    }

    /**
     * Sets the forbidden flag, which startVideoPlay clears, and then pauses the view.
     */
    @Override
    public void stopVideoPlay() {
        AdVideoView adVideoView = (AdVideoView) videoViewMap.get(adContainer);
        if (adVideoView == null) {
            return;
        }

        if (!adVideoView.getInUserController()) {
            return;
        }

        adVideoView.setForbiddenPlay(true);
        adVideoView.onPause();
    }
}
