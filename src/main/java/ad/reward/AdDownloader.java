/*
 * Drives one ad's APK download and install through events passed to handleEvent, and mirrors
 * progress and results to registered DownloadListeners. A start event creates an ApkDownloader
 * whose callbacks move a small state machine (changeState) and report failures to EventTracker.
 * Error codes 0 and 3 switch to a second attempt that first fetches fresh APK details from the
 * ad's download-info URL. The state, progress and installed fields are shared by these callbacks
 * and read through the getters. Install, restart, cancel and countdown-stop events install the
 * finished file, reset state before starting again, pause the current task, and detach every
 * task's listener.
 */
package ad.reward;

import android.app.Activity;
import android.content.Context;

import com.tapsdk.tapad.constants.Constants;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkInfoDetails;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.ads.MaterialLoader;
import app.ads.RecentStringCache;
import app.ads.UninstalledAdInfoCache;
import app.monitor.MonitorReporter;
import app.support.ActivityUtils;
import app.support.PackageIntents;
import app.support.InstallChecker;
import install.Installer;
import install.InstallerFactory;
import app.config.RemoteConfig;
import tracking.EventTracker;
import report.ParamsSupplier;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 广告下载器
 */
public class AdDownloader {

    /**
     * Fetches ApkInfoDetails for the fallback download; its result is handled on the main thread
     * in downloadWithOtherUrl.
     */
    private final MaterialLoader materialLoader = new MaterialLoader();
    /**
     * Every ApkDownloader created here, kept so releaseAll can detach each one's listener even
     * after task has been replaced by a later start or fallback.
     */
    private final Set<ApkDownloader> activeTasks = new HashSet<>();
    /**
     * Most recently created downloader; cancelDownload pauses only this one, and the callbacks
     * call clearListener on whatever this field holds when they fire.
     */
    private ApkDownloader task;
    /**
     * Volatile so getState sees writes made from download callbacks; only changeState changes it,
     * except restartDownload, which forces DEFAULT.
     */
    private volatile DownloadState state = DownloadState.DEFAULT;
    /**
     * Holds the detail-loading subscriptions so releaseAll can dispose any that are still pending.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * An ArrayList, so a listener added twice is notified twice; every callback loop here walks it
     * in registration order.
     */
    private final List<DownloadListener> listeners = new ArrayList<>();
    /**
     * Last percentage reported by ApkDownloader; a restart does not reset it, so it keeps the
     * previous run's value until new progress arrives.
     */
    private int progress = 0;
    /**
     * Set only after a successful install that InstallChecker confirms; nothing here resets it.
     */
    private boolean installed = false;
    /**
     * Held weakly, so this object does not keep the Context alive; get() returns null once it has
     * been collected, and that null is passed on to ApkDownloader and ActivityUtils.
     */
    WeakReference<Context> contextRef;

    public AdDownloader(Context context, DownloadListener listener) {
        contextRef = new WeakReference<>(context);
        listeners.add(listener);
    }

    // 远程开关等于该值时不允许取消，否则暂停当前下载
    private void cancelDownload() {
        if (RemoteConfig.get("download_cancelable_switch", Integer.class,
                -1) == Constants.CancelableSwitch.OFF) {
            return;
        }
        // Pausing leaves state unchanged and notifies no listener; before the first start task is
        // null, so the event does nothing.
        if (task != null) {
            task.pauseDownload();
        }

    }

