/*
 * Writes timestamped lines to a single log file and can also mirror them to logcat. setLogFilePath
 * must be called first; until then writeLog drops every message. Log and printStackTrace both
 * format their input into one string and pass it to writeLog.
 */
package com.example.sslvpn_android_sdk;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.callatec.sslvpn.util.FileUtil;

public class LogTool {

    private static String logFileDir;
    private static String logFileName;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd H:m:s", Locale.CHINA);
    /**
     * When true, messages also go to logcat or standard error; file output does not depend on it.
     */
    public static boolean flag = false;

    public static void Log(int level, String tag, String msg) {
        if (flag) {
            Log.println(level, tag, msg);
        }
        // For Log.INFO this builds, for example, [4, VPN, started], since the level is written as
        // its int value.
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append(level);
        sb.append(", ");
        sb.append(tag);
        sb.append(", ");
        sb.append(msg);
        sb.append("]");
        LogTool.writeLog(sb.toString());
    }

    public static void printStackTrace(Exception e) {
        if (flag) {
            e.printStackTrace();
        }
        // The stack trace is rendered into a string so it lands in the log file as one entry.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        sw.flush();
        try{
            sw.close();
        }catch (IOException except){
            except.printStackTrace();
        }
        pw.close();
        LogTool.writeLog(sw.toString());
    }

    public static void setLogFilePath(String filePath, String fileName) {
        logFileDir = filePath;
        logFileName = fileName;
    }

    public static void writeLog(String msg) {
        if (logFileDir != null && logFileName != null) {
            StringBuffer sb = new StringBuffer();
            Calendar now = Calendar.getInstance();
            now.setTime(new Date());

            sb.append("[");
            sb.append(dateFormat.format(now.getTime()));
            sb.append("]");

            sb.append(msg);
            sb.append("\r\n");

            File log = new File(logFileDir, logFileName);
            // length() is 0 for a missing file, so the first write goes through the append branch.
            long oriSize = log.length();
            // Above 16 MiB (16,777,216 bytes) the last argument changes from true to false for
            // this write.
            if (oriSize > 1024 * 1024 * 16) {
                FileUtil.writeToFile(logFileDir, logFileName, sb.toString(), "UTF-8",
                        false);
            } else {
                FileUtil.writeToFile(logFileDir, logFileName, sb.toString(), "UTF-8", true);
            }
        }
    }

}
