/*
 * Checks SysMangerImpl one call at a time. Most tests compare the calls that SignwayManager logged
 * under its own tag, read back in order by deviceTold. Others use Robolectric shadows for started
 * services, reboot reasons and package info. Robolectric resets ShadowLog between tests, so each
 * test sees only its own device calls, and setUp re-initialises the shared singleton first.
 */
package com.jd.systempal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.PowerManager;

import com.jd.systempal.core.listener.OnHandleApkListener;
import com.jd.systempal.core.listener.OnSoftwareUpgradeListener;
import com.jd.systempal.core.service.TimerService;
import com.jd.systempal.core.utils.MMKVUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SysMangerImplTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same singleton serves every test; setUp binds it to the current Application.
     */
    private final SysMangerImpl sys = SysMangerImpl.getInstance();

    @Before
    public void setUp() {
        sys.init(app);
    }

    /** What the device stand-in was told, in order. */
    public static List<String> deviceTold() {
        // Each message is the call name followed by Arrays.toString of its arguments, e.g.
        // hideStatusBar(true) logs "hideStatusBar[true]" and shutDown() logs "shutDown[]".
        List<String> told = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SignwayManager")) {
            told.add(item.msg);
        }
        return told;
    }

    @Test
    public void initKeepsContextReadiesMmkvAndStartsTimerService() {
        // setUp's init has already started TimerService, so it is the next started service.
        assertEquals(TimerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Writing and reading back a value shows that init prepared the settings store.
        MMKVUtil.getInstance().setInt("init", 7);
        assertEquals(7, MMKVUtil.getInstance().getInt("init"));
    }

    @Test
    public void shutdownAndRebootTellTheDevice() {
        sys.shutdown();
        sys.reboot();
        assertEquals(Arrays.asList("shutDown[]", "reboot[]"), deviceTold());
    }

    @Test
    public void shutdownBeforeInitOnlyLogs() throws Exception {
        // Clearing the private mContext by reflection puts the singleton back into its pre-init
        // state; the next test's setUp restores it.
        Field context = SysMangerImpl.class.getDeclaredField("mContext");
        context.setAccessible(true);
        context.set(sys, null);
        sys.shutdown();
        assertTrue(deviceTold().isEmpty());
        // The warning is the first entry logged under the manager's own tag.
        assertEquals("shutdown ---- > mContext == null", ShadowLog.getLogsForTag("SysMangerImpl").get(0).msg);
    }

    @Test
    public void brightnessAndVolumeReadBackThroughTheInterface() throws Exception {
        // Called through ISysManager, so the test compiles only if the interface declares these
        // four methods.
        ISysManager manager = sys;
        manager.setScreenBrightness(123);
        assertEquals(123, manager.getScreenBrightness());
        manager.setCurrentVolume(5);
        assertEquals(5, manager.getCurrentVolume());
    }

    @Test
    public void statusBarAndFirmwareTellTheDevice() {
        sys.hideStatusBar(true);
        sys.installFirmwarePackage("/sdcard/update.zip");
        assertEquals(Arrays.asList("hideStatusBar[true]", "upgradeSystem[/sdcard/update.zip]"), deviceTold());
    }

    @Test
    public void traceFileIsCopiedOnlyWhenThere() throws Exception {
        // A fixed path on the host file system; the test creates it only for the second half and
        // removes whatever it made.
        File trace = new File("/data/anr/traces.txt");
        File dest = new File(temp.getRoot(), "trace.txt");
        // The trace must be absent at first, or the no-copy half would prove nothing.
        assertFalse(trace.exists());
        sys.getTraceFile(dest.getPath());
        assertFalse(dest.exists());

        List<File> made = new ArrayList<>();
        // Walks up from /data/anr to the first existing folder and records each missing one
        // outermost first, so the finally deletes them innermost first.
        for (File dir = trace.getParentFile(); !dir.exists(); dir = dir.getParentFile()) {
            made.add(0, dir);
        }
        try {
            trace.getParentFile().mkdirs();
            Files.write(trace.toPath(), "ANR in com.example".getBytes(StandardCharsets.UTF_8));
            sys.getTraceFile(dest.getPath());
            assertEquals("ANR in com.example", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));
        } finally {
            trace.delete();
            for (int i = made.size() - 1; i >= 0; i--) {
                made.get(i).delete();
            }
        }
    }

    @Test
    public void installAndUninstallReportTheOutcome() throws Exception {
        List<String> results = new ArrayList<>();
        String dir = temp.getRoot().getPath();
        temp.newFile("app.apk");
        OnHandleApkListener listener = (code, name) -> results.add(code + " " + name);
        // Code 0 means success and -1 failure: app.apk exists but missing.apk does not, and
        // uninstalling this app succeeds because PackageManager knows its package.
        sys.installAPK(dir, "app.apk", listener);
        sys.installAPK(dir, "missing.apk", listener);
        sys.uninstallAPK(app.getPackageName(), listener);
        sys.uninstallAPK("com.example.missing", listener);
        assertEquals(Arrays.asList("0 app.apk", "-1 missing.apk", "0 " + app.getPackageName(),
                "-1 com.example.missing"), results);
        // Only the install's device message is checked; it passes the folder and the file name
        // separately.
        assertEquals("silentInstallApk[" + dir + ", app.apk]", deviceTold().get(0));
    }

    @Test
    public void screenshotReachesTheListenerAsABitmap() {
        Bitmap[] shot = new Bitmap[1];
        sys.takeScreenshot(bitmap -> shot[0] = bitmap);
        // The screenshot is written to ttt.png on external storage for display 0, and the listener
        // then receives a Bitmap as wide as the display.
        File file = new File(Environment.getExternalStorageDirectory(), "ttt.png");
        assertEquals(Arrays.asList("takeScreenshot[" + file + ", 0]"), deviceTold());
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, shot[0].getWidth());
    }

    @Test
    public void recoveryRebootsIntoRecovery() {
        sys.recovery();
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        assertEquals(Arrays.asList("recovery"), shadowOf(power).getRebootReasons());
    }

    @Test
    public void softwareUpgradeReportsAChangedVersionCode() {
        // Clearing the store removes any version saved by earlier calls, so the first call below
        // only records a baseline.
        MMKVUtil.getInstance().clearAll();
        List<String> upgrades = new ArrayList<>();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        OnSoftwareUpgradeListener listener = (versionOld, versionNew) -> upgrades.add(versionOld + ">" + versionNew);
        // Robolectric's mutable PackageInfo lets the test change this app's versionCode between
        // calls.
        info.versionCode = 1;
        sys.monitoringSoftwareUpgrade(listener);
        assertTrue(upgrades.isEmpty());
        info.versionCode = 2;
        // Going from 1 to 2 reports "1>2" once; the repeated call finds 2 already stored and
        // reports nothing.
        sys.monitoringSoftwareUpgrade(listener);
        sys.monitoringSoftwareUpgrade(listener);
        assertEquals(Arrays.asList("1>2"), upgrades);
    }

    @Test
    public void settingsStoreKeepsValuesAndDefaults() {
        MMKVUtil mmkv = MMKVUtil.getInstance();
        mmkv.clearAll();
        // Defaults for absent keys are 0, the empty string, the given default, 0L, false, and -1
        // from getSleepType.
        assertEquals(0, mmkv.getInt("i"));
        assertEquals("", mmkv.getString("s"));
        assertEquals("d", mmkv.getString("s", "d"));
        assertEquals(0L, mmkv.getLong("l"));
        assertFalse(mmkv.getBoolean("b"));
        assertEquals(-1, mmkv.getSleepType("sleep"));

        mmkv.setInt("i", 3);
        mmkv.setString("s", "v");
        // 1L << 40 is beyond int range, so reading it back shows that longs keep their full width.
        mmkv.setLong("l", 1L << 40);
        mmkv.setBoolean("b", true);
        mmkv.setSleepType("sleep", 0);
        assertEquals(3, mmkv.getInt("i"));
        assertEquals("v", mmkv.getString("s", "d"));
        assertEquals(1L << 40, mmkv.getLong("l"));
        assertTrue(mmkv.getBoolean("b"));
        assertEquals(0, mmkv.getSleepType("sleep"));

        // clearAll returns every type, the sleep type included, to its default.
        mmkv.clearAll();
        assertEquals(0, mmkv.getInt("i"));
        assertEquals(-1, mmkv.getSleepType("sleep"));
    }
}