    /**
     * Second attempt after the primary download reports error code 0 or 3: a new ApkDownloader is
     * created at once, but it starts only after the download-info URL yields fresh details, loaded
     * on an io thread and handled on the main thread.
     */
    private void downloadWithOtherUrl(final AdInfo info) {
        TapADLogger.d("download With OtherUrl");
        // Assigned before the async load, so while the details load, task already points to this
        // downloader, which has not started yet.
        task = new ApkDownloader(contextRef.get(), info, true);
        Disposable disposable =
                materialLoader.loadMaterial(info.appInfo.getDownloadInfoUrl)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<ApkInfoDetails>() {
                            @Override
                            public void accept(ApkInfoDetails apkInfoDetails) {
                                handleDetails(apkInfoDetails);
                            }

                            public void handleDetails(ApkInfoDetails details) {
                                // Overwrites fields of the shared AdInfo in place, so later events
                                // carrying the same AdInfo object see these URLs, size, checksum
                                // and package name.
                                info.appInfo.apkUrls = details.apkUrlInfoList;
                                info.appInfo.apkSize = details.size;
                                info.appInfo.apkMd5 = details.md5;
                                info.appInfo.packageName = details.identifier;
                                ApkDownloader.DownloadListener apkListener =
                                        new ApkDownloader.DownloadListener() {
                                            @Override
                                            public void onError(final int errorCode, final Exception exception) {
                                                TapADLogger.e("onFail:" + errorCode + " e:" + (exception != null ?
                                                        exception.getCause() : ""));
                                                //追踪下载失败上报
                                                EventTracker.getInstance().track(
                                                        new ParamsSupplier() {

                                                            @Override
                                                            public Map getParams() {
                                                                Map params = new HashMap();
                                                                params.put("code", "" + (errorCode + 5051));
                                                                params.put("msg", exception != null ? exception.getMessage() : "");
                                                                params.put("spaceId", "" + info.spaceId);
                                                                params.put("requestId", info.trackBackData.requestId);
                                                                params.put("type", "error");
                                                                if (errorCode != 4) {
                                                                    params.put("mediaId", "" + info.mediaId);
                                                                }
                                                                return params;
                                                            }
                                                        }, true);
                                                // No further fallback here: any error ends in ERROR,
                                                // and unlike the primary path the trackId is not
                                                // recorded in RecentStringCache.
                                                changeState(state, DownloadState.ERROR);
                                                task.clearListener();
                                            }

                                            @Override
                                            public void onProgress(int progress) {
                                                TapADLogger.d("onProgress:" + progress);
                                                AdDownloader.this.progress = progress;
                                                for (DownloadListener listener : listeners) {
                                                    listener.onProgress(progress);
                                                }
                                            }

                                            @Override
                                            public void onComplete(File file) {
                                                TapADLogger.d("onSuccess:" + file.getName());
                                                // This path does not check RecentStringCache, so a
                                                // success reached through the fallback sends no
                                                // recovery event.
                                                changeState(state, DownloadState.COMPLETE);
                                                task.clearListener();
                                            }
                                        };
                                activeTasks.add(task);
                                task.setListener(apkListener);
                                task.startDownload();//开始下载
                                // If state is still STARTED, as it is when the primary onError
                                // skipped changeState, this call matches no transition and
                                // listeners get no second onStart.
                                changeState(state, DownloadState.STARTED);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                handleError(throwable);
                            }

                            public void handleError(Throwable e) {
                                TapADLogger.e("onFail:" + e.getMessage());
                                // A failed details load also ends as ERROR; the downloader created
                                // above is never started.
                                changeState(state, DownloadState.ERROR);
                                task.clearListener();
                            }
                        });
        disposables.add(disposable);
    }

    // 触发监听
    private void changeState(DownloadState curState, DownloadState state) {
        if (curState == DownloadState.DEFAULT) {
            if (state == DownloadState.STARTED) {
                this.state = state;
                for (DownloadListener listener : listeners) {
                    listener.onStart();
                }
            }
        } else if (curState == DownloadState.STARTED) {
            if (state == DownloadState.COMPLETE) {
                this.state = state;
                for (DownloadListener listener : listeners) {
                    listener.onComplete();
                }
            } else if (state == DownloadState.ERROR) {
                this.state = state;
                for (DownloadListener listener : listeners) {
                    listener.onError();
                }
            }
        } else if (curState == DownloadState.ERROR) {
            if (state == DownloadState.STARTED) {
                this.state = state;
                for (DownloadListener listener : listeners) {
                    listener.onStart();
                }
            }
        }
    }

    /**
     * Only a running download is rejected. From DEFAULT or ERROR the STARTED move fires onStart.
     * From COMPLETE a new task runs, but changeState ignores the move, so state stays COMPLETE.
     */
    private void startDownload(StartEvent event) {
        if (state.equals(DownloadState.STARTED)) {
            TapADLogger.d("Download in progress. Pls not start multiple times");
            return;
        }
        // 开始下载
        MonitorReporter.getInstance().report(event.info.downloadStartMonitorUrls, null,
                event.info.getDownloadStartMonitorHeaderListWrapper());

        // Replaces task without clearing the previous downloader's listener; the old downloader
        // stays in activeTasks until releaseAll.
        task = new ApkDownloader(contextRef.get(), event.info,
                true);
        final AdInfo info = event.info;
        ApkDownloader.DownloadListener apkListener =
                new ApkDownloader.DownloadListener() {
                    @Override
                    public void onError(final int errorCode,
                                        final Exception exception) {
                        TapADLogger.e("onFail:" + errorCode
                                + " e:" + (exception
                                != null ?
                                exception.getCause() :
                                ""));

                        // 错误码为 3 或 0 时改用下载信息地址重新下载
                        if (errorCode == 3 || errorCode == 0) {
                            downloadWithOtherUrl(info);
                        } else {
                            // Other codes are final: listeners get onError, and the trackId is
                            // remembered so a later successful run of the same ad can report a
                            // recovery.
                            changeState(state, DownloadState.ERROR);
                            task.clearListener();
                            RecentStringCache.add(info.trackId);
                            //追踪下载失败上报
                            EventTracker.getInstance()
                                    .track(new ParamsSupplier() {

                                        @Override
                                        public Map getParams() {

                                            Map params = new HashMap();
                                            // The reported code is errorCode + 5051, so errorCode
                                            // 2 becomes "5053"; mediaId is included for every code
                                            // except 4.
                                            params.put("code", "" + (errorCode + 5051));
                                            params.put("msg", exception != null ? exception.getMessage() : "");
                                            params.put("spaceId", "" + info.spaceId);
                                            params.put("requestId", info.trackBackData.requestId);
                                            params.put("type", "error");
                                            if (errorCode != 4) {
                                                params.put("mediaId", "" + info.mediaId);
                                            }
                                            return params;
                                        }
                                    }, true);
                        }
                    }

                    @Override
                    public void onProgress(int progress) {
                        TapADLogger.d("onProgress:" + progress);
                        // Stored before the listeners are notified, so getProgress matches the
                        // value they just received.
                        AdDownloader.this.progress = progress;
                        for (DownloadListener listener : listeners) {
                            listener.onProgress(progress);
                        }
                    }

                    @Override
                    public void onComplete(File file) {
                        changeState(state, DownloadState.COMPLETE);
                        task.clearListener();
                        // onError above adds the trackId. When it is found, this success is
                        // reported with code 0 as a recovery, and the mark is removed so the
                        // recovery is reported once.
                        if (RecentStringCache.contains(info.trackId)) {
                            EventTracker.getInstance()
                                    .track(new ParamsSupplier() {
                                        @Override
                                        public Map getParams() {
                                            Map params = new HashMap();
                                            params.put("code", "0");
                                            params.put("msg", "success after download again");
                                            params.put("spaceId", "" + info.spaceId);
                                            params.put("requestId", info.trackBackData.requestId);
                                            return params;
                                        }
                                    }, true);
                            RecentStringCache.remove(info.trackId);
                        }
                    }
                };
        // The listener is attached before startDownload so that any callback fired during the
        // start reaches it.
        activeTasks.add(task);
        task.setListener(apkListener);
        task.startDownload();//开始下载
        changeState(state, DownloadState.STARTED);
    }

    /**
     * Installs the downloaded APK for this ad. Without a live Activity, an existing file, or an
     * Installer from the factory it returns quietly, and listeners get neither onInstalled nor
     * onInstallFailed.
     */
    private void gotoInstall(AdInfo info) {
        // Runs before the Activity check, so the cache is emptied even when no install is
        // attempted.
        UninstalledAdInfoCache.clear();

        final Activity activity = ActivityUtils.getActivity(contextRef.get());
        TapADLogger.d("gotoInstall internal");
        if (activity == null) {
            return;
        }
        final File apkFile = ApkDownloader.getApkFile(activity, info);
        if (apkFile.exists()) {
            TapADLogger.d("gotoInstall internal:" + apkFile.getAbsolutePath());
            final Installer installer = InstallerFactory.create(activity, apkFile, info);
            if (installer != null) {
                installer.install(new Installer.Callback() {
                    @Override
                    public void onResult(boolean success) {

                        // Success needs both the installer's result and InstallChecker confirming
                        // the package from the APK's file URI; any other outcome sends
                        // onInstallFailed.
                        if (success && InstallChecker.isInstalled(activity,
                                PackageIntents.getFileUri(
                                        activity, apkFile))) {
                            for (DownloadListener listener : listeners) {
                                listener.onInstalled();
                            }
                            // Set after the listeners run, so a listener that calls isInstalled
                            // inside onInstalled still sees false.
                            installed = true;
                        } else {
                            TapADLogger.d("install fail");
                            for (DownloadListener listener : listeners) {
                                listener.onInstallFailed();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Forcing DEFAULT first lets a restart from any state, including STARTED or COMPLETE, pass
     * startDownload's guard and fire onStart.
     */
    private void restartDownload(AdInfo info) {
        state = DownloadState.DEFAULT;
        startDownload(new StartEvent(info));
    }

    /**
     * Clears the listener of every downloader created so far and disposes pending detail loads; it
     * does not pause downloads or change state.
     */
    private void releaseAll() {
        for (ApkDownloader task : activeTasks) {
            task.clearListener();
        }
        activeTasks.clear();
        if (!disposables.isDisposed()) {
            // In RxJava, clear(), unlike dispose(), keeps the container usable, so a later start
            // or fallback can still add subscriptions.
            disposables.clear();
        }
    }

    public void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    /**
     * Dispatches on the event's runtime class; an event of any other type is ignored.
     */
    public void handleEvent(AdEvent adEvent) {
        if (adEvent instanceof StartEvent) {
            startDownload((StartEvent) adEvent);
        } else if (adEvent instanceof CountdownStopEvent) {
            releaseAll();
        } else if (adEvent instanceof InstallEvent) {
            gotoInstall(((InstallEvent) adEvent).info);
        } else if (adEvent instanceof RestartEvent) {
            restartDownload(((RestartEvent) adEvent).info);
        } else if (adEvent instanceof CancelEvent) {
            cancelDownload();
        }
    }

    public int getProgress() {
        return progress;
    }

    public DownloadState getState() {
        return state;
    }

    public boolean isInstalled() {
        return installed;
    }

    /**
     * onStart, onComplete and onError follow the transitions changeState accepts, onProgress
     * relays every ApkDownloader progress report, and the install pair comes only from
     * gotoInstall.
     */
    public interface DownloadListener {
        void onStart();

        void onProgress(int progress);

        void onError();

        void onComplete();

        void onInstalled();

        void onInstallFailed();
    }

    public static class StartEvent extends AdEvent {
        public AdInfo info;


        public StartEvent(AdInfo info) {
            this.info = info;
        }
    }

    public static class InstallEvent extends AdEvent {
        public AdInfo info;

        public InstallEvent(AdInfo info) {
            this.info = info;
        }
    }

    public static class RestartEvent extends AdEvent {

        public AdInfo info;

        public RestartEvent(AdInfo info) {
            this.info = info;
        }
    }

    public static class CancelEvent extends AdEvent {
    }

    /**
     * COMPLETE has no exit in changeState; only restartDownload leaves it, by resetting to
     * DEFAULT.
     */
    public enum DownloadState {
        DEFAULT, STARTED, COMPLETE, ERROR
    }
}
