/*
 * Installs itself as the process-wide default uncaught-exception handler. For each uncaught
 * exception it appends the thread name and stack trace to crash.log in the app's files directory.
 * It then passes the exception on to whichever handler was the default when init ran, so init must
 * run before any crash.
 */
package com.lornevel.calendar;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * 记录未捕获的异常到crash.log, 再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler INSTANCE = new CrashHandler();

    private Context mContext;

    /**
     * Holds the handler that init replaced, or null if none was set; every crash is passed on to
     * it.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context;
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        PrintWriter pw = null;
        try {
            // The true flag opens the file in append mode, so each crash is added after the
            // earlier ones instead of overwriting them.
            pw = new PrintWriter(new FileWriter(new File(mContext.getFilesDir(), "crash.log"), true));
            pw.println("Thread: " + thread.getName());
            ex.printStackTrace(pw);
        } catch (IOException e) {
            Log.e("CrashHandler", "写入crash.log失败", e);
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
        // This runs only after the log is closed, and also after a failed write, so the earlier
        // handler sees every crash.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
