package com.jd.systempal.core;

import android.provider.Settings;

/**
 * 功能描述：系统设置操作接口定义
 *
 */
public interface ISysManager {

    /***************************************************** 系统设置 ***********************************************************/

    /**
     * 系统关机
     */
    void shutdown();

    /**
     * 系统重启
     */
    void reboot();

    /**
     * 调节亮度
     *
     * @param value
     */
    void setScreenBrightness(int value);


    /**
     * 获取亮度
     */
    int getScreenBrightness() throws Settings.SettingNotFoundException;
    /**
     * 调节音量
     *
     * @param value
     */
    void setCurrentVolume(int value);

    /**
     * 获取音量
     */
    int getCurrentVolume();

    /**
     * 添加定时开关机
     *
     * @param offTime
     * @param onTime
     * @param week
     */
    void addTimerSwitch(String offTime, String onTime, int[] week);

    /**
     * 移除定时开关机
     */
    void removeTimerSwitch();

    /**
     * 隐藏或显示状态栏
     *
     * @param hide true:隐藏
     */
    void hideStatusBar(boolean hide);


    /**
     * 打开logcat
     *
     * @param filePath           文件路径
     * @param singleFileMaxSize  单个文件最大M
     * @param folderCacheMaxSize 文件夹内最大M
     */
    void openLogcatLog(String filePath, int singleFileMaxSize, int folderCacheMaxSize);

    /**
     * 关闭logcat
     */
    void closeLogcatLog();

}
