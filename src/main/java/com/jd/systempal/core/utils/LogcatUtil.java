/*
 * Captures logcat output by running the logcat command as a child process and reading its output
 * on a background thread. logRunnable writes lines into rotating files in a folder: it starts a
 * new file once one reaches a size limit or has been written for an hour, and deletes the oldest
 * files so the folder keeps a fixed count. startLogCallBack instead hands each line to a callback.
 * Each folder's next file number sits in a map shared by all threads of the single enum instance.
 * A thread stops when stopLog interrupts it, and the shared stop flag ends every file-writing
 * loop.
 */
package com.jd.systempal.core.utils;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * logcat 单例枚举类
 *
 */
public enum LogcatUtil {
    /**
     * The single enum constant makes this a process-wide singleton, so the stop flag and the file
     * index map are shared by every caller.
     */
    INTENCE;


    private static final String TAG = "LogcatUtil";

    /**
     * Set from another thread and read in the loop, so it is volatile.
     */
    private volatile boolean stopLogThread = false;

    /**
     * 每个日志文件夹下一个文件的索引
     */
    private final Map<String, Integer> logIndex = new ConcurrentHashMap<>();

    /**
     * ------ Android日志 ------
     */
    private String androidPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ANDROID_LOG";

    /**
     * ------ 内核日志 ------
     */
    private String kernelPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "KERNEL_LOG";

    /**
     * ------ 基带日志 ------
     */
    private String radioPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "RADIO_LOG";

    /**
     * ANDROID_LOG_CMD android命令
     */
    private String ANDROID_LOG_CMD = "logcat -v time -b main -b system -b crash";

    /**
     * KERNEL_LOG_CMD 内核日志命令
     */
    private String KERNEL_LOG_CMD = "logcat -v time -b kernel";

    /**
     * 日志文件最大索引（用于循环在本地旧日志）
     */
    private int LOG_INDEX_MAX = 10;

    /**
     * LOG_LIMIT_SIZE 日志写入文件最大限制(byte == 32M)
     */
    private long LOG_LIMIT_SIZE = 32 * 1024 * 1024;

    /**
     * LOG_LIMIT_TIME 单个日志时间限制
     */
    private long LOG_LIMIT_TIME = 60 * 60 * 1000;


    private String kernelFileName = "kernel.txt";

    private String radioFileName = "radio.txt";

    public String getAndroidPath() {
        return androidPath;
    }


    /**
     * Once set true, the flag stays true until it is set false again. Every logRunnable loop,
     * including any started later, exits at its next check, while startLogCallBack threads ignore
     * the flag.
     */
    public void setStopLogThread(boolean stopLogThread) {
        this.stopLogThread = stopLogThread;
    }

    /**
     * 启动日志系统
     */
    public void startLogcatSystem() {

        // Starts the kernel and Android captures with the fixed folders, the 32 MB file limit and
        // at most 10 files. The threads are not returned, so only the shared stop flag can end
        // them.
        new Thread(kernelRunnable).start();
        new Thread(androidRunnable).start();
    }


    /**
     * ------ Android日志 ------
     */
    Runnable androidRunnable = new Runnable() {

        @Override
        public void run() {
            logRunnable(ANDROID_LOG_CMD, androidPath, LOG_LIMIT_SIZE, LOG_INDEX_MAX);
        }
    };

    /**
     * ------ 内核日志 ------
     */
    Runnable kernelRunnable = new Runnable() {

        @Override
        public void run() {
            logRunnable(KERNEL_LOG_CMD, kernelPath, LOG_LIMIT_SIZE, LOG_INDEX_MAX);
        }
    };

