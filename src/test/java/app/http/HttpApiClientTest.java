/*
 * Tests HttpApiClient against the shared AdServerStandIn. It covers how the User-Agent header is
 * built from the local WebView agent, the SDK agent and the remote browser_ua_enable switch, and
 * that postProtobuf gives its connection back. It also covers how HTTP errors, refused connections
 * and no-ad bid replies become ApiException with a status code and trackBackData. setUp resets
 * UserAgentManager so the agent is recomputed from the shadowed default "LocalUA/1".
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.tapsdk.tapad.ApiClientRegistry;
import com.tapsdk.tapad.model.entities.BidRequest;
import com.tapsdk.tapad.model.entities.ImpressionInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebSettings;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import ad.reward.ErrorCode;
import adserver.AdServerStandIn;
import app.ads.ServerTestSupport;
import app.errors.ApiException;
import app.support.UserAgentManager;
import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class HttpApiClientTest {
    private static final String SDK_UA = "TapADNSdk/3.16.3.31";
    private AdServerStandIn server;
    private HttpApiClient client;

    @Before
    public void setUp() throws Exception {
        // The server is started and its URL property set before the registry client is fetched.
        server = ServerTestSupport.server();
        client = ApiClientRegistry.getInstance().getClient("TapAdSDK");
        ServerTestSupport.resetUserAgentManager();
        // The shadowed default agent must be set before init and initUserAgent read it.
        ShadowWebSettings.setDefaultUserAgent("LocalUA/1");
        UserAgentManager.getInstance().init(RuntimeEnvironment.getApplication());
        UserAgentManager.getInstance().initUserAgent();
        // the white list (here its fallback, the main API host) loads on an IO thread
        for (int i = 0; i < 100 && !UserAgentManager.getInstance().isWhiteListed("https://ads.example"); i++) {
            // The wait is capped at 100 × 20 ms, about 2 seconds. The test then goes on even if
            // the URL never became listed.
            Thread.sleep(20);
        }
    }

    /**
     * Posts an empty JSON object, then reads the User-Agent of the last request recorded for the
     * path. The query is split off because requests are looked up by path alone.
     */
    private String userAgentSent(String path, Map<String, String> headers) throws Exception {
        client.post(path, null, headers, new JSONObject());
        List<AdServerStandIn.Recorded> sent = server.requests(path.split("\\?")[0]);
        return sent.get(sent.size() - 1).header("User-Agent").get(0);
    }

    @Test
    public void userAgentMergesLocalAgentAndSdkAgentAsTheSwitchSays() throws Exception {
        Map<String, String> callerUa = Collections.singletonMap("User-Agent", "Caller/2");
        // no configuration: the SDK agent always follows the local one; the caller's is dropped
        ServerTestSupport.resetConfigManager(null);
        assertEquals("LocalUA/1 " + SDK_UA, userAgentSent("/event/report", callerUa));
        // switch on: only white-listed URLs get the SDK agent
        ServerTestSupport.resetConfigManager(new JSONObject().put("browser_ua_enable", 1));
        assertEquals("LocalUA/1", userAgentSent("/event/report", callerUa));
        assertEquals("LocalUA/1 " + SDK_UA, userAgentSent("/event/report?via=ads.example", callerUa));
        // The switch is cleared so browser_ua_enable does not carry into other tests.
        ServerTestSupport.resetConfigManager(null);
    }

    @Test
    public void postProtobufGivesItsConnectionBackToThePool() throws Exception {
        // A client with its own pool keeps the idle count free of other tests' connections.
        OkHttpClient http = new OkHttpClient();
        HttpApiClient own = new HttpApiClient.Builder().setBaseUrl(server.baseUrl()).setHttpClient(http).build();
        byte[] bid = BidRequest.newBuilder().setRequestId("req-2")
            .addImpressions(ImpressionInfo.newBuilder().setSpaceId(1038420)).build().toByteArray();
        assertEquals(200, own.postProtobuf("/bid/adn_sdk/api_v2", null, null, bid));
        // One idle connection after the call shows the response was closed and its connection
        // returned to the pool.
        assertEquals(1, http.connectionPool().idleConnectionCount());
    }

    @Test
    public void failuresMapToApiExceptions() throws Exception {
        ServerTestSupport.resetConfigManager(null);
        try {
            // An unknown path fails with the server's status and body text carried on the
            // exception.
            client.post("/no/such/path", null, null, new JSONObject());
            fail();
        } catch (ApiException e) {
            assertEquals(404, e.statusCode);
            assertEquals("not found", e.body);
        }
        // Nothing listens on port 1 of localhost, so the connection is refused. For get, this maps
        // to status 9999.
        HttpApiClient closed = new HttpApiClient.Builder().setBaseUrl("http://127.0.0.1:1")
            .setHttpClient(new OkHttpClient()).setUserAgent(SDK_UA).build();
        try {
            closed.get("/sdk-config/global_config", null, null);
            fail();
        } catch (ApiException e) {
            assertEquals(9999, e.statusCode);
        }
        // The server answers space 1038499 with NO_AD_CODE. The exception carries the request id
        // and space id taken from the request.
        BidRequest emptySpace = BidRequest.newBuilder().setRequestId("req-1")
            .addImpressions(ImpressionInfo.newBuilder().setSpaceId(1038499)).build();
        try {
            client.executeProtobuf("/bid/adn_sdk/api_v2", null, null, emptySpace);
            fail();
        } catch (ApiException e) {
            assertEquals(AdServerStandIn.NO_AD_CODE, e.statusCode);
            assertEquals("req-1", e.trackBackData.requestId);
            assertEquals(1038499, e.trackBackData.spaceId);
        }
        try {
            // A refused connection during executeProtobuf reports COMMON_NET_ERROR's code instead
            // and still carries the space id.
            closed.executeProtobuf("/bid/adn_sdk/api_v2", null, null, emptySpace);
            fail();
        } catch (ApiException e) {
            assertEquals(ErrorCode.COMMON_NET_ERROR.getCode(), e.statusCode);
            assertEquals(1038499, e.trackBackData.spaceId);
        }
    }
}
