/*
 * Fulfils KeyValueStore through the methods it inherits from PreferenceModel, which is backed by
 * the preference file named "tapad_storage" and opened from the given Context.
 */
package store;

import android.content.Context;

import prefs.PreferenceModel;

/**
 * KeyValueStore in the SDK's preference file.
 */
public class PreferenceStore extends PreferenceModel implements KeyValueStore {
    public PreferenceStore(Context context) {
        super(context, "tapad_storage");
    }
}
