/*
 * Small working replacement for com.tencent:mmkv, which is served only as an Android AAR whose native library
 * cannot load on the JVM. Values persist in the SharedPreferences of the context that initialize last got.
 */
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

public class MMKV {

    private static Context context;

    /**
     * Unlike MMKV, whose initialize returns its root folder, this stub returns nothing and only
     * keeps the context.
     */
    public static void initialize(Context context) {
        MMKV.context = context;
    }

    public static MMKV defaultMMKV() {
        return new MMKV();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences().edit().putInt(key, value).commit();
    }

    public String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences().edit().putString(key, value).commit();
    }

    public long getLong(String key, long defaultValue) {
        return preferences().getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences().edit().putLong(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).commit();
    }

    public void clearAll() {
        preferences().edit().clear().commit();
    }
}
