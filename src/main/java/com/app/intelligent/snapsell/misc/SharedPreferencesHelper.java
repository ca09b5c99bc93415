package com.app.intelligent.snapsell.misc;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Plain values kept in the preferences named after the package.
 */
public class SharedPreferencesHelper {

    /**
     * Every key lives in one private file named after the package.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /** The stored time, or the epoch when nothing is stored under key. */
    public static Date getDateTime(Context context, String key) {
        return new Date(preferences(context).getLong(key, 0L));
    }

    public static void set(Context context, String key, long value) {
        // apply returns at once and writes to disk in the background.
        preferences(context).edit().putLong(key, value).apply();
    }
}
