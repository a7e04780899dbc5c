/*
 * A process-wide singleton that is installed as the default handler for uncaught exceptions. While
 * attached, it logs the crash through ALog. If the throwable is exactly an OutOfMemoryError, it
 * writes a heap dump to external storage. In every case it then passes the exception to whichever
 * handler was the default before. attach saves that earlier handler and detach puts it back, and
 * detach must get the same Context that attach did.
 */
package com.pridelix.StreamPusher.utils;

import android.content.Context;
import android.os.Debug;
import android.os.Environment;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import junit.framework.Assert;

public class ErrorHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "ErrorHandler";

    private static ErrorHandler sInstance = null;

    private Context mContext = null;

    private Thread.UncaughtExceptionHandler mDefaultHandler = null;

    /**
     * Created lazily. Synchronizing makes sure two threads can't create two instances.
     */
    public static synchronized ErrorHandler getInstance() {
        if (sInstance == null) {
            sInstance = new ErrorHandler();
        }
        return sInstance;
    }

    private ErrorHandler() {

    }

    /**
     * Saves the current default handler so uncaughtException can pass the exception on to it.
     */
    public void attach(Context context) {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(this);

        mContext = context;
    }

    /**
     * Restores the earlier handler only if this one is still installed, so a handler that other
     * code set later is left in place. The assert throws when the Context differs from the one
     * given to attach, and mContext is then not cleared.
     */
    public void detach(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current == this) {
            Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
        }

        Assert.assertTrue(mContext == context);

        mContext = null;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // After detach, only the hand-off below runs.
        if (mContext != null) {
            ALog.e(TAG, "Thread(" + t + ") got an uncaught exception: ", e);

            // Compares exact classes, so a subclass of OutOfMemoryError does not trigger a dump.
            if (e.getClass().equals(OutOfMemoryError.class)) {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.getDefault());
                String date = f.format(new Date(System.currentTimeMillis()));

                // The name is the package name followed directly by the timestamp, in the form
                // <package>yyyy-MM-dd_HH_mm_ss.hprof.
                String fileName =
                        Environment.getExternalStorageDirectory().getPath() + "/"
                                + mContext.getPackageName() + date + ".hprof";

                // A failed dump is ignored so the hand-off to the earlier handler still runs.
                try {
                    Debug.dumpHprofData(fileName);
                } catch (IOException e1) {
                }
            }
        }

        // call original handler
        if (mDefaultHandler != null) {
            // Passing the exception on keeps whatever the earlier handler does with a crash.
            mDefaultHandler.uncaughtException(t, e);
        }
    }
}
