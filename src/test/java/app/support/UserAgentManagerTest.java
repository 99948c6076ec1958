/*
 * Checks how UserAgentManager picks a user agent per URL. setUp resets the manager through
 * ServerTestSupport, fixes Robolectric's default WebView agent at LocalUA/1, initialises the
 * manager and polls until ads.example is white-listed, since the list can fill in after init
 * returns. The tests then check list matches and the agents returned, with the browser_ua_enable
 * switch set through a fresh config.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebSettings;

import app.ads.ServerTestSupport;

@RunWith(RobolectricTestRunner.class)
public class UserAgentManagerTest {
    private static final String SDK_UA = "TapADNSdk/3.16.3.31";
    private UserAgentManager manager;

    @Before
    public void setUp() throws Exception {
        manager = ServerTestSupport.resetUserAgentManager();
        ShadowWebSettings.setDefaultUserAgent("LocalUA/1");
        manager.init(RuntimeEnvironment.getApplication());
        // Up to 100 polls of 20 ms, about two seconds in all; if the list never fills, setUp still
        // goes on and the tests' assertions fail instead.
        for (int i = 0; i < 100 && !manager.isWhiteListed("https://ads.example"); i++) {
            Thread.sleep(20);
        }
    }

    @After
    public void tearDown() throws Exception {
        ServerTestSupport.resetConfigManager(null);
    }

    @Test
    public void whiteListMatchesTheListedHostAnywhereInTheUrl() {
        assertTrue(manager.isWhiteListed("https://ads.example/bid"));
        // Matching is by text anywhere in the URL: here the host appears only in the query string,
        // yet the URL counts as listed.
        assertTrue(manager.isWhiteListed("https://other.example/?next=ads.example"));
        assertFalse(manager.isWhiteListed("https://other.example/"));
        assertFalse(manager.isWhiteListed(""));
        assertEquals(SDK_UA, manager.getUserAgentForUrl("https://ads.example/bid"));
        assertEquals("", manager.getUserAgentForUrl("https://other.example/"));
    }

    @Test
    public void userAgentFollowsTheBrowserSwitch() throws Exception {
        ServerTestSupport.resetConfigManager(new JSONObject().put("browser_ua_enable", 1));
        manager.initUserAgent();
        assertEquals("LocalUA/1", manager.getUserAgent());
        assertEquals("LocalUA/1 " + SDK_UA, manager.buildUserAgent("https://ads.example/bid"));
        assertEquals("LocalUA/1", manager.buildUserAgent("https://other.example/"));
        assertEquals("", manager.buildUserAgent(""));
        // any other switch value: the SDK agent is always appended
        ServerTestSupport.resetConfigManager(new JSONObject().put("browser_ua_enable", 0));
        assertEquals("LocalUA/1 " + SDK_UA, manager.buildUserAgent("https://other.example/"));
    }
}
