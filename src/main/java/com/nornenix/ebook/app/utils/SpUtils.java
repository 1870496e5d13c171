/*
 * Singleton wrapper around one private SharedPreferences file; each read and write looks the file
 * up again through the application context, and writes use apply, which updates memory at once and
 * saves to disk in the background.
 */
package com.nornenix.ebook.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.nornenix.ebook.app.app.AppContext;

/**
 * The app's settings: one SharedPreferences file of AppContext.
 */
public class SpUtils {
    private static final String SP_NAME = "ebook_config";
    private static SpUtils instance;

    public static SpUtils getInstance() {
        if (instance == null) {
            synchronized (SpUtils.class) {
                if (instance == null) {
                    instance = new SpUtils();
                }
            }
        }
        return instance;
    }

    private SpUtils() {
    }

    /**
     * Fetched on every call instead of cached, so AppContext must be set up before any getter or
     * setter runs.
     */
    private SharedPreferences getSp() {
        return AppContext.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return getSp().getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return getSp().getBoolean(key, defValue);
    }

    public void putString(String key, String value) {
        // Putting a null value removes the key.
        getSp().edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        getSp().edit().putBoolean(key, value).apply();
    }

    public boolean contains(String key) {
        return getSp().contains(key);
    }
}
