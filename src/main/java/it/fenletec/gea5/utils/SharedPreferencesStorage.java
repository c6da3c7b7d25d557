/*
 * Read-only wrapper over one app-private SharedPreferences file, opened once in the constructor.
 */
package it.fenletec.gea5.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named preferences file of the app.
 */
public class SharedPreferencesStorage {
    private final SharedPreferences preferences;

    public SharedPreferencesStorage(Context context, String fileName) {
        preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    /**
     * Returns defaultValue when the key is missing; a key stored with another type makes
     * getBoolean throw ClassCastException.
     */
    public boolean get(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Same rules as the boolean overload, with getString.
     */
    public String get(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}
