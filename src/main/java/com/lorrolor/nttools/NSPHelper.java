/*
 * Wraps one private SharedPreferences file named by the constructor. putString stores a value with
 * apply, which updates memory at once and writes to disk in the background.
 */
package com.lorrolor.nttools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 以 name 为文件名的 SharedPreferences
 */
public class NSPHelper {
    private final SharedPreferences sp;

    public NSPHelper(String name, Context context) {
        sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }
}
