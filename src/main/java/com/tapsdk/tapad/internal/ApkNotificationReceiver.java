/*
 * Turns a download-result broadcast into a notification: it reads the ad, the result flag and the
 * file path from the intent extras and passes them to DownloadNotification.notifyResult, which
 * posts either the install notification or the failure one.
 */
package com.tapsdk.tapad.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tapsdk.tapad.internal.ui.views.DownloadNotification;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

/**
 * 接收应用下载的结果（由 ApkDownloader 发出），在通知栏给出结果：成功时点击通知即可安装。
 */
public class ApkNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AdInfo adInfo = intent.getParcelableExtra("ad");
        // notifyResult builds its notification from the ad's app name and package, so a broadcast
        // without an ad is dropped.
        if (adInfo == null) {
            return;
        }
        // Only a download_result of exactly 1 counts as success; a missing extra defaults to 0 and
        // reads as failure.
        boolean success = intent.getIntExtra("download_result", 0) == 1;
        String filePath = intent.getStringExtra("filePath");
        TapADLogger.d("APKDownload result " + success + " reason = " + intent.getStringExtra("reason"));
        DownloadNotification.notifyResult(context, adInfo, success, filePath != null ? new File(filePath) : null);
    }
}
