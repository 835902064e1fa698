/*
 * A singleton bound to the application context maps each store number to a SharedPreferences file
 * named by a fixed prefix plus the number. save picks the typed put from the value's runtime class
 * and commits with apply. get reads through getAll and returns the default on a missing key or a
 * type mismatch.
 */
package com.meltara.clientcommon;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value stores backed by SharedPreferences, one file per store number. The stored type follows
 * the saved value; on get, a stored value of another type than the default gives the default.
 */
public class Prefs {
    private static final String FILE_PREFIX = "meltara_prefs_";

    private static Prefs sInstance;

    private final Context mContext;

    private Prefs(Context context) {
        mContext = context;
    }

    public static synchronized Prefs getInstance(Context context) {
        // Uses the application context so no Activity is held; falls back to the given context
        // when getApplicationContext is null.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A new instance is built only when the resolved context differs from the held one.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new Prefs(app);
        }
        return sInstance;
    }

    private SharedPreferences store(int store) {
        // Example: store 3 uses the file "meltara_prefs_3".
        return mContext.getSharedPreferences(FILE_PREFIX + store, Context.MODE_PRIVATE);
    }

    /**
     * Saving null removes the key.
     */
    public void save(int store, String key, Object value) {
        SharedPreferences.Editor editor = store(store).edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value.toString());
        }
        // apply updates memory at once and writes to disk in the background, so a get right after
        // already sees the value.
        editor.apply();
    }

    public Object get(int store, String key, Object def) {
        Object value = store(store).getAll().get(key);
        // Example: an Integer is stored and get is called with default 0L, a Long, so 0L is
        // returned. A null default returns whatever is stored.
        if (value == null || (def != null && !def.getClass().isInstance(value))) {
            return def;
        }
        return value;
    }
}
