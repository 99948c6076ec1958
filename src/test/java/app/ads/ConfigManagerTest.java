/*
 * Tests ConfigManager's fetch of the global configuration and its retry limit. The first test uses
 * the shared server: it checks that a configuration is fetched once, then held, and serves remote
 * switches through RemoteConfig. The second test points the server URL property at a local
 * HttpServer that answers with error statuses. It counts how many queries actually reach it, and
 * restores the shared server in finally.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.ApiClientRegistry;
import com.tapsdk.tapad.TapAdConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import app.config.RemoteConfig;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {
    private final TapAdConfig config = new TapAdConfig.Builder().withMediaId(1000).build();

    @Test
    public void fetchedConfigurationIsHeldAndServesTheRemoteSwitches() throws Exception {
        int before = ServerTestSupport.server().requests("/sdk-config/global_config").size();
        ConfigManager manager = ServerTestSupport.resetConfigManager(null);
        // Before any fetch, the switch reads as the given default of 0.
        assertEquals(0, (int) RemoteConfig.get("download_cancelable_switch", Integer.class, 0));

        manager.queryAdConfigurationSync(config);
        // The second query is answered from the held configuration, so the server sees only one
        // more request.
        manager.queryAdConfigurationSync(config);

        assertEquals(before + 1, ServerTestSupport.server().requests("/sdk-config/global_config").size());
        assertEquals(5000, manager.getSplashTimeoutMillis());
        assertEquals(1, (int) RemoteConfig.get("download_cancelable_switch", Integer.class, 0));
        // A switch the configuration lacks falls back to the default passed in.
        assertEquals(7, (int) RemoteConfig.getInstance().getValue("absent_switch", Integer.class, 7));
        // Reset again so the fetched switches do not carry into other tests.
        ServerTestSupport.resetConfigManager(null);
    }

    @Test
    public void threeServerErrorsStopFurtherQueriesButOtherFailuresDoNot() throws Exception {
        // Statuses in order of the hits; any hit past the last repeats the final 500.
        final int[] statuses = {404, 500, 500, 500};
        final AtomicInteger hits = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            int status = exchange.getRequestURI().getPath().equals("/sdk-config/global_config")
                ? statuses[Math.min(hits.getAndIncrement(), statuses.length - 1)] : 200;
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        failing.start();
        System.setProperty(ApiClientRegistry.SERVER_URL_PROPERTY, "http://127.0.0.1:" + failing.getAddress().getPort());
        try {
            ConfigManager manager = ServerTestSupport.resetConfigManager(null);
            for (int i = 0; i < 6; i++) {
                // Every query fails and returns null, whether it reached the server or not.
                assertNull(manager.queryAdConfigurationSync(config));
            }
            // The 404 does not count toward the limit, so three 500s follow it, and the last two
            // of six queries never reach the server.
            assertEquals(4, hits.get());
        } finally {
            failing.stop(0);
            // Called after the property was pointed at the failing server.
            ServerTestSupport.server();
        }
    }
}
