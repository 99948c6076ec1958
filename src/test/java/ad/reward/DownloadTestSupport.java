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

/**
 * The ad server stand-in for the download tests, an ad with an app from it, and a wait that runs
 * the main looper while OkDownload's threads work.
 */
public final class DownloadTestSupport {
    public static final AdServerStandIn SERVER = new AdServerStandIn();
    /** The interstitial space, whose ad advertises an app. */
    static final int APP_SPACE = 1038415;

    public static String start() throws Exception {
        // Robolectric's file systems report no space unless told otherwise.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        // The platform creates the manifest's providers at process start; Robolectric does not.
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        String base = SERVER.start();
        System.setProperty(ApiClientRegistry.SERVER_URL_PROPERTY, base);
        return base;
    }

    public static AdInfo appAd() {
        BidRequest request = BidRequest.newBuilder().setRequestId("download-test")
                .addImpressions(ImpressionInfo.newBuilder().setSpaceId(APP_SPACE)).build();
        BidResponse response = ApiClientRegistry.getInstance().getClient("TapAdSDK")
                .executeProtobuf("/bid/adn_sdk/api_v2", null, null, request);
        return new AdInfo(response.getAds(0), new TrackBackData(response.getRequestId(), response.getBidId(), APP_SPACE));
    }

    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private DownloadTestSupport() {
    }
}
