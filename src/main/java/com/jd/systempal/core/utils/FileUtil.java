/*
 * Copies one file byte by byte through an 8 KB buffer, and handles a missing source and any I/O
 * error by logging them rather than throwing.
 */
package com.jd.systempal.core.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 说明:文件工具类
 */
public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * 复制文件；源文件不存在时什么也不复制
     *
     * @param oldPath 源文件
     * @param newPath 目标文件
     */
    public static void copyFile(String oldPath, String newPath) {
        File oldFile = new File(oldPath);
        // isFile is false both for a missing path and for a directory, so in either case no output
        // stream is opened and no empty target is created.
        if (!oldFile.isFile()) {
            Log.w(TAG, "copyFile: no file " + oldPath);
            return;
        }
        // try-with-resources closes both streams even when a read or write throws, and
        // FileOutputStream truncates a target that already exists.
        try (InputStream in = new FileInputStream(oldFile); OutputStream out = new FileOutputStream(newPath)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            // The exception is logged and swallowed, so the method returns normally whether or not
            // the copy finished.
            Log.e(TAG, "copyFile: " + e);
        }
    }
}
