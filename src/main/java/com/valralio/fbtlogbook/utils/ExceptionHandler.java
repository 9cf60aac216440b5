/*
 * Installed as an uncaught-exception handler, it logs the crash with the thread name, relaunches
 * the chosen activity and kills the process.
 */
package com.valralio.fbtlogbook.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Logs an uncaught exception, starts the given activity in a new task and ends the process.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Class<?> activityClass;

    public ExceptionHandler(Context context, Class<?> activityClass) {
        this.context = context;
        this.activityClass = activityClass;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        Log.e("ExceptionHandler", "Uncaught exception in " + thread.getName(), exception);

        Intent intent = new Intent(context, activityClass);
        // NEW_TASK is needed when the context is not an activity; CLEAR_TASK starts the relaunched
        // screen in an empty task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);

        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
