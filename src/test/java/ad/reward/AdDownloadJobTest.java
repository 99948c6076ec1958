package ad.reward;

import static ad.reward.DownloadTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.model.entities.AdInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServerStandIn;
import app.support.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class AdDownloadJobTest {
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private AdDownloader downloader;
    private AdServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = DownloadTestSupport.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextHolder.appContext = activity.getApplicationContext();
    }

    @Test
    public void downloadsChecksAndInstallsTheAdvertisedApp() throws Exception {
        final AdInfo ad = DownloadTestSupport.appAd();
        downloader = new AdDownloader(activity, new AdDownloader.DownloadListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onProgress(int progress) {
                events.add("progress " + progress);
            }

            @Override
            public void onError() {
                events.add("error");
            }

            @Override
            public void onComplete() {
                events.add("complete");
                // as the feed ad does: install once the download completes
                downloader.handleEvent(new AdDownloader.InstallEvent(ad));
            }

            @Override
            public void onInstalled() {
                events.add("installed");
            }

            @Override
            public void onInstallFailed() {
                events.add("install failed");
            }
        });
        assertEquals(AdDownloader.DownloadState.DEFAULT, downloader.getState());

        downloader.handleEvent(new AdDownloader.StartEvent(ad));
        assertEquals(AdDownloader.DownloadState.STARTED, downloader.getState());
        waitUntil(() -> events.contains("complete"));

        assertEquals(AdDownloader.DownloadState.COMPLETE, downloader.getState());
        assertEquals(100, downloader.getProgress());
        File apk = ApkDownloader.getApkFile(activity, ad);
        assertEquals(ad.appInfo.apkSize, apk.length());
        assertEquals(ad.appInfo.apkMd5, FileUtils.getMd5(apk));
        assertFalse(server.requests("/monitor/download_start").isEmpty());

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
        assertFalse(downloader.isInstalled());

        PackageInfo installed = new PackageInfo();
        installed.packageName = ad.appInfo.packageName;
        shadowOf(activity.getPackageManager()).installPackage(installed);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + ad.appInfo.packageName)));
        waitUntil(() -> events.contains("installed"));
        assertTrue(downloader.isInstalled());
        assertEquals("start", events.get(0));
    }
}