    /**
     * 在新线程中把Android日志（kernel为true时内核日志）写入path下的文件，stopLog停止
     *
     * @param singleFileMaxSize  单个文件最大M
     * @param folderCacheMaxSize 文件夹内最大M，保留 folderCacheMaxSize / singleFileMaxSize 个文件（至少1个）
     */
    public Thread startLog(boolean kernel, String path, int singleFileMaxSize, int folderCacheMaxSize) {
        // Example: singleFileMaxSize 8 and folderCacheMaxSize 50 give limitSize 8 × 1024 × 1024 =
        // 8,388,608 bytes and indexMax 50 / 8 = 6. Sizes 8 and 5 give 0, raised to 1. The long
        // literals keep sizes of 2048 MB or more from overflowing int. singleFileMaxSize must be
        // positive, because 0 throws ArithmeticException in the division.
        long limitSize = singleFileMaxSize * 1024L * 1024L;
        int indexMax = Math.max(1, folderCacheMaxSize / singleFileMaxSize);
        Thread thread = new Thread(() -> logRunnable(kernel ? KERNEL_LOG_CMD : ANDROID_LOG_CMD, path, limitSize, indexMax));
        thread.start();
        return thread;
    }

    /**
     * 在新线程中把Android日志（kernel为true时内核日志）逐行交给callBack(0, 行)，读不到日志时callBack(-1, null)，stopLog停止
     */
    public Thread startLogCallBack(boolean kernel, BiConsumer<Integer, String> callBack) {
        Thread thread = new Thread(() -> {
            // If the command cannot start, process is null and the resource line below throws.
            // That exception is caught like a read error and reported as (-1, null).
            Process process = execRootCommand(kernel ? KERNEL_LOG_CMD : ANDROID_LOG_CMD);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                // The interrupt is seen only between lines, because readLine blocks while logcat
                // is idle. A null line means logcat exited, which ends the thread without a (-1,
                // null) call.
                while (!Thread.currentThread().isInterrupted() && (line = reader.readLine()) != null) {
                    callBack.accept(0, line);
                }
            } catch (Exception e) {
                Log.e(TAG, "startLogCallBack: " + e);
                callBack.accept(-1, null);
            } finally {
                if (process != null) {
                    // Always ends the logcat child, whether the loop stopped, the stream ended or
                    // an exception was thrown.
                    process.destroy();
                }
            }
        });
        thread.start();
        return thread;
    }

    /**
     * 停止startLog或startLogCallBack启动的日志线程
     */
    public void stopLog(Thread thread) {
        if (thread != null) {
            // Interruption is only a request; each loop checks it between lines, so the thread can
            // outlive this call.
            thread.interrupt();
        }
    }

    private boolean isStopped() {
        // The shared flag stops every logRunnable thread, the interrupt only the current one.
        return stopLogThread || Thread.currentThread().isInterrupted();
    }

    /**
     * Runs on the calling thread until it is stopped or logcat ends. Each outer pass picks a new
     * file name, which also prunes old files, and the inner pass writes lines to that file until
     * it reaches a rotation limit or sees a stop.
     */
    public void logRunnable(String cmd, String path, long limitSize, int indexMax) {
        Log.e(TAG, ">>> start logcat thread... " + path);

        Process process = null;
        InputStream inputstream = null;
        FileOutputStream fos = null;
        InputStreamReader inputstreamreader = null;
        BufferedReader bufferedreader;
        try {
            // A null process makes getInputStream throw NullPointerException, caught below, so the
            // method only prints the error and returns.
            process = execRootCommand(cmd);

            inputstream = process.getInputStream();

            inputstreamreader = new InputStreamReader(inputstream);
            bufferedreader = new BufferedReader(inputstreamreader);

            while (!isStopped()) {

                //记录当次写入日志时所属时间戳
                long lastTime = System.currentTimeMillis();

                String filename = getLogcatFileName(path, indexMax);
                Log.e(TAG, ">>> logcat path: " + path + " ,filename: " + filename);
                File file = new File(path, filename);
                if (!file.exists()) {
                    // FileOutputStream below opens without append, so an existing file with this
                    // name would be truncated.
                    file.createNewFile();
                }

                // fos is null on the first pass and again after each rotation, since closeFile
                // returns null once it has closed the stream.
                if (fos == null) {
                    fos = new FileOutputStream(file);
                }

                String str;
                while ((str = bufferedreader.readLine()) != null) {
                    str = str + "\r\n";
                    if (fos != null) {
                        // Each line gets CRLF appended and is encoded with the platform default
                        // charset.
                        fos.write(str.getBytes());
                    }

                    //文件超过LOG_LIMIT_SIZE或写入时长超过LOG_LIMIT_TIME，则跳出循环换新文件
                    long currTime = System.currentTimeMillis() - lastTime;

                    // Rotation happens after a file reaches limitSize or one hour of writing; the size
                    // is checked only as lines arrive, so an idle stream never rotates.
                    if (getFileSize(path, filename) >= limitSize || currTime >= LOG_LIMIT_TIME) {
                        Log.e(TAG, "The logcat exceed the limit, break for the next logcat!");

                        fos = closeFile(fos);
                        // Runs logcat -c, which clears the device's log buffers; the child process
                        // is started and not waited for.
                        execRootCommand("logcat -c");
                        break;
                    }

                    // A stop is noticed here only after a line has been written, so an idle log
                    // delays it until the next line.
                    if (isStopped()) {
                        break;
                    }
                }

                // readLine gives null once the log process has ended, so no more lines will come.
                if (str == null) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.e(TAG, "run: finally");
            // Ends the logcat child whether the loop stopped, logcat exited or an exception was
            // thrown.
            if (process != null) {
                process.destroy();
            }
            try {
                if (fos != null) {
                    fos.close();
                }
                if (inputstreamreader != null) {
                    inputstreamreader.close();
                }
                if (inputstream != null) {
                    inputstream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null after a successful close so the caller opens a new file on its next pass; on
     * failure it returns the same stream.
     */
    private FileOutputStream closeFile(FileOutputStream fos) {
        try {
            if (fos != null) {
                fos.close();
            }
            return null;
        } catch (Exception e) {
            Log.d(TAG, "closeFile: " + e.toString());
            return fos;
        }
    }


    /**
     * Measures the file on disk rather than counting bytes written; a missing file counts as 0.
     */
    private long getFileSize(String logcatPath, String filename) {
        File file = new File(logcatPath, filename);
        if (file.exists()) {
            return file.length();
        }
        return 0;
    }

    /**
     * 执行命令，SDK 22以下通过su执行
     *
     * @param command 命令
     * @return 进程，命令为空或执行失败时为null
     */
    private Process execRootCommand(String command) {
        Process proc = null;

        if (command == null) {
            Log.w(TAG, "command is null");
            return proc;
        }

        try {
            Runtime runtime = Runtime.getRuntime();
            // From API 22 the command runs directly. Below that, the returned process is the su
            // shell, and the command's output is read from that shell's output stream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                proc = runtime.exec(command);
            } else {
                proc = runtime.exec("su");
                OutputStream os = proc.getOutputStream();
                String cmd = command + "\n";
                os.write(cmd.getBytes());
                os.flush();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return proc;
    }


    /**
     * Returns a name such as LOG-03- followed by the current time to the second and .txt, then
     * advances this folder's index, wrapping to 0 at indexMax. With indexMax 10 the names cycle
     * from LOG-00 to LOG-09; index numbers of 10 or more are written without padding.
     */
    private String getLogcatFileName(String dirPath, int indexMax) {

        // Each folder keeps its own index, so files are named LOG-00, LOG-01, ... in turn.
        int index = logIndex.getOrDefault(dirPath, 0);

        File fileDir = new File(dirPath);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        // The oldest files are deleted so that, with the new one, the folder holds at most indexMax.
        File[] fileList = fileDir.listFiles();
        if (fileList != null) {
            // Sorting by last-modified time puts the oldest file first; the number in the name
            // plays no part in age.
            Arrays.sort(fileList, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            // Deletes the fileList.length - indexMax + 1 oldest entries. With indexMax 3 and 4
            // files, entries 0 and 1 go, which leaves 2 plus the one about to be created. Every
            // entry in the folder counts, not only LOG- files.
            for (int i = 0; i <= fileList.length - indexMax; i++) {
                fileList[i].delete();
            }
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("LOG-");
        if (index < 10) {
            stringBuilder.append("0").append(index);
        } else {
            stringBuilder.append(index);
        }
        stringBuilder.append("-");

        SimpleDateFormat timeDF = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String nowTime = timeDF.format(new Date(System.currentTimeMillis()));

        stringBuilder.append(nowTime).append(".txt");

        Log.d(TAG, "getLogcatFileName: " + stringBuilder.toString());

        index++;
        if (index >= indexMax) {
            index = 0;
        }
        logIndex.put(dirPath, index);
        return stringBuilder.toString();
    }


}
