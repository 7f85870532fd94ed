/*
 * Exercises the log capture jobs: writing the android and kernel logs into rotating folders,
 * handing them line by line to callbacks, and stopping each job independently. Each test polls the
 * folders or callback lists with waitFor until output appears, closes a job, and then uses
 * assertStops to show that the job writes nothing more. Every test closes what it opened so that
 * no writer keeps running into the next test.
 */
package com.jd.systempal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jd.systempal.core.utils.LogcatUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/** The log jobs, against the logcat stand-in in stubs/bin. */
@RunWith(RobolectricTestRunner.class)
public class LogJobsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * One singleton is shared by every test, which is why each job opened here is closed again
     * before the test ends.
     */
    private final SysMangerImpl sys = SysMangerImpl.getInstance();

    @Before
    public void setUp() {
        // Robolectric hands out a fresh Application for each test, so the manager is
        // re-initialised with the current one.
        sys.init(RuntimeEnvironment.getApplication());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 30 seconds; on timeout the assertion fails the test instead
        // of letting it hang.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static long size(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        // listFiles returns null for an absent or unreadable folder, which counts here as size 0.
        for (File file : files == null ? new File[0] : files) {
            size += file.length();
        }
        return size;
    }

    /** Waits for a writer that was told to stop, then checks that nothing more comes. */
    private static void assertStops(LongSupplier written) throws InterruptedException {
        // The first sleep lets a line already in flight land after the close call; the second 300
        // ms window must then show no growth.
        Thread.sleep(300);
        long before = written.getAsLong();
        Thread.sleep(300);
        assertEquals(before, written.getAsLong());
    }

    private static String firstLine(File dir) throws Exception {
        // listFiles gives no order, so this reads an arbitrary file; callers only check a suffix
        // or use a folder holding one file.
        return Files.readAllLines(dir.listFiles()[0].toPath()).get(0);
    }

    @Test
    public void androidLogRotatesInItsFolderAndStopsOnClose() throws Exception {
        File dir = temp.newFolder("android");
        // The last argument caps the folder at two files, and the wait loop below checks that cap
        // while the first file is rotated away.
        sys.openLogcatLog(dir.getPath(), 1, 2);
        waitFor(() -> size(dir) > 0);
        // Names a file present early on; the next wait ends once rotation has deleted that file.
        String oldest = dir.list()[0];
        waitFor(() -> {
            // Checked on every poll, so the two-file cap must hold throughout rotation and not
            // only at the end.
            assertTrue(dir.list().length <= 2);
            return !new File(dir, oldest).exists();
        });
        sys.closeLogcatLog();
        assertStops(() -> size(dir));
        // The suffix shows which buffers fed the file; the kernel test below expects " of kernel"
        // instead.
        assertTrue(firstLine(dir).endsWith(" of main system crash"));
    }

    @Test
    public void logFileWriterEndsWhenTheLogEnds() throws Exception {
        File dir = temp.newFolder("ended");
        // logRunnable blocks the calling thread until its command's output ends, so it runs on its
        // own thread; echo prints one line and exits.
        Thread thread = new Thread(() -> LogcatUtil.INTENCE.logRunnable("echo one line", dir.getPath(), 1024, 10));
        thread.start();
        // Waits at most 5 s; if the runnable is still blocked, isAlive fails the test and the
        // finally interrupts the thread.
        thread.join(5_000);
        try {
            assertFalse(thread.isAlive());
            assertEquals("one line", firstLine(dir));
            // A single line fits in one file, so no rotation took place.
            assertEquals(1, dir.list().length);
        } finally {
            thread.interrupt();
        }
    }

    @Test
    public void systemLogGoesToFilesAndClosingItLeavesTheAndroidLogRunning() throws Exception {
        File android = temp.newFolder("android");
        File kernel = temp.newFolder("kernel");
        sys.openLogcatLog(android.getPath(), 1, 10);
        sys.openSystemLog(kernel.getPath(), 1, 10);
        // Both jobs run at once in separate folders, so closing one can be checked against the
        // other.
        waitFor(() -> size(kernel) > 0 && size(android) > 0);
        sys.closeSystemLog();
        assertStops(() -> size(kernel));
        assertTrue(firstLine(kernel).endsWith(" of kernel"));
        // Size once the kernel job has stopped; the android log must still grow past it.
        long android1 = size(android);
        waitFor(() -> size(android) > android1);
        sys.closeLogcatLog();
        assertStops(() -> size(android));
    }

    @Test
    public void logsReachTheirCallBacksUntilEachIsClosed() throws Exception {
        List<String> logcat = new CopyOnWriteArrayList<>();
        List<String> system = new CopyOnWriteArrayList<>();
        // Each callback receives a code and a line; the last assertions expect code 0 and a first
        // line numbered 1.
        sys.openLogcatLogByCallBack((code, line) -> logcat.add(code + " " + line));
        sys.openSystemLogByCallBack((code, line) -> system.add(code + " " + line));
        // More than ten lines each shows that both readers keep streaming instead of delivering a
        // single line.
        waitFor(() -> logcat.size() > 10 && system.size() > 10);
        sys.closeSystemLogByCallBack();
        assertStops(system::size);
        int logcatCount = logcat.size();
        waitFor(() -> logcat.size() > logcatCount);
        sys.closeLogcatLogByCallBack();
        assertStops(logcat::size);
        assertTrue(logcat.get(0), logcat.get(0).matches("0 .* line 1 of main system crash"));
        assertTrue(system.get(0), system.get(0).matches("0 .* line 1 of kernel"));
    }

    @Test
    public void logcatSystemWritesBothLogsUntilStopped() throws Exception {
        // startLogcatSystem writes to fixed locations, not to test folders: LogcatUtil's android
        // path and KERNEL_LOG beside it.
        File android = new File(LogcatUtil.INTENCE.getAndroidPath());
        File kernel = new File(android.getParentFile(), "KERNEL_LOG");
        LogcatUtil.INTENCE.startLogcatSystem();
        try {
            waitFor(() -> size(android) > 0 && size(kernel) > 0);
        } finally {
            // true halts both writers; setting it back to false afterwards leaves the shared
            // INTENCE instance usable by later tests.
            LogcatUtil.INTENCE.setStopLogThread(true);
            assertStops(() -> size(android) + size(kernel));
            LogcatUtil.INTENCE.setStopLogThread(false);
        }
    }
}
