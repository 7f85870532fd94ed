/*
 * Exposes device control as one process-wide instance: power, brightness, volume, timed power off
 * and on, the status bar, log capture, silent app install, screenshots and firmware upgrade. Most
 * calls are handed straight to SignwayManager, Settings.System or AudioManager using the Context
 * stored by init, so init has to run first. Timer settings are only written to MMKV here as a
 * comma-separated line. TimerService, started by init, reads that line and programs the power
 * times. Each log capture runs on its own thread, kept in a field so the matching close call can
 * interrupt it.
 */
package com.jd.systempal.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Environment;
import android.os.PowerManager;
import android.os.signwaymanager.SignwayManager;
import android.provider.Settings;
import android.util.Log;

import com.jd.systempal.core.bean.TimerInfo;
import com.jd.systempal.core.listener.OnHandleApkListener;
import com.jd.systempal.core.listener.OnLogcatCallBack;
import com.jd.systempal.core.listener.OnScreenshotListener;
import com.jd.systempal.core.listener.OnSoftwareUpgradeListener;
import com.jd.systempal.core.listener.OnSystemLogCallBack;
import com.jd.systempal.core.service.TimerService;
import com.jd.systempal.core.utils.FileUtil;
import com.jd.systempal.core.utils.LogcatUtil;
import com.jd.systempal.core.utils.MMKVUtil;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：系统设置操作接口定义，接口实现
 */
public class SysMangerImpl implements ISysManager {

    private final String TAG = SysMangerImpl.class.getSimpleName();

    /**
     * 安装、卸载结果：成功、失败
     */
    public static final int RESULT_DONE = 0;
    public static final int RESULT_FAILED = -1;

    private Context mContext;

    /**
     * 各日志的线程，关闭时停止
     */
    private Thread logcatThread;
    /**
     * Each of these four fields holds only the thread from the latest matching open call. A second
     * open replaces the reference, and close then interrupts only the newer thread.
     */
    private Thread logcatCallBackThread;
    private Thread systemLogThread;
    private Thread systemLogCallBackThread;

    /**
     * The nested holder class is loaded on the first getInstance call, so the JVM's class
     * initialization creates INSTANCE lazily and exactly once without explicit locking.
     */
    private static class Holder {
        private static final SysMangerImpl INSTANCE = new SysMangerImpl();
    }

    public final static SysMangerImpl getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Must be called before any method that uses mContext; only shutdown checks for null, the rest
     * throw NullPointerException if init was skipped. It also readies MMKV and starts TimerService.
     */
    public void init(Context context) {
        mContext = context;
        MMKV.initialize(context);
        context.startService(new Intent(context, TimerService.class));
    }


    /**
     * ************************************************** 定时关机、重启 *****************************************************
     */

    public void shutdown() {
        // Unlike the other methods here, shutdown returns quietly when init has not run.
        if (mContext == null) {
            Log.i(TAG, "shutdown ---- > mContext == null");
            return;
        }
        SignwayManager.getInstance(mContext).shutDown();
    }
    public void reboot() {
        SignwayManager.getInstance(mContext).reboot();
    }

    /**
     * Writes the system-wide brightness setting directly; without permission to write system
     * settings, Settings.System.putInt throws.
     */
    public void setScreenBrightness(int value) {
        Settings.System.putInt(mContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, value);
    }

