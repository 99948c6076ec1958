/*
 * Keeps one HttpApiClient per known name in a process-wide singleton. All clients share one
 * OkHttpClient with 10-second connect and read timeouts. getClient looks up the current base URL
 * for the name and rebuilds the cached client whenever that URL differs from the one it was built
 * with.
 */
package com.tapsdk.tapad;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.http.HttpApiClient;
import okhttp3.OkHttpClient;

/**
 * The SDK's named HTTP clients: "TapAdSDK" talks to the ad server, whose base URL is the system
 * property tapad.server.url; "AdMaterial" fetches material by its full URL.
 */
public class ApiClientRegistry {
    public static final String SERVER_URL_PROPERTY = "tapad.server.url";
    public static final String DEFAULT_SERVER_URL = "https://ads.example";
    static final String SDK_USER_AGENT = "TapADNSdk/3.16.3.31";

    private static final ApiClientRegistry instance = new ApiClientRegistry();

    private final OkHttpClient httpClient = new OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build();
    /**
     * clients and baseUrls are keyed by the same names and are only changed together, inside the
     * synchronized getClient.
     */
    private final Map<String, HttpApiClient> clients = new HashMap<>();
    private final Map<String, String> baseUrls = new HashMap<>();

    public static ApiClientRegistry getInstance() {
        return instance;
    }

    /**
     * A client is made again when its base URL setting has changed since it was made.
     */
    public synchronized HttpApiClient getClient(String name) {
        String baseUrl = baseUrlOf(name);
        HttpApiClient client = clients.get(name);
        // If the property changes to another URL between two calls, the second call sees the
        // mismatch and replaces the client. Callers that still hold the old client keep its old
        // base URL.
        if (client == null || !baseUrl.equals(baseUrls.get(name))) {
            client = new HttpApiClient.Builder()
                .setBaseUrl(baseUrl)
                .setHttpClient(httpClient)
                .setUserAgent(SDK_USER_AGENT)
                .build();
            clients.put(name, client);
            baseUrls.put(name, baseUrl);
        }
        return client;
    }

    private static String baseUrlOf(String name) {
        if ("TapAdSDK".equals(name)) {
            return System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
        }
        if ("AdMaterial".equals(name)) {
            return "";
        }
        // Any other name is rejected rather than given an empty base.
        throw new IllegalArgumentException("no client named " + name);
    }
}
