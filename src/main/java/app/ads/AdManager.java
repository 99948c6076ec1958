/*
 * Builds ad bid requests from app, device and user data, sends them to the ad server, and turns
 * each BidResponse into AdInfo lists, optionally caching them per media id, space id and ad type.
 * prepareInit initializes the user agent on the main thread and then assembles the BidRequest on
 * an IO thread. requestBid chains that with the protobuf HTTP call, and the four public fetch
 * methods consume its response. Each slot's cache is two storage entries: the encrypted serialized
 * response under materialKey and a bracketed list of track ids under adMapKey. fetchAdsAndCache
 * writes lastRequestTime and fetchAdsThrottled reads it, so the two share throttling state.
 */
package app.ads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.ApiClientRegistry;
import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdExpoInfo;
import com.tapsdk.tapad.model.entities.AdExpoResult;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AdModel;
import com.tapsdk.tapad.model.entities.AppInfo;
import com.tapsdk.tapad.model.entities.BidAd;
import com.tapsdk.tapad.model.entities.BidRequest;
import com.tapsdk.tapad.model.entities.BidResponse;
import com.tapsdk.tapad.model.entities.ConnectType;
import com.tapsdk.tapad.model.entities.DeviceIdInfo;
import com.tapsdk.tapad.model.entities.DeviceInfo;
import com.tapsdk.tapad.model.entities.DeviceType;
import com.tapsdk.tapad.model.entities.GeoInfo;
import com.tapsdk.tapad.model.entities.ImpressionInfo;
import com.tapsdk.tapad.model.entities.MediaInfo;
import com.tapsdk.tapad.model.entities.NetworkInfo;
import com.tapsdk.tapad.model.entities.OsType;
import com.tapsdk.tapad.model.entities.SdkInfo;
import com.tapsdk.tapad.model.entities.TrackBackData;
import com.tapsdk.tapad.model.entities.UserInfo;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import ad.reward.AdType;
import app.admode.AdModeResolver;
import app.crypto.MediaCryptor;
import app.helper.AdHelper;
import app.http.HttpApiClient;
import app.storage.ContextKeyValueStorage;
import app.storage.KeyValueStorage;
import app.support.DeviceUtils;
import app.support.NetworkUtils;
import app.support.SignatureHelper;
import app.support.StringUtils;
import app.support.UserAgentManager;
import app.support.UserIdProvider;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class AdManager {

    /**
     * One empty list instance returned whenever there is nothing to show, so every caller on that
     * path receives the same object.
     */
    private final List<AdInfo> emptyAds;
    /**
     * Asks the server which cached track ids may still be shown; used only by filterExposedAds.
     */
    private final AdPreloadRequester preloadRequester;
    /**
     * Epoch millis of the last fetchAdsAndCache response or throttled skip; -1 means nothing was
     * recorded yet, which disables throttling. It is volatile because it is written inside stream
     * callbacks on IO threads and read by callers on other threads.
     */
    public volatile long lastRequestTime = -1;
    /**
     * Holds both per-slot cache entries, keyed by materialKey and adMapKey.
     */
    private final KeyValueStorage storage;
    /**
     * Static, so it is shared by every instance; once set, later bid requests in the process skip
     * the location and installed-package setup.
     */
    private static volatile boolean customConfigApplied = false;

    /**
     * The given Context is used only for storage; request building reads ContextHolder.appContext
     * instead.
     */
    public AdManager(Context context) {
        this.preloadRequester = new AdPreloadRequester();
        this.emptyAds = new ArrayList<>();
        this.storage = new ContextKeyValueStorage(context);
    }

    /**
     * Emits one BidRequest, or an error if either stage throws. The first observeOn makes
     * initUserAgent run on the main thread; the second moves request building onto an IO thread,
     * where it can block on the configuration query without touching the UI.
     */
    private Observable prepareInit(final TapAdConfig tapAdConfig, final AdRequest adRequest) {
        return Observable.just(true)
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap(new Function() {
                @Override
                public Object apply(Object obj) {
                    return initStage((Boolean) obj);
                }

                // The Boolean argument is ignored; true is emitted only after the user agent is
                // initialized. A failure while delivering the error itself is swallowed.
                public ObservableSource initStage(Boolean bool) {
                    return Observable.create(new ObservableOnSubscribe() {
                        @Override
                        public void subscribe(ObservableEmitter emitter) {
                            try {
                                UserAgentManager.getInstance().initUserAgent();
                                emitter.onNext(true);
                                emitter.onComplete();
                            } catch (Throwable th) {
                                try {
                                    emitter.onError(th);
                                } catch (Throwable th2) {
                                }
                            }
                        }
                    });
                }
            })
            .observeOn(Schedulers.io())
            .flatMap(new Function() {
                @Override
                public Object apply(Object obj) {
                    return buildBidRequest((Boolean) obj);
                }

                // Assembles media, user, device and a single impression into a BidRequest for
                // adRequest's space id and request id. Any throwable during assembly is sent to
                // onError only if the subscriber has not disposed, and it is logged as a warning
                // either way.
                public ObservableSource buildBidRequest(Boolean bool) {
                    return Observable.create(new ObservableOnSubscribe() {
                        @Override
                        public void subscribe(ObservableEmitter emitter) {
                            // The custom controller settings are applied only once per process
                            if (!AdManager.customConfigApplied && tapAdConfig != null && tapAdConfig.mCustomController != null) {
                                // The flag is set before the location and package work runs, so a
                                // failure in that work does not make later requests retry it.
                                AdManager.customConfigApplied = true;
                                // With location allowed, a live location request is started;
                                // otherwise the controller's own TapAdLocation becomes the
                                // fallback that getLocationPair can return later.
                                if (tapAdConfig.mCustomController.isCanUseLocation()) {
                                    LocationCache.getInstance().requestLocation();
                                } else {
                                    LocationCache.getInstance().setFallbackLocation(tapAdConfig.mCustomController.getTapAdLocation());
                                }
                                // The package fetch is subscribed asynchronously and both
                                // callbacks do nothing, so this request does not wait for it
                                // before reading the package array below.
                                boolean alist = tapAdConfig.mCustomController.alist();
                                InstalledPackageCache.getInstance()
                                    .fetchPackages(alist)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Consumer() {
                                        @Override
                                        public void accept(Object obj) {
                                            onPackagesLoaded((List) obj);
                                        }

                                        public void onPackagesLoaded(List list) {
                                        }
                                    }, new Consumer() {
                                        @Override
                                        public void accept(Object obj) {
                                            onPackagesError((Throwable) obj);
                                        }

                                        public void onPackagesError(Throwable th) {
                                        }
                                    });
                            }
                            try {
                                // Runs synchronously on this IO thread and can wait on the network
                                // or on ConfigManager's lock. A null result only logs and any
                                // throwable is ignored, so the bid request is still built without
                                // configuration.
                                if (ConfigManager.getInstance().queryAdConfigurationSync(tapAdConfig) == null) {
                                    TapADLogger.e("configuration is null");
                                }
                            } catch (Throwable th) {
                            }
                            try {
                                AppInfo appInfo =
                                    AppInfo.newBuilder()
                                        .setPackageName(DeviceUtils.getPackageName(ContextHolder.appContext))
                                        .setVersionName(DeviceUtils.getVersionName(ContextHolder.appContext))
                                        .setGameChannel(tapAdConfig.gameChannel)
                                        .setAggregationChannel(tapAdConfig.aggregationChannel)
                                        .setSignatureSha1(SignatureHelper.getSha1(ContextHolder.appContext))
                                        .build();
                                // These version identifiers are also hard-coded in ConfigManager's
                                // error report, so both places must change together.
                                SdkInfo sdkInfo =
                                    SdkInfo.newBuilder()
                                        .setVersionName("3.16.3.31")
                                        .setVersionCode(31603031L)
                                        .build();
                                MediaInfo mediaInfo = MediaInfo.newBuilder().setMediaId(tapAdConfig.mMediaId).setApp(appInfo).setSdk(sdkInfo).build();
                                // The user id is set only when non-null, and openId and
                                // tapClientId only when non-empty; otherwise those fields stay at
                                // the builder defaults.
                                String userId = UserIdProvider.INSTANCE.getUserId();
                                UserInfo.Builder tapUserBuilder = UserInfo.newBuilder();
                                if (userId != null) {
                                    tapUserBuilder.setUserId(userId);
                                }
                                String openId = OpenIdProvider.getInstance().getOpenId();
                                if (!TextUtils.isEmpty(openId)) {
                                    tapUserBuilder.setOpenId(openId);
                                }
                                String tapClientId = tapAdConfig.mTapClientId;
                                if (!TextUtils.isEmpty(tapClientId)) {
                                    tapUserBuilder.setTapClientId(tapClientId);
                                }
                                DeviceIdInfo.Builder deviceBuilder =
                                    DeviceIdInfo.newBuilder().setUser(tapUserBuilder);
                                int[] dimensions = DeviceUtils.getScreenSize(ContextHolder.appContext);
                                // The controller's IMEI is the default; when phone-state access is
                                // allowed, the device IMEI replaces it even if that read comes
                                // back empty. The IMEI and its lower-cased StringUtils hash are
                                // sent only when the final value is non-empty.
                                String imei = tapAdConfig.mCustomController.getDevImei();
                                if (tapAdConfig.mCustomController.isCanUsePhoneState()) {
                                    imei = DeviceUtils.getImei(ContextHolder.appContext);
                                }
                                if (!TextUtils.isEmpty(imei)) {
                                    deviceBuilder.setImei(imei);
                                    deviceBuilder.setImeiMd5(StringUtils.hash(imei).toLowerCase());
                                }
                                // The same rule as the IMEI applies: raw value plus lower-cased
                                // hash, and only when non-empty.
                                String androidIdString = DeviceUtils.getAndroidId(ContextHolder.appContext, tapAdConfig);
                                if (!TextUtils.isEmpty(androidIdString)) {
                                    deviceBuilder.setAndroidId(androidIdString);
                                    deviceBuilder.setAndroidIdMd5(StringUtils.hash(androidIdString).toLowerCase());
                                }
                                String oaid = null;
                                // A non-empty OAID from the controller takes precedence over the
                                // one from OaidProvider.
                                if (!TextUtils.isEmpty(tapAdConfig.mCustomController.getDevOaid())) {
                                    oaid = tapAdConfig.mCustomController.getDevOaid();
                                } else {
                                    oaid = OaidProvider.getInstance().getOaid();
                                }
                                if (!TextUtils.isEmpty(oaid)) {
                                    deviceBuilder.setOaid(oaid);
                                    deviceBuilder.setOaidMd5(StringUtils.hash(oaid).toLowerCase());
                                }
                                // The network code arrives as a string; if parsing fails the value
                                // stays 0, which toConnectType maps to unknown.
                                int networkType = 0;
                                try {
                                    networkType = Integer.parseInt(NetworkUtils.getNetworkTypeCode(ContextHolder.appContext));
                                } catch (Exception e) {
                                }
                                NetworkInfo networkInfo =
                                    NetworkInfo.newBuilder()
                                        .setConnectType(AdManager.this.toConnectType(networkType))
                                        .build();
                                DeviceInfo.Builder requestBuilder = DeviceInfo.newBuilder();
                                requestBuilder.setOsType(OsType.OsType_android);
                                requestBuilder.setOsVersion(DeviceUtils.getOsVersion());
                                requestBuilder.setModel(DeviceUtils.getDeviceModel());
                                requestBuilder.setBrand(DeviceUtils.getDeviceBrand());
                                // Index 0 of the screen size is used as width and index 1 as
                                // height.
                                requestBuilder.setScreenWidth(dimensions[0]);
                                requestBuilder.setScreenHeight(dimensions[1]);
                                requestBuilder.setNetwork(networkInfo);
                                requestBuilder.setDeviceIds(deviceBuilder.build());
                                // A resolved mode of exactly 1 keeps the default ad model; any
                                // other value turns intelligent advertising off.
                                requestBuilder.setAdModel(
                                    1 == AdModeResolver.resolve(tapAdConfig)
                                        ? AdModel.ADmodel_default
                                        : AdModel.ADModel_intelligence_advertisement_Off
                                );
                                requestBuilder.setDeviceType(
                                    DeviceUtils.isTablet(ContextHolder.appContext)
                                        ? DeviceType.DeviceType_pad
                                        : DeviceType.DeviceType_mobile
                                );
                                Pair locationPair = LocationCache.getInstance().getLocationPair();
                                // Geo is added only when a location pair exists and its first
                                // element is non-null; that element is cast to TapAdLocation.
                                if (locationPair != null && locationPair.first != null) {
                                    requestBuilder.setGeo(GeoInfo.newBuilder().setLatitude(((TapAdLocation) locationPair.first).latitude)
                                        .setLongitude(((TapAdLocation) locationPair.first).longitude).build());
                                }
                                String[] packageArray = InstalledPackageCache.getInstance().getPackageArray();
                                // Installed packages are added only when the cache holds at least
                                // one name.
                                if (packageArray.length > 0) {
                                    requestBuilder.addAllInstalledPackages(Arrays.asList(packageArray));
                                }
                                String bidUrl = "https://adserver.example";
                                // A user agent built for the bid endpoint is preferred, the
                                // manager's per-URL value is the fallback, and the field is left
                                // out if both are empty.
                                String ua = UserAgentManager.getInstance().buildUserAgent(bidUrl);
                                if (TextUtils.isEmpty(ua)) {
                                    ua = UserAgentManager.getInstance().getUserAgentForUrl(bidUrl);
                                }
                                if (!TextUtils.isEmpty(ua)) {
                                    requestBuilder.setUserAgent(ua);
                                }
                                DeviceInfo deviceEntity = requestBuilder.build();
                                // Exactly one impression is sent, for adRequest's space id; the
                                // query is attached only when non-empty.
                                ImpressionInfo.Builder spaceBuilder =
                                    ImpressionInfo.newBuilder().setSpaceId(adRequest.spaceId);
                                if (!TextUtils.isEmpty(adRequest.query)) {
                                    spaceBuilder.setQuery(adRequest.query);
                                }
                                emitter.onNext(BidRequest.newBuilder()
                                    .setApiVersion("v2.0")
                                    .setMedia(mediaInfo)
                                    .setRequestId(adRequest.requestId)
                                    .setDevice(deviceEntity)
                                    .addImpressions(spaceBuilder)
                                    .build());
                                emitter.onComplete();
                            } catch (Throwable th) {
                                try {
                                    if (!emitter.isDisposed()) {
                                        emitter.onError(th);
                                    }
                                } catch (Throwable th2) {
                                }
                                TapADLogger.w(th.getMessage(), th);
                            }
                        }
                    });
                }
            });
    }

    /**
     * Joins the media id and space id with no separator, then a type tag and the suffix "map". For
     * example, media id 12, space id 3 and RewardedAd give "123rewardmap". Every type other than
     * Banner and RewardedAd uses the "splash" tag.
     */
    private String adMapKey(long mediaId, int spaceId, AdType adType) {
        String prefix = "" + mediaId + spaceId;
        StringBuilder builder;
        switch (adType) {
            case Banner:
                builder = new StringBuilder();
                builder.append(prefix);
                builder.append("banner");
                break;
            case RewardedAd:
                builder = new StringBuilder();
                builder.append(prefix);
                builder.append("reward");
                break;
            default:
                builder = new StringBuilder();
                builder.append(prefix);
                builder.append("splash");
                break;
        }
        return builder.append("map").toString();
    }

    /**
     * Validates a cached response before reuse and returns its still-showable ads as AdInfo. Any
     * "no ad" RuntimeException thrown here is caught by loadCachedOrFetch, which then fetches
     * fresh ads.
     */
    private List filterExposedAds(List<BidAd> ads, AdRequest adRequest, TapAdConfig tapAdConfig, AdType adType, BidResponse response) {
        List<String> trackIds = new ArrayList<>();
        for (int i = 0; i < ads.size(); i++) {
            BidAd adEntity = ads.get(i);
            // The expire time is compared in seconds. With now 1000 and expiry 999, the difference
            // is 1, so the ad counts as expired; with expiry equal to now it is still valid.
            long expiry = adEntity.getExpireTime();
            long now = System.currentTimeMillis() / 1000;
            // An expired cached ad invalidates the whole cache for this slot
            if (now - expiry > 0) {
                // A single expired ad drops both cache entries for the slot, not just that ad.
                clearMaterialCache(adRequest, tapAdConfig, adType);
                clearAdMap(adRequest, tapAdConfig, adType);
                throw new RuntimeException("no ad");
            }
            trackIds.add(adEntity.getTrackId());
        }
        // One preload call covers every track id, and only entries with expoStatus 1 are kept.
        AdExpoResult result = preloadRequester.requestPreload(tapAdConfig, trackIds);
        Set<String> validIds = new HashSet<>();
        if (result != null && result.expoInfoList.size() > 0) {
            for (int i = 0; i < result.expoInfoList.size(); i++) {
                AdExpoInfo info = result.expoInfoList.get(i);
                if (info.expoStatus == 1) {
                    validIds.add(info.trackId);
                }
            }
        }
        // If no track id is confirmed, both cache entries are removed, so the next load goes to
        // the network.
        if (validIds.size() == 0) {
            clearMaterialCache(adRequest, tapAdConfig, adType);
            clearAdMap(adRequest, tapAdConfig, adType);
            throw new RuntimeException("no ad");
        }
        List<AdInfo> validAds = new ArrayList<>();
        // Ads keep their response order; each gets TrackBackData with the response's request id,
        // bid id and the requested space id.
        for (int i = 0; i < ads.size(); i++) {
            BidAd adEntity = ads.get(i);
            if (validIds.contains(adEntity.getTrackId())) {
                validAds.add(new AdInfo(adEntity, new TrackBackData(response.getRequestId(), response.getBidId(), adRequest.spaceId)));
            }
        }
        // Unlike the two checks above, this case throws without clearing the cache.
        if (validAds.size() == 0) {
            throw new RuntimeException("no ad");
        }
        return validAds;
    }

    /**
     * Removes only the track-id list; the encrypted response under materialKey is untouched.
     */
    private void clearAdMap(AdRequest adRequest, TapAdConfig tapAdConfig, AdType adType) {
        String key = adMapKey(tapAdConfig.mMediaId, adRequest.spaceId, adType);
        storage.remove(key);
    }

    /**
     * Overwrites the slot's id list using Arrays.toString, so ids a and b are stored as "[a, b]"
     * and an empty list as "[]", which loadCachedIds reads back as no ids.
     */
    private void saveAdMap(List<String> ids, AdRequest adRequest, TapAdConfig tapAdConfig, AdType adType) {
        String key = adMapKey(tapAdConfig.mMediaId, adRequest.spaceId, adType);
        clearAdMap(adRequest, tapAdConfig, adType);
        String[] array = new String[ids.size()];
        ids.toArray(array);
        storage.put(key, Arrays.toString(array));
    }

    /**
     * Sends the built request to the bid path with the registered SDK client, declaring a protobuf
     * body with the client's custom content encoding. Downstream steps cast each emitted value to
     * BidResponse.
     */
    private Observable requestBid(final AdRequest adRequest, final TapAdConfig tapAdConfig) {
        return prepareInit(tapAdConfig, adRequest)
            .flatMap(new Function() {
                @Override
                public Object apply(Object obj) {
                    return sendBidRequest((BidRequest) obj);
                }

                public Observable sendBidRequest(BidRequest entity) {
                    HttpApiClient client = ApiClientRegistry.getInstance().getClient("TapAdSDK");
                    Map<String, String> urlParams = new HashMap<>();
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Encoding", "tap_cryptor");
                    headers.put("Content-Type", "application/x-protobuf");
                    return client.fetchProtobufAsync("/bid/adn_sdk/api_v2", urlParams, headers, entity);
                }
            });
    }

    /**
     * Uses the same media-and-space prefix and type tag as adMapKey but ends in "material", so
     * media id 12, space id 3 and RewardedAd give "123rewardmaterial".
     */
    private String materialKey(long mediaId, int spaceId, AdType adType) {
        String prefix = "" + mediaId + spaceId;
        StringBuilder builder;
        switch (adType) {
            case Banner:
                builder = new StringBuilder();
                builder.append(prefix);
                builder.append("banner");
                break;
            case RewardedAd:
                builder = new StringBuilder();
                builder.append(prefix);
                builder.append("reward");
                break;
            default:
                builder = new StringBuilder();
                builder.append(prefix);
                builder.append("splash");
                break;
        }
        return builder.append("material").toString();
    }

    /**
     * Removes only the encrypted response; the track-id list stays.
     */
    private void clearMaterialCache(AdRequest adRequest, TapAdConfig tapAdConfig, AdType adType) {
        String key = materialKey(tapAdConfig.mMediaId, adRequest.spaceId, adType);
        storage.remove(key);
    }

    /**
     * Strips the brackets and splits on ", ", reversing saveAdMap's format. For example, "[a, b,
     * a]" yields {a, b}, because ids are deduplicated through a HashSet and order is not kept.
     * "[]" has length 2 and yields an empty array.
     */
    private String[] loadCachedIds(AdRequest adRequest, TapAdConfig tapAdConfig, AdType adType) {
        String key = adMapKey(tapAdConfig.mMediaId, adRequest.spaceId, adType);
        String raw = storage.get(key);
        // Stored as Arrays.toString output: "[id1, id2, ...]"
        if (raw.length() > 2) {
            String[] split = raw.substring(1, raw.length() - 1).split(", ");
            Set<String> set = new HashSet<>(Arrays.asList(split));
            String[] result = new String[set.size()];
            new ArrayList<>(set).toArray(result);
            return result;
        }
        return new String[0];
    }

    /**
     * Codes 0 to 7 map to the matching connection types; any other value, including negatives,
     * maps to unknown.
     */
    ConnectType toConnectType(int type) {
        switch (type) {
            case 0:
                return ConnectType.ConnectType_unknown;
            case 1:
                return ConnectType.ConnectType_ethernet;
            case 2:
                return ConnectType.ConnectType_wifi;
            case 3:
                return ConnectType.ConnectType_mobile;
            case 4:
                return ConnectType.ConnectType_2G;
            case 5:
                return ConnectType.ConnectType_3G;
            case 6:
                return ConnectType.ConnectType_4G;
            case 7:
                return ConnectType.ConnectType_5G;
            default:
                return ConnectType.ConnectType_unknown;
        }
    }

    /**
     * Fetches without touching the cache or lastRequestTime. Every ad is wrapped with
     * TrackBackData and bound through AdHelper, and a response with no ads yields an empty list.
     */
    public Observable fetchAds(final AdRequest adRequest, final TapAdConfig tapAdConfig) {
        return requestBid(adRequest, tapAdConfig)
            .flatMap(new Function() {
                @Override
                public Object apply(Object obj) {
                    return toAdInfoList((BidResponse) obj);
                }

                public ObservableSource toAdInfoList(BidResponse response) {
                    List<BidAd> rawAds = response.getAdsList();
                    List<AdInfo> adInfoList = new ArrayList<>();
                    for (BidAd ad : rawAds) {
                        AdInfo adInfo = new AdInfo(ad, new TrackBackData(response.getRequestId(), response.getBidId(), adRequest.spaceId));
                        adInfoList.add(adInfo);
                        AdHelper.bindEntity(adInfo, ad);
                    }
                    return Observable.just(adInfoList);
                }
            });
    }

    /**
     * Removes one track id and rewrites the list; if no ids are stored, nothing is written, and
     * removing the last id stores "[]". The encrypted response is not changed, so
     * filterExposedAds, which reads that response, can still return the ad.
     */
    public void removeCachedAd(String trackId, AdRequest adRequest, TapAdConfig tapAdConfig, AdType adType) {
        String[] ids = loadCachedIds(adRequest, tapAdConfig, adType);
        if (ids.length > 0) {
            Set<String> set = new HashSet<>(Arrays.asList(ids));
            set.remove(trackId);
            saveAdMap(new ArrayList<>(set), adRequest, tapAdConfig, adType);
        }
    }

    /**
     * Returns the stored track-id strings, not AdInfo objects, in no particular order.
     */
    public List getCachedAds(AdRequest adRequest, TapAdConfig tapAdConfig, AdType adType) {
        String[] ids = loadCachedIds(adRequest, tapAdConfig, adType);
        return new ArrayList<>(Arrays.asList(ids));
    }

    /**
     * Worked example: if lastRequestTime is 10000 and now is 12500, the gap is 2500, which is at
     * most 3000, so false is emitted and lastRequestTime becomes 12500. Calls every 2 seconds
     * therefore keep being skipped. A completed fetch here does not update lastRequestTime; only
     * fetchAdsAndCache does.
     */
    public Observable fetchAdsThrottled(final AdRequest adRequest, final TapAdConfig tapAdConfig, final AdType adType) {
        long now = System.currentTimeMillis();
        // Calls within 3 seconds of the last recorded one are skipped and push the window forward
        if (lastRequestTime != -1 && now - lastRequestTime <= 3000) {
            lastRequestTime = now;
            return Observable.just(false);
        }
        return requestBid(adRequest, tapAdConfig)
            .flatMap(new Function() {
                @Override
                public Object apply(Object obj) {
                    return processBid((BidResponse) obj);
                }

                // Every throwable is swallowed and true is emitted on every path, so subscribers
                // cannot tell a stored response from a failed one.
                public ObservableSource processBid(BidResponse response) {
                    try {
                        if (response != null) {
                            // The response is stored encrypted with the part of the media key after its first 32 chars
                            storage.put(
                                materialKey(tapAdConfig.mMediaId, adRequest.spaceId, adType),
                                MediaCryptor.encrypt(response.toByteArray(), tapAdConfig.mMediaKey.substring(32))
                            );
                            // The id list is rewritten only when ads are present, while the
                            // material entry above is overwritten even by a response with no ads.
                            if (response.getAdsCount() > 0) {
                                List<BidAd> ads = response.getAdsList();
                                List<String> trackIds = new ArrayList<>();
                                for (BidAd ad : ads) {
                                    trackIds.add(ad.getTrackId());
                                }
                                saveAdMap(trackIds, adRequest, tapAdConfig, adType);
                            }
                        }
                        return Observable.just(true);
                    } catch (Throwable th) {
                        return Observable.just(true);
                    }
                }
            });
    }

    /**
     * Like fetchAdsThrottled's processing, but encryption errors propagate to the subscriber and
     * the parsed AdInfo list is emitted. Unlike fetchAds, the ads are not bound through AdHelper.
     */
    public Observable fetchAdsAndCache(final AdRequest adRequest, final TapAdConfig tapAdConfig, final AdType adType) {
        return requestBid(adRequest, tapAdConfig)
            .flatMap(new Function() {
                @Override
                public Object apply(Object obj) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
                    return processBid((BidResponse) obj);
                }

                public ObservableSource processBid(BidResponse response) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
                    // Stamped as soon as a response arrives, before storing, so fetchAdsThrottled
                    // measures its window from this moment.
                    lastRequestTime = System.currentTimeMillis();
                    if (response != null) {
                        // Encryption takes the part of mMediaKey after its first 32 characters; a
                        // key of fewer than 32 characters makes substring throw, which ends this
                        // stream with an error.
                        storage.put(
                            materialKey(tapAdConfig.mMediaId, adRequest.spaceId, adType),
                            MediaCryptor.encrypt(response.toByteArray(), tapAdConfig.mMediaKey.substring(32))
                        );
                        if (response.getAdsCount() > 0) {
                            List<BidAd> ads = response.getAdsList();
                            List<String> trackIds = new ArrayList<>();
                            List<AdInfo> adInfoList = new ArrayList<>();
                            for (BidAd ad : ads) {
                                trackIds.add(ad.getTrackId());
                                adInfoList.add(new AdInfo(ad, new TrackBackData(response.getRequestId(), response.getBidId(), adRequest.spaceId)));
                            }
                            saveAdMap(trackIds, adRequest, tapAdConfig, adType);
                            return Observable.just(adInfoList);
                        }
                    }
                    // A null response or one with no ads yields the shared empty list, and the id
                    // list keeps its previous value.
                    return Observable.just(emptyAds);
                }
            });
    }

    /**
     * Tries the cached response first and makes a network bid only when the cache yields nothing
     * usable. Filtering the cache still makes the preload request.
     */
    public Observable loadCachedOrFetch(final AdRequest adRequest, final TapAdConfig tapAdConfig, final AdType adType) {
        return Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) {
                BidResponse response = null;
                try {
                    String encrypted = storage.get(materialKey(tapAdConfig.mMediaId, adRequest.spaceId, adType));
                    String mediaKey = tapAdConfig.mMediaKey;
                    // Decryption must use the same key tail as encryption. A missing entry, a
                    // short key or a parse failure all leave response null, which is treated as an
                    // empty cache.
                    response = BidResponse.parseFrom(MediaCryptor.decrypt(encrypted, mediaKey.substring(32)));
                } catch (Exception e) {
                }
                List result;
                if (response == null || response.getAdsCount() <= 0) {
                    result = emptyAds;
                } else {
                    List<BidAd> ads = response.getAdsList();
                    try {
                        // filterExposedAds signals expiry or no showable ads by throwing; that
                        // becomes an empty result here.
                        result = filterExposedAds(ads, adRequest, tapAdConfig, adType, response);
                    } catch (Exception e) {
                        result = emptyAds;
                    }
                }
                emitter.onNext(result);
                emitter.onComplete();
            }
        })
        .flatMap(new Function() {
            @Override
            public Object apply(Object obj) {
                return checkCached((List) obj);
            }

            public ObservableSource checkCached(List adInfoList) {
                // An empty list, whether from a cache miss or from filtering, triggers
                // fetchAdsAndCache, which stores the fresh response for the next call.
                if (adInfoList.size() == 0) {
                    return fetchAdsAndCache(adRequest, tapAdConfig, adType);
                }
                return Observable.just(adInfoList);
            }
        });
    }
}
