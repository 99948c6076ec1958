/*
 * Shared setup for tests that call the ad server, plus reflection helpers that swap new instances
 * into two singletons. server() starts one AdServerStandIn on first use. On every call it sets
 * ApiClientRegistry's server-URL system property to that server's base URL. resetConfigManager and
 * resetUserAgentManager replace the held instances, so settings or a computed agent from earlier
 * tests are dropped.
 */
package app.ads;

import com.tapsdk.tapad.ApiClientRegistry;
import com.tapsdk.tapad.model.entities.AdConfiguration;

import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import adserver.AdServerStandIn;
import app.support.UserAgentManager;

/**
 * Shared by the data tests: one ad server stand-in per test JVM, and a fresh ConfigManager per
 * test (optionally holding given remote switches).
 */
public class ServerTestSupport {
    private static AdServerStandIn server;

    /**
     * synchronized so concurrent first calls start only one server. The property is set on every
     * call, so it still points here if something changed it.
     */
    public static synchronized AdServerStandIn server() throws Exception {
        if (server == null) {
            server = new AdServerStandIn();
            server.start();
        }
        System.setProperty(ApiClientRegistry.SERVER_URL_PROPERTY, server.baseUrl());
        return server;
    }

    /**
     * A null remoteConfig leaves the new manager's configuration at its default. Otherwise the
     * switches are wrapped as {"remote_config": remoteConfig} and set on the private configuration
     * field.
     */
    public static ConfigManager resetConfigManager(JSONObject remoteConfig) throws Exception {
        Constructor<ConfigManager> constructor = ConfigManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        ConfigManager manager = constructor.newInstance();
        if (remoteConfig != null) {
            Field field = ConfigManager.class.getDeclaredField("configuration");
            field.setAccessible(true);
            field.set(manager, new AdConfiguration(new JSONObject().put("remote_config", remoteConfig)));
        }
        ConfigManager.InstanceHolder.instance = manager;
        return manager;
    }

    /** A fresh UserAgentManager, so no earlier test's SDK start leaves its agent computed. */
    public static UserAgentManager resetUserAgentManager() throws Exception {
        // The holder's static field is overwritten, so the following getInstance returns the new
        // manager.
        Field field = UserAgentManager.SingletonHolder.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, new UserAgentManager());
        return UserAgentManager.getInstance();
    }
}
