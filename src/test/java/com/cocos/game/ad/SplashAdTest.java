/*
 * Tests SDK start-up and the splash ad as AppActivity runs them, against a local ad server started
 * fresh for each test. launch waits until the splash's skip view exists. The tests then read the
 * recorded bid and view requests and step the clock with Host to follow the countdown. They also
 * use AdManager's cache to see a shown splash replaced by a refill.
 */
package com.cocos.game.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.cocos.game.AppActivity;
import com.cocos.game.Host;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.TapSplashAd;
import com.tapsdk.tapad.model.entities.BidRequest;
import com.tapsdk.tapad.model.entities.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ad.reward.AdType;
import adserver.AdServerStandIn;
import app.ads.AdManager;

/** SDK start-up and the splash ad, through the launcher activity as the game starts them. */
@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {

    private AdServerStandIn server;

    @Before
    public void startServer() throws Exception {
        server = new AdServerStandIn();
        System.setProperty("tapad.server.url", server.start());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private AppActivity launch() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Host.waitFor(() -> activity.findViewById(R.id.tapad_splash_skip) != null);
        return activity;
    }

    private List<String> viewedTrackIds() {
        // Takes each view report's track_id from its raw query; replaceAll leaves a query without
        // track_id whole, since the pattern then does not match.
        return server.requests("/monitor/view").stream().map(r -> r.query.replaceAll(".*track_id=([^&]*).*", "$1")).toList();
    }

    @Test
    public void startUpAsksForPermissionsAndBidsWithTheControllerChoices() throws Exception {
        AppActivity activity = launch();

        assertEquals(Arrays.asList("android.permission.READ_PHONE_STATE", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertSame(activity.getApplicationContext(), ContextHolder.appContext);
        // Decodes the first bid body the SDK sent. The test expects the game's media and space
        // ids, an empty IMEI and Android id, and a location of 0,0.
        BidRequest bid = BidRequest.parseFrom(server.requests("/bid/").get(0).body);
        assertEquals(1008635L, bid.getMedia().getMediaId());
        assertEquals(1038413, bid.getImpressions(0).getSpaceId());
        DeviceInfo device = bid.getDevice();
        assertEquals("", device.getDeviceIds().getImei());
        assertEquals("", device.getDeviceIds().getAndroidId());
        assertEquals(0.0, device.getGeo().getLatitude(), 0);
        assertEquals(0.0, device.getGeo().getLongitude(), 0);
    }

    @Test
    public void splashCountsDownReportsItsViewAndEndsOnTimeOverAndOnSkip() throws Exception {
        AppActivity activity = launch();
        assertEquals("5 秒 | 跳过", ((TextView) activity.findViewById(R.id.tapad_splash_skip)).getText().toString());
        // No view is reported at 2 s, but one is by 3 s and it carries duration=2500, so the
        // splash counts as viewed after 2.5 s on screen; the label has dropped from 5 to 2.
        Host.advance(2000);
        assertTrue(viewedTrackIds().isEmpty());
        Host.advance(1000);
        Host.waitFor(() -> viewedTrackIds().size() == 1);
        assertTrue(server.requests("/monitor/view").get(0).query.contains("duration=2500"));
        assertEquals("2 秒 | 跳过", ((TextView) activity.findViewById(R.id.tapad_splash_skip)).getText().toString());
        // 2.1 s more passes the end of the five-second countdown, so the splash view is gone.
        Host.advance(2100);
        assertNull(activity.findViewById(R.id.tapad_splash_skip));

        Ad.SplashAd(activity);
        Host.waitFor(() -> activity.findViewById(R.id.tapad_splash_skip) != null);
        // A skip removes the splash at once. Six seconds later there is still one view report, so
        // this second splash, skipped before 2.5 s, reported none.
        activity.findViewById(R.id.tapad_splash_skip).performClick();
        assertNull(activity.findViewById(R.id.tapad_splash_skip));
        Host.advance(6000);
        assertEquals(1, viewedTrackIds().size());
    }

    @Test
    public void spaceWithoutAdsEndsInOnErrorWithTheServersCode() throws Exception {
        launch();
        int[] code = new int[1];
        // The test expects no ads for this space, so the load ends in onError with the server's
        // NO_AD_CODE; -1 marks a load the test does not expect.
        Ad.tapAdNative.loadSplashAd(new AdRequest.Builder().withSpaceId(1038499).build(), new TapAdNative.SplashAdListener() {
            @Override
            public void onError(int errorCode, String message) {
                code[0] = errorCode;
            }

            @Override
            public void onSplashAdLoad(TapSplashAd ad) {
                code[0] = -1;
            }
        });
        // 0 means no answer yet; if neither callback runs, waitFor fails after its timeout.
        Host.waitFor(() -> code[0] != 0);
        assertEquals(AdServerStandIn.NO_AD_CODE, code[0]);
    }

    @Test
    public void shownSplashLeavesItsSlotThatIsRefilledForTheNextLaunch() throws Exception {
        AppActivity first = launch();
        AdRequest request = new AdRequest.Builder().withSpaceId(1038413).build();
        AdManager adManager = new AdManager(first);
        Host.advance(3000);
        Host.waitFor(() -> viewedTrackIds().size() == 1);
        // The shown ad's track id must no longer be among the cached entries.
        List cached = adManager.getCachedAds(request, TapAdSdk.getConfig(), AdType.SplashAd);
        assertFalse(cached.contains(viewedTrackIds().get(0)));

        // past AdManager's three-second refill throttle, in the clock it reads
        Thread.sleep(3000);
        // 2.1 s of clock ends the first splash. The wait then holds until the cache is non-empty
        // and shares no entry with the snapshot taken before.
        Host.advance(2100);
        List[] refilled = new List[1];
        Host.waitFor(() -> {
            refilled[0] = adManager.getCachedAds(request, TapAdSdk.getConfig(), AdType.SplashAd);
            return !refilled[0].isEmpty() && Collections.disjoint(refilled[0], cached);
        });
        // Two bids in all: one for the launch and a single refill.
        assertEquals(2, server.requests("/bid/").size());

        // The second launch shows a refilled ad without a new bid, and that ad then leaves the
        // cache too.
        launch();
        Host.advance(3000);
        Host.waitFor(() -> viewedTrackIds().size() == 2);
        assertTrue(refilled[0].contains(viewedTrackIds().get(1)));
        assertEquals(2, server.requests("/bid/").size());
        assertFalse(adManager.getCachedAds(request, TapAdSdk.getConfig(), AdType.SplashAd).contains(viewedTrackIds().get(1)));
    }
}
