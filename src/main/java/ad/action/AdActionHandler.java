/*
 * Turns a tap on an ad into an Android action. handleAction picks the interaction info for the
 * tapped area. A download ad goes either to InstallChecker to open the installed app or to a new
 * AdDownloader that it starts. Any other ad falls through to openUrl, which fires an ACTION_VIEW
 * intent. No state is kept between calls.
 */
package ad.action;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;

import ad.reward.AdDownloader;
import app.support.InstallChecker;

/**
 * What a tap on an ad does: a download ad opens its app when installed, else starts its download;
 * any other ad opens its url.
 */
public class AdActionHandler {

    /**
     * viewClick: the tap was on the ad's view (its view interaction applies), not on its button.
     */
    public static void handleAction(Activity activity, boolean viewClick, AdInfo adInfo) {
        // A missing interaction for the tapped area means the tap does nothing at all, not even a
        // url open.
        InteractionInfo interaction = viewClick ? adInfo.viewInteractionInfo : adInfo.btnInteractionInfo;
        if (interaction == null) {
            return;
        }
        // Type 1 is the download interaction. A type 1 ad without appInfo has no package to check,
        // so it falls through and opens the interaction's url instead.
        if (interaction.interactionType == 1 && adInfo.appInfo != null) {
            if (InstallChecker.isAppInstalled(activity, adInfo.appInfo.packageName)) {
                InstallChecker.launchApp(activity, adInfo.appInfo.packageName);
            } else {
                startDownload(activity, adInfo);
            }
            return;
        }
        openUrl(activity, interaction.url);
    }

    /**
     * The download's progress and result show in its notification, and the installer follows it.
     */
    private static void startDownload(Activity activity, AdInfo adInfo) {
        // The listener's only work is logging the two failures with the package name. The
        // downloader is not kept by this class.
        new AdDownloader(activity, new AdDownloader.DownloadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onError() {
                TapADLogger.e("download failed: " + adInfo.appInfo.packageName);
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onInstalled() {
            }

            @Override
            public void onInstallFailed() {
                TapADLogger.e("install failed: " + adInfo.appInfo.packageName);
            }
        }).handleEvent(new AdDownloader.StartEvent(adInfo));
    }

    public static void openUrl(Activity activity, String url) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        try {
            // ACTION_VIEW lets the system pick the handler for the url's scheme. When none matches
            // or the url is rejected, the exception is logged and the tap is dropped rather than
            // crashing the caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            TapADLogger.e("open url failed: " + url + " " + e);
        }
    }
}
