/*
 * Wraps one process-wide MMKV default store behind typed getters and setters, each with a fixed
 * default for missing keys. The store is opened when the instance is first created, so
 * MMKV.initialize, which SysMangerImpl.init calls, must run before the first getInstance.
 * MMKVConstant holds the keys that SysMangerImpl and TimerService share.
 */
package com.jd.systempal.core.utils;

import com.tencent.mmkv.MMKV;

/**
 * 说明:mmkv工具类
 *
 */
public class MMKVUtil {

    private static MMKVUtil mmkvUtil;
    private MMKV mmkv = MMKV.defaultMMKV();


    /**
     * synchronized keeps two threads from creating separate instances on first use.
     */
    public static synchronized MMKVUtil getInstance() {
        if (mmkvUtil == null) {
            mmkvUtil = new MMKVUtil();
        }
        return mmkvUtil;
    }

    /**
     * 获取int值
     *
     * @param key key
     * @return 值，默认0
     */
    public int getInt(String key) {
        return mmkv.getInt(key, 0);
    }

    /**
     * 保存int值
     *
     * @param key     key
     * @param value   值
     */
    public void setInt(String key, int value) {
        mmkv.putInt(key, value);
    }

    public String getString(String key) {
        // Returns "" for a missing key, which TimerService treats as no timer set.
        return mmkv.getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return mmkv.getString(key, defaultValue);
    }

    public void setString(String key, String value) {
        mmkv.putString(key, value);
    }

    public long getLong(String key) {
        return mmkv.getLong(key, 0);
    }

    public void setLong(String key, long value) {
        mmkv.putLong(key, value);
    }

    public void setBoolean(String key, boolean value) {
        mmkv.putBoolean(key, value);
    }

    public boolean getBoolean(String key) {
        return mmkv.getBoolean(key, false);
    }



    public void clearAll() {
        // Removes every key, including the timer line and the stored version code, so the next
        // monitoringSoftwareUpgrade acts as a first run.
        mmkv.clearAll();
    }

    /**
     * 设置睡眠type
     * @param key
     * @param value
     */
    public void setSleepType(String key, int value) {
        mmkv.putInt(key, value);
    }


    /**
     * 获取睡眠type
     * @param key
     * @return 睡眠type，默认-1
     */
    public int getSleepType(String key) {
        return mmkv.getInt(key, -1);
    }

    public class MMKVConstant{
        public static final String KEY_TIMER = "KEY_TIMER";

        /**
         * The app's version code kept by SysMangerImpl.monitoringSoftwareUpgrade at its last call.
         */
        public static final String KEY_VERSION_CODE = "KEY_VERSION_CODE";
    }

}
