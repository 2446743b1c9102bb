/*
 * Installs itself as the process-wide default handler for uncaught exceptions and keeps the
 * handler it replaced. When a thread dies, uncaughtException appends a stack trace with a time and
 * the thread name to the file set by setCrashFilePath, then passes the exception to the saved
 * handler, so the platform's usual crash handling still runs. Nothing is written until both parts
 * of the path are set.
 */
package net.callatec.sslvpn.Utils;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.callatec.sslvpn.util.FileUtil;

/**
 * Default handler for uncaught exceptions: writes the stack trace to the crash file, then hands
 * the exception on to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Built eagerly, and the constructor is private, so this is the only instance.
     */
    private static CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;
    private String crashFileDir;
    private String crashFileName;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        // A second init won't save this handler as its own predecessor, which would make
        // uncaughtException call itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public void setCrashFilePath(String dir, String name) {
        crashFileDir = dir;
        crashFileName = name;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (crashFileDir != null && crashFileName != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // The stamp uses a two-digit year and unpadded 24-hour time fields, followed by the
            // thread name and CRLF.
            pw.print("[" + new SimpleDateFormat("yy-MM-dd H:m:s", Locale.CHINA).format(new Date())
                    + "] " + thread.getName() + "\r\n");
            ex.printStackTrace(pw);
            pw.flush();
            // Opens in append mode, so earlier crashes stay in the file.
            FileUtil.writeToFile(crashFileDir, crashFileName, sw.toString(), "UTF-8", true);
        }
        // With no previous handler, the thread just ends after the write.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
