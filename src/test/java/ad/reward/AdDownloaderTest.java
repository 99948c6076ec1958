package ad.reward;

import static ad.reward.DownloadTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tapsdk.tapad.model.entities.AdInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adserver.AdServerStandIn;
import app.ads.ServerTestSupport;

@RunWith(RobolectricTestRunner.class)
public class AdDownloaderTest {
    private final List<String> events = new ArrayList<>();
    private AdDownloader downloader;
    private AdServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = DownloadTestSupport.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Progress, installed and install-failed callbacks are ignored, so events holds only
        // start, error and complete.
        downloader = new AdDownloader(activity, new AdDownloader.DownloadListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onError() {
                events.add("error");
            }

            @Override
            public void onComplete() {
                events.add("complete");
            }

            @Override
            public void onInstalled() {
            }

            @Override
            public void onInstallFailed() {
            }
        });
    }

    /**
     * Parses the body of the latest report. Call it only after waiting for a report, since an
     * empty log fails the index.
     */
    private JSONObject lastReport() throws Exception {
        List<AdServerStandIn.Recorded> reports = server.requests("/event/report");
        return new JSONObject(reports.get(reports.size() - 1).bodyText());
    }

    private int reportCount() {
        return server.requests("/event/report").size();
    }

    @Test
    public void anExpiredUrlListTakesTheDownloadInfoPathAsTheSameStartedDownloadEvenAfterAStop() throws Exception {
        // The only URL carries an expiry a minute in the past.
        AdInfo ad = DownloadTestSupport.appAd();
        ad.appInfo.apkUrls = new ArrayList<>(Collections.singletonList(
                ApkDownloaderTest.url(ad.appInfo.apkUrls.get(0).url, System.currentTimeMillis() / 1000 - 60)));
        int reports = reportCount();
        int infoRequests = server.requests("/download-info/").size();

        // a stop event from a closed screen leaves later downloads working
        downloader.handleEvent(new CountdownStopEvent());
        downloader.handleEvent(new AdDownloader.StartEvent(ad));
        waitUntil(() -> downloader.getState() == AdDownloader.DownloadState.COMPLETE);

        // The expired URL costs exactly one download-info request, followed by a normal start and
        // complete with no report sent.
        assertEquals(infoRequests + 1, server.requests("/download-info/").size());
        assertEquals("[start, complete]", events.toString());
        assertEquals(reports, reportCount());
    }

    @Test
    public void aFailureReportsItsCodeLandsInErrorAndARestartReportsTheRecovery() throws Exception {
        AdInfo ad = DownloadTestSupport.appAd();
        // Zero free and zero available blocks on "/" make the start fail.
        ShadowStatFs.registerStats("/", 100, 0, 0);
        int reports = reportCount();

        downloader.handleEvent(new AdDownloader.StartEvent(ad));
        // Waits for both the ERROR state and the single new report, since they arrive separately.
        waitUntil(() -> downloader.getState() == AdDownloader.DownloadState.ERROR && reportCount() == reports + 1);
        JSONObject report = lastReport();
        // The failure report carries code 5053, type "error" and the ad's media id as a string.
        assertEquals("5053", report.getString("code"));
        assertEquals("error", report.getString("type"));
        assertEquals("" + ad.mediaId, report.getString("mediaId"));

        // With space restored, a restart completes and sends a second report with code "0".
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        downloader.handleEvent(new AdDownloader.RestartEvent(ad));
        waitUntil(() -> downloader.getState() == AdDownloader.DownloadState.COMPLETE && reportCount() == reports + 2);
        assertEquals("0", lastReport().getString("code"));
        // The failed attempt and the restart each begin with start.
        assertEquals("[start, error, start, complete]", events.toString());
    }

    @Test
    public void aTapWhileStartedCancelsUnlessTheSwitchForbidsAndReportsWithoutTheMediaId() throws Exception {
        // A local socket accepts one connection and never answers, so the download stays STARTED
        // for as long as the test needs.
        try (final ServerSocket silent = new ServerSocket(0)) {
            final List<Socket> accepted = Collections.synchronizedList(new ArrayList<Socket>());
            // Accepting on a separate thread keeps the blocking accept off the test thread.
            new Thread(() -> {
                try {
                    accepted.add(silent.accept());
                } catch (Exception ignored) {
                }
            }).start();
            AdInfo ad = DownloadTestSupport.appAd();
            ad.appInfo.apkUrls = new ArrayList<>(Collections.singletonList(
                    ApkDownloaderTest.url("http://127.0.0.1:" + silent.getLocalPort() + "/slow.apk", 3600)));

            int reports = reportCount();
            downloader.handleEvent(new AdDownloader.StartEvent(ad));
            waitUntil(() -> !accepted.isEmpty());
            // Switch 0 forbids cancelling: after a pause and a main-looper idle, the state must
            // still be STARTED.
            ServerTestSupport.resetConfigManager(new JSONObject().put("download_cancelable_switch", 0));
            downloader.handleEvent(new AdDownloader.CancelEvent());
            // Gives background and main-thread work time to act, so the unchanged state is
            // meaningful.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(AdDownloader.DownloadState.STARTED, downloader.getState());

            // Switch 1 allows the cancel. It lands in ERROR and sends one report with code 5055
            // and no mediaId field.
            ServerTestSupport.resetConfigManager(new JSONObject().put("download_cancelable_switch", 1));
            downloader.handleEvent(new AdDownloader.CancelEvent());
            waitUntil(() -> downloader.getState() == AdDownloader.DownloadState.ERROR && reportCount() == reports + 1);

            JSONObject report = lastReport();
            assertEquals("5055", report.getString("code"));
            assertFalse(report.has("mediaId"));
            // Closes the accepted connection; try-with-resources closes the listening socket.
            accepted.get(0).close();
        }
    }
}
