package ad.reward;

import static ad.reward.DownloadTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAppDownloadListener;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.feed.TapFeedAdView;
import com.tapsdk.tapad.model.entities.AdInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ad.feed.FeedAdImpl;
import adserver.AdServerStandIn;
import app.config.VideoConfig;
import app.support.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class AdDownloadJobTest {
    /**
     * Listener callbacks in arrival order, such as "idle" or "progress 35".
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void aFeedAdsDownloadButtonDownloadsChecksAndInstallsTheApp() throws Exception {
        AdServerStandIn server = DownloadTestSupport.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // SDK code reads the application context from this static field, as DeviceIdProvider does,
        // so it is set before anything runs.
        ContextHolder.appContext = activity.getApplicationContext();
        AdInfo ad = DownloadTestSupport.appAd();
        // Built with the activity as context and without a floating-layer listener.
        FeedAdImpl feedAd = new FeedAdImpl(ad, new WeakReference(activity), null, new HashMap(), new VideoConfig(),
                null, null, null);
        final View[] rendered = new View[1];
        feedAd.setExpressRenderListener(new TapFeedAd.ExpressRenderListener() {
            @Override
            public void onRenderSuccess(View view) {
                rendered[0] = view;
            }

            @Override
            public void onRenderFail(View view, TapFeedAd feedAd, int code, String message) {
                throw new AssertionError(code + " " + message);
            }
        });
        feedAd.render(activity, new FeedOption());
        // after render, which gives the view's button its own listener
        feedAd.setDownloadListener(new TapAppDownloadListener() {
            @Override
            public void onIdle() {
                events.add("idle");
            }

            @Override
            public void onDownloadStart() {
                events.add("start");
            }

            @Override
            public void onUpdateDownloadProgress(int progress) {
                events.add("progress " + progress);
            }

            @Override
            public void onDownloadComplete() {
                events.add("complete");
            }

            @Override
            public void onDownloadError() {
                events.add("error");
            }

            @Override
            public void onInstalled() {
                events.add("installed");
            }
        });

        ((TapFeedAdView) rendered[0]).getBtnInteraction().performClick();
        // Read after the click; the controller reports STARTED before the download finishes.
        AdDownloader downloader = feedAd.getDownloadController();
        assertEquals(AdDownloader.DownloadState.STARTED, downloader.getState());
        // Completion depends on the real download and on main-thread callbacks, so it is polled.
        waitUntil(() -> events.contains("complete"));

        // progress is reported between start and complete; its value comes from OkDownload's
        // callbacks on the main thread, which this host runs only when the test lets it
        assertEquals("[idle, start, progress, complete]", events.toString().replaceAll("progress \\d+(, progress \\d+)*", "progress"));
        assertEquals(AdDownloader.DownloadState.COMPLETE, downloader.getState());
        File apk = ApkDownloader.getApkFile(activity, ad);
        // The saved file must match the declared size and MD5 exactly.
        assertEquals(ad.appInfo.apkSize, apk.length());
        assertEquals(ad.appInfo.apkMd5, FileUtils.getMd5(apk));
        // A download-start monitor request must have been sent.
        assertFalse(server.requests("/monitor/download_start").isEmpty());
        // The first notification posted must carry the download-complete text.
        Notification shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.tapad_download_complete), shadowOf(shown).getContentText());
        // the feed ad installs once its download completes
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
        // The install intent alone does not mark the app installed.
        assertFalse(downloader.isInstalled());

        // Registers the package, then broadcasts PACKAGE_ADDED with a "package:" URI so the
        // controller can notice the install and call onInstalled.
        PackageInfo installed = new PackageInfo();
        installed.packageName = ad.appInfo.packageName;
        shadowOf(activity.getPackageManager()).installPackage(installed);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + ad.appInfo.packageName)));
        waitUntil(() -> events.contains("installed"));
        assertEquals(true, downloader.isInstalled());
    }
}
