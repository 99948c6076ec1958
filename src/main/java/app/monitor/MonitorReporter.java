/*
 * A singleton with one OkHttpClient, so all reports share its connection pool and dispatcher.
 * reportInteraction builds the interaction_type parameter and passes the processed URL list to
 * report. report sends each URL as its own asynchronous GET and returns without waiting.
 */
package app.monitor;

import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.HeaderListWrapper;
import com.tapsdk.tapad.model.entities.InteractionInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.support.UrlListUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Requests an ad's monitor URLs (view, click, video play, download start) in the background; a
 * failed request is only logged.
 */
public class MonitorReporter {

    private static final MonitorReporter INSTANCE = new MonitorReporter();

    private final OkHttpClient client = new OkHttpClient();

    public static MonitorReporter getInstance() {
        return INSTANCE;
    }

    /**
     * Each URL is requested once with GET, the params added to its query and the ad's headers
     * sent.
     */
    public void report(List<String> urls, Map params, HeaderListWrapper headers) {
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            HttpUrl httpUrl = HttpUrl.parse(url);
            // An unparsable URL is skipped with a warning; the rest of the list is still sent.
            if (httpUrl == null) {
                TapADLogger.w("monitor url not valid: " + url);
                continue;
            }
            HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
            if (params != null) {
                for (Object key : params.keySet()) {
                    // Keys and values go through String.valueOf, so a null value is sent as the
                    // text "null".
                    urlBuilder.addQueryParameter(String.valueOf(key), String.valueOf(params.get(key)));
                }
            }
            Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build());
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.headers.entrySet()) {
                    // header replaces any earlier value of the same name rather than adding a
                    // second one.
                    requestBuilder.header(header.getKey(), header.getValue());
                }
            }
            client.newCall(requestBuilder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    TapADLogger.w("monitor failed: " + call.request().url() + " " + e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // The body is never read; closing it releases the connection back to the pool.
                    response.close();
                }
            });
        }
    }

    /**
     * A tap on the ad: the click URLs, trigger URLs marked as taps, with the tapped view's
     * interaction type.
     */
    public void reportInteraction(List<String> urls, InteractionInfo interactionInfo, HeaderListWrapper headers) {
        Map<String, String> params = new HashMap<>();
        if (interactionInfo != null) {
            params.put("interaction_type", String.valueOf(interactionInfo.interactionType));
        }
        // A null interaction info sends no interaction_type. The URL list goes through
        // UrlListUtils.processUrls before reporting.
        report(UrlListUtils.processUrls(urls), params, headers);
    }
}
