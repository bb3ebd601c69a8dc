/*
 * Opens the app's private preferences file and writes string values to it.
 */
package com.jieli.component.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences file.
 */
public class PreferencesHelper {
    private static final String NAME = "jl_preferences";

    public static SharedPreferences getSharedPreferences(Context context) {
        // Every caller gets the same named file in private mode.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void putStringValue(Context context, String key, String value) {
        // apply commits the change in memory now and writes it to disk in the background.
        getSharedPreferences(context).edit().putString(key, value).apply();
    }
}
