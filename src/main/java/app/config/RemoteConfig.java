/*
 * get is a static shortcut to the singleton's getValue. getValue reads the held AdConfiguration on
 * each call, so a newly held configuration is seen at once. A null stored value fails both checks
 * and returns the default.
 */
package app.config;

import com.tapsdk.tapad.model.entities.AdConfiguration;

import app.ads.ConfigManager;

/**
 * The server's remote switches, read from the global configuration that ConfigManager holds. A
 * key is answered with the caller's default while no configuration is held, when the key is
 * absent, or when its value does not fit the asked type.
 */
public class RemoteConfig {
    private static final RemoteConfig instance = new RemoteConfig();

    public static RemoteConfig getInstance() {
        return instance;
    }

    public static <T> T get(String key, Class<T> type, T def) {
        return instance.getValue(key, type, def);
    }

    public <T> T getValue(String key, Class<T> type, T def) {
        AdConfiguration configuration = ConfigManager.getInstance().getConfiguration();
        if (configuration == null) {
            return def;
        }
        Object value = configuration.remoteConfig.get(key);
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        // A stored number of another class, such as a Long or Double, is narrowed with intValue
        // for Integer requests, so 3.0 becomes 3 and 2.9 becomes 2. Other numeric types get no
        // such conversion.
        if (value instanceof Number && type == Integer.class) {
            return type.cast(((Number) value).intValue());
        }
        return def;
    }
}
