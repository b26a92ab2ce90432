/*
 * Keeps one SharedPreferences file named DataStorage behind a static instance tied to the
 * application context.
 */
package com.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String key/value store on SharedPreferences, one per application.
 */
public class DataStorage {
    private static DataStorage instance;
    private final Context context;
    private final SharedPreferences preferences;

    private DataStorage(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("DataStorage", Context.MODE_PRIVATE);
    }

    public static synchronized DataStorage getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Rebuilds the instance when a different application context arrives, so callers may pass
        // any Context.
        if (instance == null || instance.context != app) instance = new DataStorage(app);
        return instance;
    }

    public void setString(String key, String value) {
        // apply writes to disk in the background, but a getString right after it already sees the
        // new value.
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String def) {
        return preferences.getString(key, def);
    }
}
