/*
 * Keeps app-wide strings in one private SharedPreferences file through a static field, so init
 * must run once before any get or set.
 */
package com.eltevan.haitao.view;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalStorage {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("local_storage", Context.MODE_PRIVATE);
    }

    public static Object get(String key) {
        // Gives null for a key never set; a stored value always comes back as a String.
        return preferences.getString(key, null);
    }

    public static void set(String key, String value) {
        // apply updates memory at once and writes to disk later, so a get straight after set
        // already sees the new value.
        preferences.edit().putString(key, value).apply();
    }
}
