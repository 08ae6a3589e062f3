/*
 * Installs a process-wide handler for uncaught exceptions that appends each crash's time, the flag
 * given to init and the stack trace to crash.log in the app's files directory. It then hands the
 * same throwable to the default handler that was set before. init may run more than once: a later
 * call reuses the installed instance and only replaces its context and flag, so each crash still
 * gives one report.
 */
package com.android.support;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

// 崩溃处理：把崩溃报告写入应用的 files 目录，再交给原来的处理器
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previousHandler;
    private Context context;
    private boolean flag;

    private CrashHandler(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    public static void init(Context context, boolean flag) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // 再次调用只更新上下文和标志，不重复安装
        CrashHandler handler = current instanceof CrashHandler ? (CrashHandler) current : new CrashHandler(current);
        handler.context = context.getApplicationContext();
        handler.flag = flag;
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The writer opens crash.log in append mode, so earlier reports stay. A failure to open or
        // write is only logged, and the previous handler below still runs.
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(context.getFilesDir(), "crash.log"), true))) {
            writer.println("time: " + new Date());
            writer.println("flag: " + flag);
            throwable.printStackTrace(writer);
        } catch (IOException e) {
            Log.e("CrashHandler", "Failed to write crash report", e);
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
