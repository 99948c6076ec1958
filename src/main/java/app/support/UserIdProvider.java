/*
 * Loads the id from the "UserIdModel" preferences on first use and caches it. The method is
 * synchronized, so concurrent first calls cannot store two different UUIDs.
 */
package app.support;

import com.tapsdk.tapad.ContextHolder;

import java.util.UUID;

import prefs.PreferenceModel;

/**
 * The SDK's anonymous user id: created once and kept in the preferences.
 */
public enum UserIdProvider {
    INSTANCE;

    private volatile String userId;

    /**
     * Null while no context is set.
     */
    public synchronized String getUserId() {
        if (userId != null) {
            return userId;
        }
        if (!PreferenceModel.isInitialized()) {
            PreferenceModel.init(ContextHolder.appContext);
        }
        PreferenceModel model = PreferenceModel.getModel("UserIdModel");
        // A null model returns without caching anything, so a later call tries again.
        if (model == null) {
            return null;
        }
        String stored = model.getString("user_id");
        // An empty value means that no id is stored yet.
        if (stored.length() == 0) {
            stored = UUID.randomUUID().toString();
            model.putString("user_id", stored);
        }
        userId = stored;
        return userId;
    }
}
