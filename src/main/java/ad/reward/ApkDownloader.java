/*
 * Downloads an ad's APK into a shared cache directory with OkDownload and reports progress,
 * completion or an error code to one DownloadListener through a main-thread Handler. startDownload
 * prunes stale cached APKs, picks the first unexpired URL, checks network and storage on an IO
 * thread, then builds a task whose listener is registered in the shared TaskDispatcher. The task
 * listener turns progress into percentages and arms a watchdog timer that cancels a stalled task.
 * When the task ends, it either retries the next URL, verifies the file by size and MD5, or posts
 * an error. A verified file is broadcast to ApkNotificationReceiver and may be cached for install
 * reminders.
 */
package ad.reward;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.ads.UninstalledAdInfoCache;
import app.events.EventBroadcaster;
import app.support.FileUtils;
import app.support.NetworkUtils;
import app.support.UserAgentManager;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;
import com.tapsdk.tapad.internal.ApkNotificationReceiver;
import com.tapsdk.tapad.internal.ui.views.DownloadNotification;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkUrlInfo;
import com.tapsdk.tapad.model.entities.AdAppInfo;
import com.tapsdk.tapad.model.entities.UninstalledAdInfo;
import com.tapsdk.tapad.model.entities.ApkDownloadType;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class ApkDownloader {
    /**
     * Values of Message.what sent to handler; STATUS_ERROR also serves as the listener error code
     * for busy tasks.
     */
    private static final int STATUS_PROGRESS = 0;
    private static final int STATUS_COMPLETED = 1;
    private static final int STATUS_ERROR = -1;
    /**
     * Error codes passed to DownloadListener.onError; startDownload also uses the literal 2 for
     * too little storage, and a busy file or task reports -1.
     */
    private static final int DOWNLOAD_ERROR_NONET = 1;
    private static final int DOWNLOAD_ERROR_PARAM = 3;
    private static final int DOWNLOAD_ERROR_URL_INVALID = 0;
    private static final int DOWNLOAD_ERROR_CANCELED = 4;
    /**
     * When true, a DownloadNotification is added as a second task listener; set by style 1 or
     * directly by the boolean constructor.
     */
    private boolean showProgressView = false;
    /**
     * Static, so every instance shares the directory that getCacheDir resolved first.
     */
    private static String cacheDir;
    /**
     * Position in adInfo.appInfo.apkUrls of the URL in use; it only grows, as getValidApkUrl scans
     * from it and retryNextUrl steps past it.
     */
    private int urlIndex = 0;
    private final AdInfo adInfo;
    private DownloadListener listener;
    private DownloadTask downloadTask;
    private DownloadListener4WithSpeed taskListener;
    private DownloadNotification notificationView;
    private final Context context;
    /**
     * Style given to the first constructor; 1 makes startDownload return silently when an
     * identical task already runs instead of joining it.
     */
    private int mode = 0;
    /**
     * Seconds since the epoch at construction, the base for relative URL expiry times.
     */
    private final long startTime = System.currentTimeMillis() / 1000;
    /**
     * State of the stall watchdog: timeoutCount counts timer ticks without progress, and each
     * progress callback resets it.
     */
    private final AtomicBoolean timerRunning = new AtomicBoolean(false);
    private final AtomicInteger timeoutCount = new AtomicInteger(0);
    private Timer timer;
    /**
     * Posts every result to the main thread; the listener is read when the message is handled, so
     * clearListener also drops results already queued.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int status = msg.what;
            // A missing listener turns the result into a log line only.
            if (listener == null) {
                TapADLogger.d("APKDownload download " + status + " apkDownloadListener is null");
                return;
            }
            switch (status) {
                case STATUS_PROGRESS:
                    int progress = msg.arg1;
                    listener.onProgress(progress);
                    break;

                case STATUS_COMPLETED:
                    String localPath = (String) msg.obj;
                    listener.onComplete(new File(localPath));
                    break;

                case STATUS_ERROR:
                    int code = msg.arg1;
                    Exception e = (Exception) msg.obj;
                    listener.onError(code, e);
                    break;

            }
        }
    };


    /**
     * Style 1 turns on the notification view and, through mode, the silent return in
     * startDownload; other styles only set mode.
     */
    public ApkDownloader(Context context, AdInfo adInfo, int style) {
        this.adInfo = adInfo;
        if (1 == style) {
            showProgressView = true;
        }
        mode = style;
        // Keeps the application context, which outlives any Activity passed in, for broadcasts,
        // network checks and the notification.
        this.context = context.getApplicationContext();
        initCacheDir(context);
        initTaskListener();
    }

    public ApkDownloader(Context context, AdInfo adInfo, boolean showProgressView) {
        this.adInfo = adInfo;
        this.showProgressView = showProgressView;
        this.context = context.getApplicationContext();
        initCacheDir(context);
        initTaskListener();
    }

    /**
     * Resolves the same path a download of this ad writes to, because shouldStartDownload builds
     * the task from cacheDir and buildApkFileName; it needs no instance.
     */
    public static File getApkFile(Context context, AdInfo adInfo) {
        String cacheDir = getCacheDir(context);
        String apkFilePath = cacheDir + File.separator + buildApkFileName(adInfo);
        return new File(apkFilePath);
    }

    /**
     * Names the file package_md5_appName.apk; cleanOldCacheFile matches the package by prefix and
     * reads the MD5 back from between the first two underscores.
     */
    private static String buildApkFileName(AdInfo adInfo) {
        AdAppInfo appInfo = adInfo.appInfo;
        return appInfo.packageName
                + "_" + appInfo.apkMd5
                + "_" + appInfo.appName + ".apk";
    }

    /**
     * Collects non-empty URLs in order, skipping null entries and null or empty url fields; for
     * example [a, null, "", b] gives [a, b].
     */
    public static List<String> extractUrls(List<ApkUrlInfo> list) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ApkUrlInfo info = list.get(i);
            if (info != null && info.url != null && info.url.length() > 0) {
                urls.add(info.url);
            }
        }
        return urls;
    }

    /**
     * Returns the first entry at or after urlIndex whose expiry, in seconds, is later than now,
     * and moves urlIndex to it. It returns null when the list is null or empty, or when every
     * remaining entry is null or expired.
     */
    private ApkUrlInfo getValidApkUrl() {
        ApkUrlInfo apkUrlInfo = null;
        List<ApkUrlInfo> list = adInfo.appInfo.apkUrls;
        if (list == null || list.isEmpty()) {
            return apkUrlInfo;
        }
        for (int i = urlIndex; i < list.size(); i++) {
            if (list.get(i) == null) {
                continue;
            }
            long expire = list.get(i).expire;
            if (expire < 946656000L) {//若<946656000，则代表的是相对时间。
                // Example: expire 600 becomes startTime + 600, so the URL stays usable for ten
                // minutes after this downloader was created.
                expire = expire + startTime;
            }
            if (list.get(i) != null && expire > System.currentTimeMillis() / 1000) {
                // Remembering the index lets retryNextUrl resume the scan just after this entry.
                urlIndex = i;
                apkUrlInfo = list.get(i);
                break;
            }
        }
        return apkUrlInfo;
    }

    /**
     * Creates and shows the notification once per instance; later calls reuse it.
     */
    private void showNotificationView(Context context) {
        if (notificationView == null) {
            notificationView = new DownloadNotification(context, adInfo);
            notificationView.show();
        }
    }

    /**
     * Builds the one OkDownload listener this instance uses; the same object is added, attached,
     * checked and removed through TaskDispatcher, so it must exist before startDownload runs.
     */
    private void initTaskListener() {
        if (taskListener == null) {
            taskListener = new DownloadListener4WithSpeed() {
                @Override
                public void taskStart(DownloadTask task) {
                    TapADLogger.d("APKDownload task taskStart end name= " + task.getFilename());
                }

                @Override
                public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, SpeedCalculator meta) {
                    TapADLogger.d("APKDownload task end name= " + task.getFilename()
                            + " state = " + cause + " realCause = " + (realCause == null ? "" : realCause.getMessage()));
                    // Stops the stall watchdog first, so no cancel fires after the task has
                    // already ended.
                    timerRunning.set(false);
                    timeoutCount.set(0);
                    if (timer != null) {
                        timer.cancel();
                    }
                    Message msg = handler.obtainMessage();
                    // Maps each end cause to a listener error code: busy task or file gives -1, an
                    // error without network gives 1, an error with no further URL gives 3, a
                    // cancel gives 4 (including a watchdog cancel), and any other cause gives 3.
                    if (cause == EndCause.SAME_TASK_BUSY) {
                        msg.what = STATUS_ERROR;
                        msg.arg1 = STATUS_ERROR;
                        msg.obj = realCause;
                    } else if (cause == EndCause.ERROR) {
                        // Network state is read at the moment the task ends, so a drop during
                        // download is reported as code 1 and no other URL is tried.
                        if (!NetworkUtils.isNetworkAvailable(context)) {
                            TapADLogger.d("APKDownload download fail error :  network error");
                            msg.what = STATUS_ERROR;
                            msg.arg1 = DOWNLOAD_ERROR_NONET;
                            msg.obj = new RuntimeException("network is disconnected");
                        } else {
                            // With the network up, an error is blamed on the URL: a later
                            // unexpired URL restarts the download, and this end returns without
                            // notifying or detaching listeners.
                            boolean hasValidUrl = retryNextUrl();
                            if (hasValidUrl) {
                                return;
                            } else {
                                msg.what = STATUS_ERROR;
                                msg.arg1 = DOWNLOAD_ERROR_PARAM;
                                msg.obj = realCause;
                            }
                        }
                    } else if (cause == EndCause.FILE_BUSY) {
                        msg.what = STATUS_ERROR;
                        msg.arg1 = STATUS_ERROR;
                        msg.obj = realCause;
                    } else if (cause == EndCause.COMPLETED) {
                        // Success is not reported yet; onTaskCompleted verifies the file off the
                        // main thread and sends its own message.
                        onTaskCompleted(task, cause, realCause);
                        return;
                    } else if (cause == EndCause.CANCELED) {
                        msg.what = STATUS_ERROR;
                        msg.arg1 = DOWNLOAD_ERROR_CANCELED;
                        msg.obj = realCause;
                    } else {
                        msg.what = STATUS_ERROR;
                        msg.arg1 = DOWNLOAD_ERROR_PARAM;
                        msg.obj = realCause;
                    }
                    handler.sendMessage(msg);
                    // Detaches both listeners only after the result is queued; the watchdog also
                    // stops itself once hasListener turns false.
                    TaskDispatcher.getInstance().removeListener(task, taskListener);
                    TaskDispatcher.getInstance().removeListener(task, notificationView);
                }

                @Override
                public void blockEnd(DownloadTask task, int blockIndex, BlockInfo info, SpeedCalculator meta) {

                }

                @Override
                public void connectEnd(DownloadTask task, int blockIndex,
                              int code, Map headers) {
                }

                @Override
                public void progress(DownloadTask task, long currentOffset, SpeedCalculator meta) {
                    // Without a known total length no percentage can be computed, so the callback
                    // is skipped and the watchdog is neither reset nor started.
                    long fileTotalLength = 0;
                    if (task.getInfo() != null) {
                        fileTotalLength = task.getInfo().getTotalLength();
                        TapADLogger.d("APKDownload PROGRESS fileTotalLength = " + fileTotalLength + " currentOffset = " + currentOffset);
                    }
                    if (fileTotalLength == 0) {
                        return;
                    }
                    timeoutCount.set(0);
                    // Integer percentage; for example 512 of 2048 bytes gives 51200 / 2048 = 25.
                    // Multiplying as long keeps large offsets from overflowing.
                    int progress = (int) (currentOffset * 100L / fileTotalLength);
                    Message msg = handler.obtainMessage();
                    msg.what = STATUS_PROGRESS;
                    msg.arg1 = progress;
                    handler.sendMessage(msg);
                    // Arms the watchdog on the first progress callback; while it runs, later calls
                    // return at once.
                    startTimeoutTimer();
                    TapADLogger.d("APKDownload download progress " + progress + "%  task name = " + task.getFilename() + " listener = " + taskListener.hashCode());
                }

                @Override
                public void progressBlock(DownloadTask task, int blockIndex, long currentBlockOffset, SpeedCalculator meta) {

                }

                @Override
                public void connectStart(DownloadTask task, int blockIndex,
                              Map headers) {
                }

                @Override
                public void infoReady(DownloadTask task, BreakpointInfo info,
                              boolean fromBreakpoint, Listener4SpeedAssistExtend.Listener4SpeedModel model) {
                }
            };
        }
    }

    private void initCacheDir(Context context) {
        cacheDir = getCacheDir(context);
    }

    /**
     * Every second, after a one-second delay, the timer task checks that the task still has this
     * listener. If not, the timer stops; otherwise it increments timeoutCount until the count
     * exceeds 5 and then cancels the task through OkDownload. Because progress resets the count to
     * 0, seven ticks without progress trigger the cancel, which ends the task as CANCELED (code
     * 4).
     */
    private void startTimeoutTimer() {
        if (timerRunning.get()) {
            return;
        }
        timerRunning.set(true);
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                boolean hasListener = TaskDispatcher.getInstance().hasListener(downloadTask, taskListener);
                if (!hasListener) {
                    timer.cancel();
                    timerRunning.set(false);
                    timeoutCount.set(0);
                } else if (timeoutCount.get() > 5) {
                    TapADLogger.d("APKDownload DownloadTask timeout so cancel ----");
                    OkDownload.with().downloadDispatcher().cancel(downloadTask.getId());
                    timerRunning.set(false);
                    timeoutCount.set(0);
                    timer.cancel();
                } else {
                    timeoutCount.set(timeoutCount.get() + 1);
                }
            }
        };
        timer.schedule(timerTask, 1000, 1000);
    }


    /**
     * Moves past the current URL and reruns the whole startDownload path with the next unexpired
     * one; returns false, with urlIndex still advanced, when none is left.
     */
    private boolean retryNextUrl() {
        urlIndex = urlIndex + 1;
        ApkUrlInfo apkUrlInfo = getValidApkUrl();
        if (apkUrlInfo != null && !TextUtils.isEmpty(apkUrlInfo.url)) {
            TapADLogger.d("APKDownload start download from requestNextUrl");
            startDownload();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Emits whether there is room for the APK. Unverified types get true at once, and a negative
     * apkSize gives false. It gives true if the first value of getStorageSizes covers apkSize;
     * otherwise it deletes every cached APK and checks again.
     */
    private Observable buildStorageCheck(Context context) {
        return Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) {
                Boolean isEnough = false;
                long[] spaceSize = NetworkUtils.getStorageSizes();
                if (adInfo.appInfo.apkVerifyType == AdAppInfo.ApkVerifyType.APK_VERIFY_TYPE_NOT_VERIFY) {
                    emitter.onNext(true);
                    emitter.onComplete();
                    return;
                }
                if (adInfo.appInfo.apkSize < 0) {
                    emitter.onNext(isEnough);
                    emitter.onComplete();
                    return;
                }
                if (spaceSize[0] >= adInfo.appInfo.apkSize) {
                    emitter.onNext(true);
                    emitter.onComplete();
                    return;
                }
                // Frees space by removing all cached .apk files, including other ads' files,
                // before the second check.
                ApkDownloader.this.deleteApkFiles(context);
                spaceSize = NetworkUtils.getStorageSizes();
                if (spaceSize[0] >= adInfo.appInfo.apkSize) {
                    isEnough = true;
                }
                emitter.onNext(isEnough);
            }
        });
    }

    /**
     * Header values are passed as lists, so the single User-Agent built for this URL is wrapped in
     * one.
     */
    private Map buildHeaders(String downloadUrl) {
        Map map = new HashMap();
        List<String> values = new ArrayList<>();
        String userAgent = UserAgentManager.getInstance().buildUserAgent(downloadUrl);
        values.add(userAgent);
        map.put("User-Agent", values);
        return map;
    }

    /**
     * Only called for a COMPLETED end, so the broadcast carries download_result 1 and an empty
     * reason. Verification runs on an IO thread, where any exception counts as an invalid file;
     * the result is handled on the main thread.
     */
    private void onTaskCompleted(final DownloadTask task, final EndCause state,
                                 final Exception cause) {
        Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) {
                boolean isFileValid;
                try {
                    isFileValid = isFileValid(task.getFile());
                    emitter.onNext(isFileValid);
                    emitter.onComplete();
                } catch (Throwable throwable) {
                    emitter.onNext(false);
                    emitter.onComplete();
                }

            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                handleResult((Boolean) o);
            }

            public void handleResult(Boolean isFileValid) {
                Message msg = handler.obtainMessage();
                if (isFileValid) {
                    msg.what = STATUS_COMPLETED;
                    // Sends the absolute path, or an empty string when the task has no file.
                    msg.obj = task.getFile() != null ? task.getFile().getAbsolutePath() : "";
                    // Tells ApkNotificationReceiver about the finished file, with the ad, result,
                    // reason and path as extras.
                    Intent intent = new Intent(context, ApkNotificationReceiver.class);
                    intent.putExtra("ad", adInfo);
                    intent.putExtra("download_result", state == EndCause.COMPLETED ? 1 : 0);
                    intent.putExtra("reason", state == EndCause.COMPLETED || cause == null ? "" : cause.getMessage());
                    if (task.getFile() != null) {
                        intent.putExtra("filePath", task.getFile().getAbsolutePath());
                    }
                    context.sendBroadcast(intent);
                    if (state == EndCause.COMPLETED && notificationView != null) {
                        notificationView.complete(state, task);
                    }
                    // Only reminder styles 2 and 3 save the ad with its path to
                    // UninstalledAdInfoCache; an empty path is stored when the task has no file.
                    if (adInfo.renderStyles.installReminderStyle == 3
                            || adInfo.renderStyles.installReminderStyle == 2) {
                        UninstalledAdInfo uninstalledAdInfo = new UninstalledAdInfo(adInfo, (task.getFile() != null) ? task.getFile().getAbsolutePath() : "");
                        UninstalledAdInfoCache.save(uninstalledAdInfo);
                    }
                } else {
                    // A file that fails verification is deleted before the next URL is tried; if
                    // none is left, the notification shows failure and the listener gets code 0.
                    deleteFile(task.getFile());
                    boolean hasValidUrl = retryNextUrl();
                    if (hasValidUrl) {
                        return;
                    } else {
                        if (notificationView != null) {
                            notificationView.fail(true);
                        }
                        msg.what = STATUS_ERROR;
                        msg.arg1 = DOWNLOAD_ERROR_URL_INVALID;
                        msg.obj = new RuntimeException("no valid url");
                    }
                }
                dispatchMessage(task, msg);
            }
        }, new Consumer() {
            @Override
            public void accept(Object o) {
                handleError((Throwable) o);
            }

            public void handleError(Throwable throwable) {
                TapADLogger.e(throwable.toString());
            }
        });
    }

    /**
     * Builds the task for this URL into downloadTask, reporting progress at most once a second,
     * and returns whether to start it: false only when OkDownload finds an identical task still
     * pending or running.
     */
    private boolean shouldStartDownload(ApkUrlInfo apkUrlInfo) {
        DownloadTask.Builder builder = new DownloadTask.Builder(
                apkUrlInfo.url, cacheDir, buildApkFileName(adInfo)).setHeaderMapFields(buildHeaders(apkUrlInfo.url)).setMinIntervalMillisCallbackProcess(1000);
        // Only default-type URLs have callbacks delivered on the UI thread; other types receive
        // them on the download threads.
        boolean isDefaultType = apkUrlInfo.apkDownloadType == ApkDownloadType.ApkDownloadType_default;
        // setPassIfAlreadyCompleted lets a task whose file is already complete end as COMPLETED
        // without downloading again, so it still passes through verification.
        downloadTask = builder.setPassIfAlreadyCompleted(true).setAutoCallbackToUIThread(isDefaultType).build();
        // The tag is the file name, which getTaskInfo returns.
        downloadTask.setTag(buildApkFileName(adInfo));
        if (StatusUtil.isSameTaskPendingOrRunning(downloadTask)) {
            TapADLogger.d("APKDownload init download task find same task");
            DownloadTask sameTask = OkDownload.with().downloadDispatcher().findSameTask(downloadTask);
            if (sameTask != null) {
                TapADLogger.d("APKDownload same task state = " + StatusUtil.getStatus(sameTask));
                // A same task that has since left the pending and running states may be started
                // again.
                return !(StatusUtil.getStatus(sameTask) == StatusUtil.Status.PENDING || StatusUtil.getStatus(sameTask) == StatusUtil.Status.RUNNING);
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Queues the result and detaches this instance's listeners from the task; always returns true.
     */
    private boolean dispatchMessage(DownloadTask task, Message msg) {
        if (msg != null) {
            handler.sendMessage(msg);
            TaskDispatcher.getInstance().removeListener(task, taskListener);
            TaskDispatcher.getInstance().removeListener(task, notificationView);
        }
        return true;
    }

    /**
     * Accepts an unverified type as soon as the file exists. Otherwise the length must be within 9
     * bytes of apkSize, and the MD5 must match case-insensitively, with an empty expected MD5
     * accepting any file. Example: apkSize 1000 accepts lengths 991 to 1009.
     */
    private boolean isFileValid(File file) {
        if (file == null || !file.exists()) {
            TapADLogger.d("APKDownload checkFileValid file is null or not exists");
            return false;
        }
        if (adInfo.appInfo.apkVerifyType == AdAppInfo.ApkVerifyType.APK_VERIFY_TYPE_NOT_VERIFY) {
            return true;
        }
        if (adInfo.appInfo.apkSize < 0) {
            return false;
        }
        if (Math.abs(file.length() - adInfo.appInfo.apkSize) >= 10L) {
            TapADLogger.d("APKDownload checkFileValid file size not match");
            return false;
        }

        // Reads the whole file; onTaskCompleted calls this on an IO thread.
        String md5 = FileUtils.getMd5(file);
        TapADLogger.d("APKDownload checkFileValid downloadFile md5 = " + md5 + " origin md5 = " + adInfo.appInfo.apkMd5);
        return TextUtils.isEmpty(adInfo.appInfo.apkMd5) || adInfo.appInfo.apkMd5.equalsIgnoreCase(md5);
    }

    /**
     * Deletes every .apk in the cache directory regardless of ad; a null listing returns early,
     * and any exception is only logged.
     */
    private void deleteApkFiles(Context applicationContext) {
        String cacheDir = getCacheDir(applicationContext.getApplicationContext());
        try {
            File path = new File(cacheDir);
            if (path.exists() && path.isDirectory()) {
                File[] files = path.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.getName().endsWith(".apk");
                    }
                });
                if (files == null) {
                    return;
                }
                for (File file : files) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            TapADLogger.d("ApkDownload delete file fail reason = " + e.getMessage());
        }
    }

    private void deleteFile(File file) {
        if (file == null) {
            return;
        }
        try {
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Before each start, looks for a cached APK whose name starts with this ad's package; if
     * several match, the last one listed wins. A match whose name carries a different MD5 is
     * deleted and the result of delete is returned. Every other case, including errors, returns
     * true.
     */
    private boolean cleanOldCacheFile() {
        String packageName = adInfo.appInfo.packageName;
        String cacheDir = getCacheDir(context.getApplicationContext());
        try {
            File path = new File(cacheDir);
            if (path.exists() && path.isDirectory()) {
                File[] files = path.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.getName().endsWith(".apk");
                    }
                });
                if (files == null) {
                    return true;
                }
                File findOldApkFile = null;
                for (File file : files) {
                    String fileName = file.getName();

                    if (fileName.startsWith(packageName)) {
                        findOldApkFile = file;
                    }
                }
                if (findOldApkFile != null) {
                    TapADLogger.d("APKDownload find same package apk file");
                    if (adInfo.appInfo.apkVerifyType == AdAppInfo.ApkVerifyType.APK_VERIFY_TYPE_NOT_VERIFY) {
                        TapADLogger.d("APK type is not verify, don't check the cache file of md5");
                        return true;
                    }
                    String fileName = findOldApkFile.getName();
                    // Takes the text between the first and second underscore; with fewer
                    // underscores substring throws, and the catch returns true.
                    int index = fileName.indexOf("_");

                    String md5 = fileName.substring(index + 1, fileName.indexOf("_", index + 1));
                    if (!md5.equals(adInfo.appInfo.apkMd5)) {
                        TapADLogger.d("APKDownload find same package apk file but md5 different so delete");
                        return findOldApkFile.delete();
                    } else {
                        TapADLogger.d("APKDownload find same package apk file and md5 same");
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            TapADLogger.d("APKDownload delete old cache file fail reason = " + e.getMessage());
        }
        return true;
    }

    /**
     * Resolves once, preferring the app's external cache directory and falling back to its
     * external files directory; the result is kept in the static field and reused by every
     * instance.
     */
    private static String getCacheDir(Context context) {
        if (TextUtils.isEmpty(cacheDir)) {
            File externalCacheDir = context.getApplicationContext().getExternalCacheDir();
            File filesDir = null;
            if (externalCacheDir == null) {
                filesDir = context.getApplicationContext().getExternalFilesDir(null);
                if (filesDir != null) {
                    cacheDir = filesDir.getAbsolutePath();
                }
            } else {
                filesDir = context.getApplicationContext().getExternalCacheDir();
                cacheDir = filesDir.getAbsolutePath();
            }
        }
        return cacheDir;
    }

    /**
     * Drops the listener; queued and later results are then only logged by the handler.
     */
    public void clearListener() {
        this.listener = null;
    }

    /**
     * Checks run in order: cache cleanup, a usable URL (error 0), network (error 1), and storage
     * on an IO thread (error 2, reported on the main thread). These early errors go straight to
     * the listener instead of through the handler.
     */
    public void startDownload() {
        boolean isSuccess = cleanOldCacheFile();
        TapADLogger.d("APKDownload handle old cache file " + isSuccess);
        ApkUrlInfo apkUrlInfo = getValidApkUrl();
        if (apkUrlInfo == null || TextUtils.isEmpty(apkUrlInfo.url)) {
            if (listener != null) {
                listener.onError(DOWNLOAD_ERROR_URL_INVALID, new RuntimeException("invalid url"));
            }
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            if (listener != null) {
                listener.onError(DOWNLOAD_ERROR_NONET, new RuntimeException("network error "));
            }
            return;
        }
        buildStorageCheck(context).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                handleResult((Boolean) o);
            }

            public void handleResult(Boolean isEnoughSize) {
                if (!isEnoughSize) {
                    if (listener != null) {
                        listener.onError(2, new RuntimeException("no sufficient storage"));
                    }
                    return;
                }
                // Rebuilds downloadTask for the chosen URL even when an identical task already
                // runs.
                boolean isStart = shouldStartDownload(apkUrlInfo);
                if (downloadTask != null) {
                    String message;
                    // A new start shows the notification if enabled and holds this instance in
                    // ApkDownloaderHolder. It then registers the listener with TaskDispatcher,
                    // tracks the task id and attaches the listener to the task.
                    if (isStart) {
                        if (showProgressView) {
                            showNotificationView(context);
                            TaskDispatcher.getInstance().addListener(downloadTask, notificationView);
                        }
                        ApkDownloaderHolder.getInstance().hold(ApkDownloader.this);
                        TaskDispatcher.getInstance().addListener(downloadTask, taskListener);
                        TaskDispatcher.getInstance().track(downloadTask.getId());
                        TaskDispatcher.getInstance().attachListener(downloadTask, taskListener);
                        message = "APKDownload start download task id = " + downloadTask.getId();
                    } else if (mode != 1) {
                        TaskDispatcher.getInstance().addListener(downloadTask, taskListener);
                        message = "APKDownload same task is running just return";
                    } else {
                        return;
                    }
                    TapADLogger.d(message);
                }
            }
        });

    }

    /**
     * Cancels the task; through the CANCELED end the listener then receives code 4.
     */
    public void pauseDownload() {
        if (downloadTask != null) {
            downloadTask.cancel();
        }
    }

    public void setListener(DownloadListener apkDownloadListener) {
        TapADLogger.d("ApkDownload set listener");
        this.listener = apkDownloadListener;
    }

    /**
     * Returns the file-name tag set in shouldStartDownload; only valid after a task has been
     * built.
     */
    public Object getTaskInfo() {
        return downloadTask.getTag();
    }

    /**
     * Receives a percentage from 0 to 100, the verified file, or an error code with its cause;
     * results sent through the handler arrive on the main thread.
     */
    public interface DownloadListener {
        void onError(int code, Exception e);

        void onProgress(int progress);

        void onComplete(File file);
    }

    /**
     * Process-wide wrapper around one EventBroadcaster, shared by all downloaders so several
     * instances can listen to one task and the watchdog can check registration.
     */
    static class TaskDispatcher {
        private final EventBroadcaster broadcaster;

        private TaskDispatcher() {
            broadcaster = new EventBroadcaster();
        }

        static TaskDispatcher getInstance() {
            return DispatcherHolder.INSTANCE;
        }

        void track(int id) {
            broadcaster.track(id);
        }

        void addListener(DownloadTask task, com.liulishuo.okdownload.DownloadListener listener) {
            broadcaster.addListener(task, listener);
        }

        void removeListener(DownloadTask task, com.liulishuo.okdownload.DownloadListener listener) {
            broadcaster.removeListener(task, listener);
        }

        void attachListener(DownloadTask task, com.liulishuo.okdownload.DownloadListener listener) {
            broadcaster.attachListener(task, listener);
        }

        boolean hasListener(DownloadTask task, com.liulishuo.okdownload.DownloadListener listener) {
            return broadcaster.hasListener(task, listener);
        }

        /**
         * Holder idiom: the instance is created on the first getInstance call, and class
         * initialisation guarantees there is only one.
         */
        private static abstract class DispatcherHolder {
            private static final TaskDispatcher INSTANCE = new TaskDispatcher();
        }
    }
}
