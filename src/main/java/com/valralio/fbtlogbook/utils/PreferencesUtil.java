/*
 * Static helpers over the default SharedPreferences of the given context. They give typed getters
 * and setters for strings, booleans and longs, plus get and put, which store any object as its
 * Gson JSON text. Each setter writes with apply.
 */
package com.valralio.fbtlogbook.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

/**
 * Reads and writes the app's default SharedPreferences. Objects are kept as JSON text under their
 * key; get returns null when the key holds nothing.
 */
public class PreferencesUtil {

    /**
     * One Gson serves all calls; Gson instances can be shared across threads.
     */
    private static final Gson gson = new Gson();

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static <T> T get(Context context, String key, Class<T> type) {
        // A missing key yields null text, which Gson parses to null instead of throwing.
        return gson.fromJson(prefs(context).getString(key, null), type);
    }

    public static void put(Context context, String key, Object value) {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // get right after sees the new value.
        prefs(context).edit().putString(key, gson.toJson(value)).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBool(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBool(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static boolean contains(Context context, String key) {
        return prefs(context).contains(key);
    }
}
