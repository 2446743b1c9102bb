/*
 * Sets up the app's on-disk log and crash-log locations when the process starts and wires them
 * into LogTool and the crash handler. A base folder holds a log subfolder and a crash subfolder.
 * The base sits under the SD card, or under the working directory when no card is available. The
 * full file paths are kept in StringBuffers that the getters expose.
 */
package com.example.sslvpn_android_client;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.example.sslvpn_android_sdk.LogTool;

import java.io.File;

import net.callatec.sslvpn.Utils.CrashHandler;
import net.callatec.sslvpn.util.FileUtil;

public class VPNApplication extends Application{

    private StringBuffer appLogFileDir = new StringBuffer();
    private StringBuffer appLogFilePath = new StringBuffer();
    private StringBuffer appCrashLogPath = new StringBuffer();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs MultiDex before other app code runs so classes in secondary dex files can load.
        MultiDex.install(base);
    }

    public StringBuffer getAppCrashLogPath() {
        return appCrashLogPath;
    }

    public StringBuffer getAppLogFileDir() {
        return appLogFileDir;
    }

    public StringBuffer getAppLogFilePath() {
        return appLogFilePath;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Example: with a card path P, the base becomes P plus a separator, the fixed app folder
        // and a separator, and the log file is that base followed by log/sslvpn.log.
        if(FileUtil.isSDCardAvailable()){
            appLogFileDir.append(FileUtil.getSDCardPath());
        }else{
            appLogFileDir.append(".");
        }
        appLogFileDir.append(File.separator);
        appLogFileDir.append("DPConnect");
        appLogFileDir.append(File.separator);
        appLogFilePath.append(appLogFileDir.toString());
        appLogFilePath.append("log");
        appLogFilePath.append(File.separator);
        FileUtil.createDir(appLogFilePath.toString());
        String LOG_FILE_NAME = "sslvpn.log";
        // LogTool gets the directory and the name separately, so the file name is appended to
        // appLogFilePath only after this call.
        LogTool.setLogFilePath(appLogFilePath.toString(), LOG_FILE_NAME);
        appLogFilePath.append(LOG_FILE_NAME);

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
        appCrashLogPath.append(appLogFileDir.toString());
        appCrashLogPath.append("crash");
        appCrashLogPath.append(File.separator);
        FileUtil.createDir(appCrashLogPath.toString());
        String CRASH_FILE_NAME = "crash.log";
        crashHandler.setCrashFilePath(appCrashLogPath.toString(), CRASH_FILE_NAME);
        appCrashLogPath.append(CRASH_FILE_NAME);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

}
