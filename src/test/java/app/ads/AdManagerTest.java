/*
 * Tests AdManager's ad cache, preload check, refill throttle and bid request against the shared
 * local ad server. RxAndroid's main-thread scheduler is swapped for a trampoline, so every
 * observable finishes inside blockingFirst on the test thread. Ads are fetched with
 * fetchAdsAndCache and stored under keys built from media id, space id and ad type.
 * loadCachedOrFetch then serves them from the cache or bids again. The tests check the effects
 * through the server's request log and through ContextKeyValueStorage.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.BidAd;
import com.tapsdk.tapad.model.entities.BidRequest;
import com.tapsdk.tapad.model.entities.BidResponse;
import com.tapsdk.tapad.model.entities.DeviceIdInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

import ad.reward.AdType;
import adserver.AdServerStandIn;
import app.crypto.MediaCryptor;
import app.storage.ContextKeyValueStorage;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /**
     * 48 characters; the expired-ad test encrypts with substring(32), the last 16 characters,
     * matching the key under which the manager reads the cache.
     */
    private static final String MEDIA_KEY = "0123456789abcdef0123456789abcdef" + "stand-in-key-16b";
    private final TapAdConfig config = new TapAdConfig.Builder()
        .withMediaId(1000)
        .withMediaKey(MEDIA_KEY)
        .withCustomController(new TapAdCustomController() {
            @Override
            public boolean isCanUsePhoneState() {
                return false;
            }

            @Override
            public String getDevOaid() {
                return "OAID-From-Controller";
            }

            @Override
            public boolean isCanUseLocation() {
                return false;
            }

            @Override
            public boolean alist() {
                return false;
            }
        })
        .build();
    private final AdRequest reward = new AdRequest.Builder().withSpaceId(1038412).build();
    private final AdRequest splash = new AdRequest.Builder().withSpaceId(1038413).build();
    private Application app;
    private AdServerStandIn server;
    private AdManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Set by hand because no SDK initialisation runs in these tests.
        ContextHolder.appContext = app;
        // Without this, observeOn the main thread would post work to a looper that blockingFirst
        // never lets run.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        server = ServerTestSupport.server();
        // Clears the remote configuration so each test starts from the default switches.
        ServerTestSupport.resetConfigManager(null);
        manager = new AdManager(app);
    }

    @After
    public void tearDown() {
        RxAndroidPlugins.reset();
    }

    private List<AdInfo> fetchAndCache(AdRequest request, AdType type) {
        return (List<AdInfo>) manager.fetchAdsAndCache(request, config, type).blockingFirst();
    }

    private List<AdInfo> loadCached(AdRequest request, AdType type) {
        return (List<AdInfo>) manager.loadCachedOrFetch(request, config, type).blockingFirst();
    }

    private int bids() {
        return server.requests("/bid/adn_sdk/api_v2").size();
    }

    @Test
    public void adCacheServesTheSecondLoadFromTheCacheAfterThePreloadCheck() {
        List<AdInfo> fetched = fetchAndCache(reward, AdType.RewardedAd);
        assertEquals(1, fetched.size());
        AdInfo ad = fetched.get(0);
        assertEquals("Reward: Deep Miner", ad.materialInfo.title);
        assertTrue(ad.materialInfo.videoInfoList.get(0).videoUrl.startsWith(server.baseUrl()));
        // The cache holds only track ids, one per ad fetched.
        assertEquals(Collections.singletonList(ad.trackId), manager.getCachedAds(reward, config, AdType.RewardedAd));

        int bidsBefore = bids();
        int preloadsBefore = server.requests("/ad-config/pre_load").size();
        List<AdInfo> cached = loadCached(reward, AdType.RewardedAd);
        assertEquals(ad.trackId, cached.get(0).trackId);
        // A cache hit makes no new bid but still asks pre_load once, to check whether the cached
        // ads may still be shown.
        assertEquals(bidsBefore, bids());
        assertEquals(preloadsBefore + 1, server.requests("/ad-config/pre_load").size());

        manager.removeCachedAd(ad.trackId, reward, config, AdType.RewardedAd);
        assertTrue(manager.getCachedAds(reward, config, AdType.RewardedAd).isEmpty());
    }

    @Test
    public void anExpiredCachedAdWipesTheSlotAndFetchesAgain() throws Exception {
        BidAd expired = BidAd.newBuilder().setTrackId("expired-track")
            .setExpireTime(System.currentTimeMillis() / 1000 - 10).build();
        ContextKeyValueStorage storage = new ContextKeyValueStorage(app);
        // The key joins media id 1000, space id 1038412, "reward" and "material"; the same prefix
        // with "map" holds the list of track ids.
        storage.put("10001038412rewardmaterial", MediaCryptor.encrypt(
            BidResponse.newBuilder().addAds(expired).build().toByteArray(), MEDIA_KEY.substring(32)));
        storage.put("10001038412rewardmap", "[expired-track]");
        int bidsBefore = bids();

        List<AdInfo> ads = loadCached(reward, AdType.RewardedAd);

        // An expired entry wipes the slot, and exactly one new bid refills it.
        assertEquals(bidsBefore + 1, bids());
        assertNotEquals("expired-track", ads.get(0).trackId);
        assertEquals(Collections.singletonList(ads.get(0).trackId), manager.getCachedAds(reward, config, AdType.RewardedAd));
    }

    @Test
    public void onlyAdsWithExpoStatusOneSurviveThePreloadAndIdsAreStoredAsArraysToString() throws Exception {
        List<AdInfo> fetched = fetchAndCache(splash, AdType.SplashAd);
        assertEquals(2, fetched.size());
        String first = fetched.get(0).trackId;
        String second = fetched.get(1).trackId;
        ContextKeyValueStorage storage = new ContextKeyValueStorage(app);
        // The id list is stored in List.toString form: comma and space between ids, inside square
        // brackets.
        assertEquals("[" + first + ", " + second + "]", storage.get("10001038413splashmap"));

        // the server marks an ad whose view was reported as shown
        new OkHttpClient().newCall(new Request.Builder()
            .url(server.baseUrl() + "/monitor/view?track_id=" + first).build()).execute().close();
        List<AdInfo> cached = loadCached(splash, AdType.SplashAd);
        assertEquals(1, cached.size());
        assertEquals(second, cached.get(0).trackId);

        manager.removeCachedAd(first, splash, config, AdType.SplashAd);
        manager.removeCachedAd(second, splash, config, AdType.SplashAd);
        // Removing every id leaves an empty list in storage, not a missing key.
        assertEquals("[]", storage.get("10001038413splashmap"));
    }

    @Test
    public void refillsWithinThreeSecondsOfTheLastAreSkipped() {
        fetchAndCache(reward, AdType.RewardedAd);
        int bidsBefore = bids();
        // A refill right after the fetch returns false and sends no bid, since under 3 s have
        // passed.
        assertFalse((Boolean) manager.fetchAdsThrottled(reward, config, AdType.RewardedAd).blockingFirst());
        assertEquals(bidsBefore, bids());

        // lastRequestTime is reachable here; 3001 ms back puts it just past the 3000 ms limit, so
        // the next refill bids.
        manager.lastRequestTime = System.currentTimeMillis() - 3001;
        assertTrue((Boolean) manager.fetchAdsThrottled(reward, config, AdType.RewardedAd).blockingFirst());
        assertEquals(bidsBefore + 1, bids());
    }

    @Test
    public void bidRequestSendsControllerOaidFirstWithLowerCaseMd5AndLeavesEmptyIdsOut() throws Exception {
        // Reads back the body of the most recent bid and parses it as the BidRequest that was
        // sent.
        manager.fetchAds(reward, config).blockingFirst();
        List<AdServerStandIn.Recorded> sent = server.requests("/bid/adn_sdk/api_v2");
        BidRequest request = BidRequest.parseFrom(sent.get(sent.size() - 1).body);
        DeviceIdInfo ids = request.getDevice().getDeviceIds();

        assertEquals("OAID-From-Controller", ids.getOaid());
        assertEquals(md5("OAID-From-Controller"), ids.getOaidMd5());
        // phone state is not allowed and the controller gives no IMEI
        assertEquals("", ids.getImei());
        assertEquals("", ids.getImeiMd5());
        // The Android id may be empty under Robolectric; when it is, its MD5 must be empty too,
        // not the hash of an empty string.
        assertEquals(ids.getAndroidId().isEmpty() ? "" : md5(ids.getAndroidId()), ids.getAndroidIdMd5());
        assertEquals(reward.requestId, request.getRequestId());
        assertEquals(1038412, request.getImpressions(0).getSpaceId());
    }

    private static String md5(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
        // Signum 1 keeps the number positive, and %032x pads leading zeros to 32 lowercase hex
        // digits.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
