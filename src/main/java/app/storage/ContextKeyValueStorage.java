/*
 * Reads and writes go straight to PreferenceModel on the "tapad_storage" file. remove is inherited
 * from PreferenceModel, which satisfies the interface.
 */
package app.storage;

import android.content.Context;

import prefs.PreferenceModel;

/**
 * KeyValueStorage in the SDK's preference file.
 */
public class ContextKeyValueStorage extends PreferenceModel implements KeyValueStorage {
    public ContextKeyValueStorage(Context context) {
        super(context, "tapad_storage");
    }

    @Override
    public String get(String key) {
        return getString(key);
    }

    @Override
    public void put(String key, String value) {
        putString(key, value);
    }
}
