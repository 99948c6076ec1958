/*
 * init stores the application context once in a static field. getModel then opens a named
 * preferences file with it, giving a new PreferenceModel on each call. Writes use apply, so they
 * return before the data reaches disk.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named SharedPreferences file. Reading a missing key gives "" unless the caller passes
 * another default.
 */
public class PreferenceModel {
    /**
     * volatile, so a context set by init on one thread is seen by getModel on another. The
     * application context is preferred so that no activity is held.
     */
    private static volatile Context appContext;

    private final SharedPreferences preferences;

    protected PreferenceModel(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // A null context is ignored and any earlier one is kept.
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static boolean isInitialized() {
        return appContext != null;
    }

    /**
     * The model of the given file name, or null before init.
     */
    public static PreferenceModel getModel(String name) {
        Context context = appContext;
        return context != null ? new PreferenceModel(context, name) : null;
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
