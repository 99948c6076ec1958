/*
 * Shared setup for the download tests. start prepares Robolectric so that OkDownload can run,
 * clears the remote configuration and returns the shared local ad server. appAd then bids against
 * that server for the app space and wraps the first ad. waitUntil is the only way these tests wait
 * for work on other threads: it polls a condition and drains the main looper between polls.
 */
package ad.reward;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tapsdk.tapad.ApiClientRegistry;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.BidRequest;
import com.tapsdk.tapad.model.entities.BidResponse;
import com.tapsdk.tapad.model.entities.ImpressionInfo;
import com.tapsdk.tapad.model.entities.TrackBackData;

import com.liulishuo.okdownload.OkDownloadProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.Callable;

import adserver.AdServerStandIn;
import app.ads.ServerTestSupport;

/**
 * For the download tests: the shared ad server stand-in with default remote switches, an ad with an
 * app from it, and a wait that runs the main looper while OkDownload's threads work.
 */
public final class DownloadTestSupport {
    /** The feed space, whose first ad's button downloads an app. */
    static final int APP_SPACE = 1038420;

    /**
     * Must run before appAd, since the bid goes through the client that this setup points at the
     * shared server.
     */
    public static AdServerStandIn start() throws Exception {
        // Robolectric's file systems report no space unless told otherwise.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        // The platform creates the manifest's providers at process start; Robolectric does not.
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        // Passing null resets the remote switches to their defaults, so earlier tests'
        // configuration does not leak in.
        ServerTestSupport.resetConfigManager(null);
        return ServerTestSupport.server();
    }

    public static AdInfo appAd() {
        BidRequest request = BidRequest.newBuilder().setRequestId("download-test")
                .addImpressions(ImpressionInfo.newBuilder().setSpaceId(APP_SPACE)).build();
        // Sends the bid as protobuf through the registered client; only the first returned ad is
        // used.
        BidResponse response = ApiClientRegistry.getInstance().getClient("TapAdSDK")
                .executeProtobuf("/bid/adn_sdk/api_v2", null, null, request);
        return new AdInfo(response.getAds(0), new TrackBackData(response.getRequestId(), response.getBidId(), APP_SPACE));
    }

    /**
     * Polls every 20 ms for at most 20 s; on timeout it throws AssertionError so the test fails
     * instead of hanging.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs main-looper tasks that the worker threads posted, because callbacks delivered
            // there would otherwise never run in a Robolectric test.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private DownloadTestSupport() {
    }
}
