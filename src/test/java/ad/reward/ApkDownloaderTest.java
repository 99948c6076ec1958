/*
 * Tests that ApkDownloader walks an ad's list of APK URLs and checks what it fetched, against the
 * local ad server started through DownloadTestSupport. Each test changes one ad from
 * DownloadTestSupport.appAd, then runs the download helper. The helper starts a downloader and
 * blocks until its listener reports a finished file or an error code. The assertions read the
 * listener's outcome, the file on disk and the server's record of the paths it was asked for.
 */
package ad.reward;

import static ad.reward.DownloadTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tapsdk.tapad.model.entities.AdAppInfo;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkUrlInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import adserver.AdServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloaderTest {
    private Application app;
    private AdServerStandIn server;
    private String base;
    /**
     * Holds the outcome of the last download: an Integer error code from onError or the File from
     * onComplete; null while nothing has been reported.
     */
    private Object result;

    @Before
    public void setUp() throws Exception {
        server = DownloadTestSupport.start();
        base = server.baseUrl();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a URL entry from JSON; expire is in seconds, as the tests pass either current epoch
     * seconds or a small relative count.
     */
    static ApkUrlInfo url(String url, long expire) throws Exception {
        return new ApkUrlInfo(new JSONObject().put("url", url).put("expire", expire));
    }

    private Object download(AdInfo ad) throws Exception {
        // Cleared first so that a value left by an earlier download cannot end the wait at once.
        result = null;
        ApkDownloader downloader = new ApkDownloader(app, ad, false);
        downloader.setListener(new ApkDownloader.DownloadListener() {
            @Override
            public void onError(int code, Exception e) {
                result = code;
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onComplete(File file) {
                result = file;
            }
        });
        downloader.startDownload();
        // Polls while idling the main looper, so listener calls posted there get to run; times out
        // after 20 s.
        waitUntil(() -> result != null);
        return result;
    }

    @Test
    public void skipsExpiredUrlsCountsSmallExpiryFromTheStartAndMovesOnFromAFailingUrl() throws Exception {
        AdInfo ad = DownloadTestSupport.appAd();
        // Epoch seconds, so now - 60 is an expiry one minute in the past.
        long now = System.currentTimeMillis() / 1000;
        // The expired URL must be skipped; the expiry of 3600 lies far below now, yet that URL is
        // still tried, so a small expiry is read as relative; its path is missing, so the
        // downloader must fall through to the last, valid APK.
        ad.appInfo.apkUrls = new ArrayList<>(Arrays.asList(
                url(base + "/material/expired.apk", now - 60),
                url(base + "/material/missing.bin", 3600),
                url(base + "/material/skyracer.apk", 3600)));

        Object outcome = download(ad);

        assertTrue(outcome instanceof File);
        assertEquals(ad.appInfo.apkSize, ((File) outcome).length());
        // The prefix with no extension matches no request at all, which proves the expired entry
        // was never fetched.
        assertTrue(server.requests("/material/expired").isEmpty());
        assertFalse(server.requests("/material/missing.bin").isEmpty());
    }

    @Test
    public void aFileWhoseMd5OrSizeDiffersIsDeletedUnlessTheAppIsNotVerified() throws Exception {
        AdInfo ad = DownloadTestSupport.appAd();
        // A digest that does not match the served file: the download reports error code 0 and the
        // bad file is removed.
        ad.appInfo.apkMd5 = "00000000000000000000000000000000";
        assertEquals(0, download(ad));
        assertFalse(ApkDownloader.getApkFile(app, ad).exists());

        ad = DownloadTestSupport.appAd();
        // A size check alone also fails the download, with the same code 0.
        ad.appInfo.apkSize += 10;
        assertEquals(0, download(ad));

        ad = DownloadTestSupport.appAd();
        ad.appInfo.apkMd5 = "11111111111111111111111111111111";
        // With verification turned off, the same mismatching digest still leaves a completed file
        // in place.
        ad.appInfo.apkVerifyType = AdAppInfo.ApkVerifyType.APK_VERIFY_TYPE_NOT_VERIFY;
        assertTrue(((File) download(ad)).exists());
    }
}
