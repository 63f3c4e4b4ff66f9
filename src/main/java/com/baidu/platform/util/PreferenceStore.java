/*
 * Wraps the application's private SharedPreferences file "bdp_pref_store" with get, put and remove
 * for strings and booleans.
 */
package com.baidu.platform.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's own key-value settings (SharedPreferences "bdp_pref_store"). */
public final class PreferenceStore {
    private final SharedPreferences prefs;

    private PreferenceStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("bdp_pref_store", Context.MODE_PRIVATE);
    }

    /**
     * Each call returns a new wrapper, but all of them read and write the same preferences file.
     */
    public static PreferenceStore getInstance(Context context) {
        return new PreferenceStore(context);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // commit writes to disk before it returns, so this blocks the calling thread until the
        // value is stored.
        prefs.edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public void remove(String key) {
        prefs.edit().remove(key).commit();
    }
}
