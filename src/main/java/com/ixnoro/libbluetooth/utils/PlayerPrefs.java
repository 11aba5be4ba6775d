/*
 * Stores and reads booleans, integers and strings in one private SharedPreferences file named
 * after the class, which each call opens again by that name. Missing keys read as false, -1 unless
 * another default is given, or an empty string. Writers use apply, so a change is visible to later
 * reads at once and saved to disk in the background, and clearAll removes every key in that file.
 */
package com.ixnoro.libbluetooth.utils;

import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings("unused")
public class PlayerPrefs {

    private static final String TAG = PlayerPrefs.class.getSimpleName();

    public static class KeySet {
        public static String KEY_GPS_FORCE = "gps_force";
    }

    /**
     * Reading a key stored by a setter of another type throws ClassCastException, as with any
     * SharedPreferences read.
     */
    public static Boolean getBoolean(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, false);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static Integer getInteger(Context context, String key) {
        // A stored -1 cannot be told apart from a missing key; use the three-argument form with
        // another default when that matters.
        return getInteger(context, key, -1);
    }

    public static Integer getInteger(Context context, String key, int defValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, defValue);
    }

    public static void setInteger(Context context, String key, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static String getString(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "");
    }

    public static void setString(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void clearAll(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }
}
