/*
 * Static helpers for external storage and plain files. Failures come back as false, with the stack
 * trace printed, instead of as exceptions, so callers must check the result. writeToFile creates
 * the directory first, then writes the text in the given charset, appending or replacing.
 */
package net.callatec.sslvpn.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * File helpers for the log, crash and download files.
 */
public class FileUtil {

    public static boolean isSDCardAvailable() {
        // Read-only storage reports a different state, so it gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    // Free bytes on the external storage
    public static long getSDCardAvalibleSize() {
        StatFs stat = new StatFs(getSDCardPath());
        // Bytes available to apps, already multiplied out from blocks.
        return stat.getAvailableBytes();
    }

    public static boolean createDir(String dirPath) {
        File dir = new File(dirPath);
        // True when the directory already exists or all missing parents could be made; false when
        // the path names a file.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean createFile(String filePath) {
        File file = new File(filePath);
        try {
            // The parent's result is ignored; if it couldn't be made, createNewFile throws, and
            // the method returns false.
            if (file.getParentFile() != null) {
                createDir(file.getParent());
            }
            // An existing file counts as success and is left untouched.
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean writeToFile(String dirPath, String fileName, String text, String charset,
            boolean append) {
        // The result is ignored; a missing directory shows up as an IOException from
        // FileOutputStream, so the method returns false.
        createDir(dirPath);
        Writer writer = null;
        try {
            // An unknown charset name throws UnsupportedEncodingException, an IOException, which
            // also gives false.
            writer = new OutputStreamWriter(new FileOutputStream(new File(dirPath, fileName), append),
                    charset);
            writer.write(text);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // close flushes the writer; a failing close is only printed, and the value already
            // chosen in the try or catch is returned.
            try {
                if (writer != null) writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
