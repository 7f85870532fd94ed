/*
 * Stand-in for the device vendor's system API, which no registry serves. It only logs each call with its
 * arguments under the tag "SignwayManager", so that the example and the tests see what the device was told;
 * install, uninstall and screenshot also report or make what the device would.
 */
package android.os.signwaymanager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class SignwayManager {

    private static final String TAG = "SignwayManager";

    private final Context context;

    private SignwayManager(Context context) {
        this.context = context;
    }

    public static SignwayManager getInstance(Context context) {
        return new SignwayManager(context);
    }

    private static void told(String name, Object... args) {
        Log.i(TAG, name + Arrays.toString(args));
    }

    public void shutDown() {
        told("shutDown");
    }

    public void reboot() {
        told("reboot");
    }

    public void setPowerOffTime(int index, int year, int month, int day, int hour, int minute) {
        told("setPowerOffTime", index, year, month, day, hour, minute);
    }

    public void setPowerOnTime(int index, int year, int month, int day, int hour, int minute) {
        told("setPowerOnTime", index, year, month, day, hour, minute);
    }

    public void hideStatusBar(boolean hide) {
        told("hideStatusBar", hide);
    }

    /** @return whether the APK named by the path and file name was there to install */
    public boolean silentInstallApk(String path, String apkName) {
        told("silentInstallApk", path, apkName);
        return new File(path, apkName).isFile();
    }

    /** @return whether the package was installed, as the PackageManager says */
    public boolean silentUninstallApk(String packageName) {
        told("silentUninstallApk", packageName);
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Writes a plain grey image the size of the display to path. */
    public void takeScreenshot(String path, int displayId) {
        told("takeScreenshot", path, displayId);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "takeScreenshot: " + e);
        }
    }

    public void upgradeSystem(String path) {
        told("upgradeSystem", path);
    }
}
