/*
 * Holds one process-wide AdConfiguration, fetched from the server on first need and served from
 * memory afterwards. queryAdConfigurationSync does the fetch while holding the ConfigManager class
 * lock, queryConfigAsync wraps it in an Observable, and the getters read the cached value with
 * fixed fallbacks.
 */
package app.ads;

import com.tapsdk.tapad.ApiClientRegistry;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import app.errors.ApiException;
import app.http.ApiResponse;
import app.http.HttpApiClient;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import app.report.EventReporter;
import app.report.ReportTarget;
import app.parse.ParseType;

/**
 * Queries the AdConfiguration from the server and reports failed requests.
 * After three server errors (5xx) the API is treated as abnormal and no longer queried.
 */
public class ConfigManager {
    /**
     * Set at the start of a fetch and counted down and cleared when that fetch completes normally.
     * A caller that finds it set waits up to 2 seconds and then returns the cached configuration.
     */
    private volatile CountDownLatch initLatch;
    /**
     * Counts 5xx failures since the last success; for example, 503, 502 and 500 in a row reach 3
     * and mark the API abnormal. A 404 neither increments nor resets it.
     */
    private final AtomicInteger retryCount = new AtomicInteger(0);
    /**
     * Once true it is never cleared here, so every later call returns the cached value, possibly
     * null, without a request.
     */
    private volatile boolean apiAbnormal = false;
    private volatile AdConfiguration configuration = null;

    private ConfigManager() {}

    public static ConfigManager getInstance() {
        return InstanceHolder.instance;
    }

    public Observable queryConfigAsync(final TapAdConfig tapAdConfig) {
        return Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) throws JSONException {
                AdConfiguration config = queryAdConfigurationSync(tapAdConfig);
                emitter.onNext(config);
                emitter.onComplete();
            }
        });
    }

    public String getHorizontalDefaultImageUrl() {
        if (configuration != null) {
            return configuration.defaultImages.horizontalDefaultImageInfo.imageUrl;
        }
        return "";
    }

    public AdConfiguration queryAdConfigurationSync(TapAdConfig tapAdConfig) throws JSONException {
        TapADLogger.d("queryAdConfigurationSync");
        synchronized (ConfigManager.class) {
            if (apiAbnormal) {
                TapADLogger.e("configuration api is abnormal");
                return configuration;
            }
            if (configuration != null) {
                TapADLogger.d("configuration got from memory cache");
                return configuration;
            }
            if (initLatch != null) {
                try {
                    // If the latch opens within 2 seconds the cached value is returned; on a
                    // timeout the code goes on to start its own fetch, and an exception while
                    // waiting returns the cached value.
                    if (initLatch.await(2000L, TimeUnit.MILLISECONDS)) {
                        return configuration;
                    }
                } catch (Exception e) {
                    return configuration;
                }
            }
            initLatch = new CountDownLatch(1);
            HttpApiClient client = ApiClientRegistry.getInstance().getClient("TapAdSDK");
            Map<String, String> queryParams = new HashMap<>();
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "text/plain; charset=utf-8");
            JSONObject body = new JSONObject();
            body.put("media_id", tapAdConfig.mMediaId);
            try {
                // The body carries only media_id; the response's data object is wrapped as the new
                // configuration, and success resets the 5xx count.
                configuration = new AdConfiguration(((ApiResponse) client.postParsed(new ParseType() {}, "/sdk-config/global_config", queryParams, headers, body)).dataObject());
                retryCount.set(0);
            } catch (ApiException ex) {
                TapADLogger.e("configuration fetched from network fail status code:" + ex.statusCode);
                EventReporter.report(
                    ReportTarget.create(tapAdConfig, "error"),
                    new EventReporter.Builder().setMediaId("" + tapAdConfig.mMediaId).setType(1).setSdkVersionCode("31603031").setSdkVersionName("3.16.3.31").setMessage("error")
                );
                int code = ex.statusCode;
                if (code >= 500 && code < 600) {
                    if (retryCount.addAndGet(1) >= 3) {
                        apiAbnormal = true;
                    }
                }
            }
            initLatch.countDown();
            initLatch = null;
        }
        return configuration;
    }

    public String getVerticalDefaultImageUrl() {
        if (configuration != null) {
            return configuration.defaultImages.verticalDefaultImageInfo.imageUrl;
        }
        return "";
    }

    public AdConfiguration getConfiguration() {
        return configuration;
    }

    public long getSplashTimeoutMillis() {
        if (configuration != null) {
            return configuration.splashTimeoutDurationInMillis;
        }
        // -1 means no configuration is loaded.
        return -1;
    }

    /**
     * The instance is created when this holder class is first used, which happens on the first
     * getInstance call.
     */
    abstract static class InstanceHolder {
        public static ConfigManager instance = new ConfigManager();
    }
}
