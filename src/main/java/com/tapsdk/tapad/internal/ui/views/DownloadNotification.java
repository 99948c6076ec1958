/*
 * Keeps one notification per advertised app's package up to date for an okdownload task: connected
 * and progress post an ongoing progress notification, a cancelled task removes it and any other
 * non-completed end shows failure. A completed end is left to complete, and the static
 * notifyResult is also used by ApkNotificationReceiver, so both paths build the same install or
 * failure notification under the same id.
 */
package com.tapsdk.tapad.internal.ui.views;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

import app.support.PackageIntents;

/**
 * 应用下载通知：作为下载任务的监听器，在通知栏显示下载进度、完成（点击安装）与失败。
 */
public class DownloadNotification extends DownloadListener1 {
    private static final String CHANNEL_ID = "tapad_download";

    private final Context context;
    private final AdInfo adInfo;

    public DownloadNotification(Context context, AdInfo adInfo) {
        // Only the application context is kept, so this listener holds no activity.
        this.context = context.getApplicationContext();
        this.adInfo = adInfo;
    }

    /**
     * 显示下载中的通知
     */
    public void show() {
        // An offset and length of 0 give an indeterminate bar at 0%.
        notifyProgress(0, 0);
    }

    /**
     * 下载完成且文件校验通过
     */
    public void complete(EndCause cause, DownloadTask task) {
        notifyResult(context, adInfo, cause == EndCause.COMPLETED, task.getFile());
    }

    /**
     * 下载失败
     */
    public void fail(boolean autoCancel) {
        notifyFailed(context, adInfo, autoCancel);
    }

    /**
     * 显示下载结果：成功时点击通知打开系统安装器
     */
    public static void notifyResult(Context context, AdInfo adInfo, boolean success, File apkFile) {
        // Success needs the flag, a non-null file and that file existing on disk; otherwise the
        // auto-cancelled failure notification takes the place of the progress one.
        if (!success || apkFile == null || !apkFile.exists()) {
            notifyFailed(context, adInfo, true);
            return;
        }
        // The request code is the notification id, so each package has its own PendingIntent and
        // FLAG_UPDATE_CURRENT replaces its extras with the newest file URI.
        PendingIntent install = PendingIntent.getActivity(context, notificationId(adInfo),
                PackageIntents.installApkIntent(PackageIntents.getFileUri(context, apkFile)),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notify(context, adInfo, builder(context, adInfo)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentText(context.getString(R.string.tapad_download_complete))
                .setContentIntent(install)
                .setAutoCancel(true));
    }

    private static void notifyFailed(Context context, AdInfo adInfo, boolean autoCancel) {
        notify(context, adInfo, builder(context, adInfo)
                .setContentText(context.getString(R.string.tapad_download_failed))
                .setAutoCancel(autoCancel));
    }

    private void notifyProgress(long currentOffset, long totalLength) {
        // The product stays in long and is divided before the int cast: 512 of 2048 bytes gives
        // 51200 / 2048 = 25. A total of 0 or less gives 0 with an indeterminate bar.
        int percent = totalLength > 0 ? (int) (currentOffset * 100L / totalLength) : 0;
        notify(context, adInfo, builder(context, adInfo)
                .setContentText(context.getString(R.string.tapad_downloading))
                .setProgress(100, percent, totalLength <= 0)
                .setOngoing(true));
    }

    private static Notification.Builder builder(Context context, AdInfo adInfo) {
        Notification.Builder builder;
        // Channels exist from API 26; creating an existing channel id again makes no duplicate, so
        // every builder call may create it.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.tapad_download_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // setOnlyAlertOnce keeps repeated updates under the same id from alerting again on each
        // progress step.
        return builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(adInfo.appInfo.appName)
                .setOnlyAlertOnce(true);
    }

    private static void notify(Context context, AdInfo adInfo, Notification.Builder builder) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A null manager drops the notification without error.
        if (manager != null) {
            manager.notify(notificationId(adInfo), builder.build());
        }
    }

    private static int notificationId(AdInfo adInfo) {
        // String.valueOf avoids a NullPointerException for a null package name; all ads of one
        // package share this id, so their progress, result and failure notifications replace each
        // other.
        return String.valueOf(adInfo.appInfo.packageName).hashCode();
    }

    @Override
    public void taskStart(DownloadTask task, Listener1Assist.Listener1Model model) {
    }

    @Override
    public void retry(DownloadTask task, ResumeFailedCause cause) {
    }

    @Override
    public void connected(DownloadTask task, int blockCount, long currentOffset, long totalLength) {
        notifyProgress(currentOffset, totalLength);
    }

    @Override
    public void progress(DownloadTask task, long currentOffset, long totalLength) {
        notifyProgress(currentOffset, totalLength);
    }

    /**
     * 完成由文件校验之后的 complete 处理；取消时移除通知，其余结束原因显示失败
     */
    @Override
    public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, Listener1Assist.Listener1Model model) {
        // Both paths use the package's id, so posting failure here for a completed task would take
        // the place of the install notification from complete.
        if (cause == EndCause.CANCELED) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId(adInfo));
        } else if (cause != EndCause.COMPLETED) {
            fail(true);
        }
    }
}