    /**
     * The getInt overload without a default is used, so SettingNotFoundException is thrown when
     * the brightness setting has no stored value.
     */
    public int getScreenBrightness() throws Settings.SettingNotFoundException {
        Log.i(TAG, "getScreenBrightness ---- > ");
        return Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS);
    }

    /**
     * Sets the music stream volume as a volume index for that stream, not a percentage. Flags 0
     * means no volume UI is shown and no sound is played.
     */
    public void setCurrentVolume(int value) {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
    }

    /**
     * Reads the same music stream that setCurrentVolume writes.
     */
    public int getCurrentVolume() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * 添加定时开关机
     *
     * @param offTime
     * @param onTime
     * @param week
     */
    public void addTimerSwitch(String offTime, String onTime, int[] week) {

        // Any array other than exactly seven day entries is silently ignored, because TimerService
        // reads nine comma-separated fields from the stored line.
        if (week == null || week.length != 7) {
            return;
        }
        List<TimerInfo> list = new ArrayList<>();

        for (int i = 0; i < week.length; i++) {
            TimerInfo model = new TimerInfo();
            model.setOffTime(offTime);
            model.setOnTime(onTime);
            model.setWeek(week[i]);
            list.add(model);
        }
        StringBuffer timerInfo = new StringBuffer();
        // The stored format is offTime,onTime followed by the seven day flags; ("22:00", "07:30",
        // {1,1,1,1,1,0,0}) becomes "22:00,07:30,1,1,1,1,1,0,0". TimerService splits on commas, so
        // the times must not contain commas, and only a flag of 1 turns a day on.
        timerInfo.append(offTime).append(",")
                 .append(onTime).append(",")
                 .append(week[0]).append(",")
                 .append(week[1]).append(",")
                 .append(week[2]).append(",")
                 .append(week[3]).append(",")
                 .append(week[4]).append(",")
                 .append(week[5]).append(",")
                 .append(week[6]);

        // Only the preference is saved here; the hardware power times are written when
        // TimerService.onStartCommand next runs.
        MMKVUtil.getInstance().setString(MMKVUtil.MMKVConstant.KEY_TIMER, timerInfo.toString());

    }

    /**
     * 移除定时开关机
     */
    public void removeTimerSwitch() {
        // The empty string makes TimerService skip scheduling. The four calls below zero both
        // slots, 0 and 1, which TimerService uses for today and tomorrow.
        MMKVUtil.getInstance().setString(MMKVUtil.MMKVConstant.KEY_TIMER, "");
        SignwayManager.getInstance(mContext).setPowerOffTime(0, 0, 0, 0, 0, 0);
        SignwayManager.getInstance(mContext).setPowerOffTime(1, 0, 0, 0, 0, 0);
        SignwayManager.getInstance(mContext).setPowerOnTime(0, 0, 0, 0, 0, 0);
        SignwayManager.getInstance(mContext).setPowerOnTime(1, 0, 0, 0, 0, 0);
    }


    public void hideStatusBar(boolean hide) {
        SignwayManager.getInstance(mContext).hideStatusBar(hide);
    }

    /**
     * 打开logcat
     *
     * @param fileSavePath
     * @param singleFileMaxSize
     * @param folderCacheMaxSize
     */
    public void openLogcatLog(String fileSavePath, int singleFileMaxSize, int folderCacheMaxSize) {
        // kernel=false selects the main, system and crash buffers; the sizes are megabytes and are
        // converted in LogcatUtil.startLog.
        logcatThread = LogcatUtil.INTENCE.startLog(false, fileSavePath, singleFileMaxSize, folderCacheMaxSize);
    }

    /**
     * 关闭logcat
     */
    public void closeLogcatLog() {
        // stopLog only interrupts the thread; the writing loop ends when it next checks, which
        // happens after another log line is read.
        LogcatUtil.INTENCE.stopLog(logcatThread);
    }

    /**
     * 打开logcat
     *
     * @param onLogcatCallBack
     */
    public void openLogcatLogByCallBack(OnLogcatCallBack onLogcatCallBack) {
        // The listener receives (0, line) for each log line and (-1, null) if starting or reading
        // fails.
        logcatCallBackThread = LogcatUtil.INTENCE.startLogCallBack(false, onLogcatCallBack::onResult);
    }

    /**
     * 关闭logcat
     */
    public void closeLogcatLogByCallBack() {
        LogcatUtil.INTENCE.stopLog(logcatCallBackThread);
    }

    /**
     * 打开系统日志
     *
     * @param fileSavePath
     * @param singleFileMaxSize
     * @param folderCacheMaxSize
     */
    public void openSystemLog(String fileSavePath, int singleFileMaxSize, int folderCacheMaxSize) {
        // Same as openLogcatLog but with kernel=true, so the kernel buffer is captured instead.
        systemLogThread = LogcatUtil.INTENCE.startLog(true, fileSavePath, singleFileMaxSize, folderCacheMaxSize);
    }

    /**
     * 关闭系统日志
     */
    public void closeSystemLog() {
        LogcatUtil.INTENCE.stopLog(systemLogThread);
    }

    /**
     * 打开系统日志
     *
     * @param onSystemLogCallBack
     */
    public void openSystemLogByCallBack(OnSystemLogCallBack onSystemLogCallBack) {
        // Streams kernel buffer lines to the listener in the same (code, line) form as
        // openLogcatLogByCallBack.
        systemLogCallBackThread = LogcatUtil.INTENCE.startLogCallBack(true, onSystemLogCallBack::onResult);
    }

    /**
     * 关闭系统日志
     */
    public void closeSystemLogByCallBack() {
        LogcatUtil.INTENCE.stopLog(systemLogCallBackThread);
    }

    public void getTraceFile(String fileSavePath) {
        // Copies the fixed ANR trace file path to fileSavePath.
        FileUtil.copyFile("/data/anr/traces.txt", fileSavePath);
    }

    public void installAPK(String fileSavePath, String apkName, OnHandleApkListener onHandleApkListener) {
        // The listener is called on the calling thread right after silentInstallApk returns.
        // apkName is passed back so one listener can tell results apart.
        boolean done = SignwayManager.getInstance(mContext).silentInstallApk(fileSavePath,apkName);
        onHandleApkListener.onResult(done ? RESULT_DONE : RESULT_FAILED, apkName);
    }


    public void uninstallAPK(String appName, OnHandleApkListener onHandleApkListener) {
        boolean done = SignwayManager.getInstance(mContext).silentUninstallApk(appName);
        onHandleApkListener.onResult(done ? RESULT_DONE : RESULT_FAILED, appName);
    }


    public void takeScreenshot(OnScreenshotListener onScreenshotListener) {
        // The screenshot goes to one fixed file under external storage, which is then decoded.
        // BitmapFactory.decodeFile gives null if that file cannot be decoded, and the listener
        // receives that null.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ttt.png";
        SignwayManager.getInstance(mContext).takeScreenshot(path, 0);
        onScreenshotListener.onScreenshot(BitmapFactory.decodeFile(path));
    }

    public void installFirmwarePackage(String path) {
        SignwayManager.getInstance(mContext).upgradeSystem(path);
    }

    /**
     * Reboots into recovery mode through PowerManager, which needs the REBOOT permission.
     */
    public void recovery() {
        ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).reboot("recovery");
    }

    /**
     * 应用版本号与上次记录的不同时回调旧、新版本号，然后记录当前版本号；第一次只记录
     */
    public void monitoringSoftwareUpgrade(OnSoftwareUpgradeListener onSoftwareUpgradeListener) {
        int versionNew;
        try {
            // Reads the installed versionCode of this app's own package.
            versionNew = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "monitoringSoftwareUpgrade: " + e);
            return;
        }
        int versionOld = MMKVUtil.getInstance().getInt(MMKVUtil.MMKVConstant.KEY_VERSION_CODE);
        // A stored 0 is MMKVUtil's default for a missing key and marks the first run. Example:
        // stored 12 and installed 13 calls onUpgrade(12, 13), then 13 is saved, so the next call
        // with 13 does nothing.
        if (versionOld != 0 && versionOld != versionNew) {
            onSoftwareUpgradeListener.onUpgrade(versionOld, versionNew);
        }
        MMKVUtil.getInstance().setInt(MMKVUtil.MMKVConstant.KEY_VERSION_CODE, versionNew);
    }
}
