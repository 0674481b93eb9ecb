package com.solrabex.calendar.service;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

//全局异常捕捉：记录崩溃信息后交给原来的处理器
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler INSTANCE = new CrashHandler();
    //崩溃日志文件名（位于应用的files目录）
    public static final String CRASH_FILE = "crash.log";

    private Context mContext = null;
    private Thread.UncaughtExceptionHandler mDefaultHandler = null;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the handler that was installed before and puts this one in its place. A second call
     * keeps the first previous handler, so this one is never its own successor.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this)
            mDefaultHandler = current;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e("CrashHandler", "uncaught exception in " + t.getName(), e);
        // Appends the time, the thread and the stack trace to files/crash.log.
        try (PrintWriter writer = new PrintWriter(new FileWriter(
                new File(mContext.getFilesDir(), CRASH_FILE), true))) {
            writer.println(new java.util.Date() + " " + t.getName());
            e.printStackTrace(writer);
        } catch (IOException ioe) {
            Log.e("CrashHandler", "IO_ERROR : " + ioe.getMessage());
        }
        if (mDefaultHandler != null)
            mDefaultHandler.uncaughtException(t, e);
    }
}
