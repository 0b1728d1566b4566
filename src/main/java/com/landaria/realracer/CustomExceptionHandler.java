/*
 * Logs any uncaught exception's stack trace, then relaunches the given activity in a new task with
 * the trace attached and ends the process. It only acts once it has been installed as a thread's
 * uncaught-exception handler.
 */
package com.landaria.realracer;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler{

    private static final String TAG = CustomExceptionHandler.class.getSimpleName();
    private final Context mContext;
    private final Class<?> mActivityClass;

    public CustomExceptionHandler(Context context, Class<?> activityClass) {
        mContext = context;
        mActivityClass = activityClass;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {

        StringWriter stackTrace = new StringWriter();

        // The full trace is collected as text so it can go both to the log and into the intent
        // extras.
        exception.printStackTrace(new PrintWriter(stackTrace));

        Log.e(TAG, "uncaughtException: " + stackTrace);

        Intent intent = new Intent(mContext, mActivityClass);
        // Started from the application context, which Android allows only in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String errorReport = stackTrace.toString();

        // Both extras carry the same report; "uncaughtException" only adds a prefix.
        intent.putExtra("uncaughtException", "Exception is: " + errorReport);
        intent.putExtra("stacktrace", errorReport);

        mContext.startActivity(intent);

        // The launch has already been requested, so the crashed process can end right away.
        android.os.Process.killProcess(android.os.Process.myPid());

        System.exit(0);

    }
}
