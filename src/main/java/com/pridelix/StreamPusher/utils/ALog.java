/*
 * Static logging front end that sends each message to an optional file log and to logcat. The
 * level filter applies only to logcat: whenever init has made a file logger, every message is
 * written to the file whatever the level. init must get a non-null Context before the file setters
 * do anything. Levels run from verbose (0) to none (5), and a message reaches logcat only when its
 * level is at or above the current one.
 */
package com.pridelix.StreamPusher.utils;

import android.content.Context;
import android.util.Log;

public class ALog {
    private static final String TAG = "ALog";

    public static final int LOG_LEVEL_VERBOSE = 0;
    public static final int LOG_LEVEL_DEBUG = 1;
    public static final int LOG_LEVEL_INFO = 2;
    public static final int LOG_LEVEL_WARN = 3;
    public static final int LOG_LEVEL_ERROR = 4;
    public static final int LOG_LEVEL_NONE = 5;
    public static final boolean DEBUG = true;
    /**
     * Starts at DEBUG, so verbose messages go only to the file until
     * setLogLevel(LOG_LEVEL_VERBOSE) is called.
     */
    private static int LOG_LEVEL = LOG_LEVEL_DEBUG;
    private static FileLogUtil mFileLog = null;

    private ALog() {

    }

    /**
     * Makes the file logger only once, so a later call with another Context keeps the first
     * logger. A null Context leaves file logging off.
     */
    public static void init(Context context) {
        if (context == null) {
            return;
        }
        if (mFileLog == null) {
            mFileLog = new FileLogUtil(context);
        }
    }

    /**
     * Values outside 0..5 are ignored and the old level stays. LOG_LEVEL_NONE (5) silences logcat,
     * since every message level is 4 or lower.
     */
    public static void setLogLevel(int level) {
        if (level < LOG_LEVEL_VERBOSE || level > LOG_LEVEL_NONE) {
            return;
        }
        LOG_LEVEL = level;
    }

    public static void setIsWriteToFile(boolean enabled) {
        if (mFileLog != null) {
            mFileLog.setWriteEnabled(enabled);
        }
    }

    /**
     * Negative sizes are dropped here. FileLogUtil then applies its own minimum to what gets
     * through.
     */
    public static void setSingleFileSize(int size) {
        if (size < 0) {
            return;
        }
        if (mFileLog != null) {
            mFileLog.setSingleFileSize(size);
        }
    }

    public static void setTotalFileSize(int size) {
        if (size < 0) {
            return;
        }
        if (mFileLog != null) {
            mFileLog.setTotalFileSize(size);
        }
    }

    /**
     * The file copy is written before the level check, with a leading "E\t" marking the severity.
     * With the level at NONE, 4 < 5 returns early, so the message reaches the file only.
     */
    public static void e(String tag, String content) {
        if (mFileLog != null) {
            mFileLog.log(tag, "E\t" + content);
        }
        if (LOG_LEVEL_ERROR < LOG_LEVEL) {
            return;
        }
        Log.e(tag, content);
    }

    public static void e(String tag, String content, Throwable tr) {
        if (mFileLog != null) {
            mFileLog.log(tag, "E\t" + content, tr);
        }
        if (LOG_LEVEL_ERROR < LOG_LEVEL) {
            return;
        }
        Log.e(tag, content, tr);
    }

    public static void i(String tag, String content) {
        if (mFileLog != null) {
            mFileLog.log(tag, "I\t" + content);
        }
        if (LOG_LEVEL_INFO < LOG_LEVEL) {
            return;
        }
        Log.i(tag, content);
    }

    public static void i(String tag, String content, Throwable tr) {
        if (mFileLog != null) {
            mFileLog.log(tag, "I\t" + content, tr);
        }
        if (LOG_LEVEL_INFO < LOG_LEVEL) {
            return;
        }
        Log.i(tag, content, tr);
    }

    public static void d(String tag, String content) {
        if (mFileLog != null) {
            mFileLog.log(tag, "D\t" + content);
        }
        if (LOG_LEVEL_DEBUG < LOG_LEVEL) {
            return;
        }
        Log.d(tag, content);
    }

    public static void d(String tag, String content, Throwable tr) {
        if (mFileLog != null) {
            mFileLog.log(tag, "D\t" + content, tr);
        }
        if (LOG_LEVEL_DEBUG < LOG_LEVEL) {
            return;
        }
        Log.d(tag, content, tr);
    }

    public static void v(String tag, String content) {
        if (mFileLog != null) {
            mFileLog.log(tag, "V\t" + content);
        }
        // Under the default level, 0 < 1 returns early, so verbose text reaches the file only.
        if (LOG_LEVEL_VERBOSE < LOG_LEVEL) {
            return;
        }
        Log.v(tag, content);
    }

    public static void v(String tag, String content, Throwable tr) {
        if (mFileLog != null) {
            mFileLog.log(tag, "V\t" + content, tr);
        }
        if (LOG_LEVEL_VERBOSE < LOG_LEVEL) {
            return;
        }
        Log.v(tag, content, tr);
    }

    public static void w(String tag, String content) {
        if (mFileLog != null) {
            mFileLog.log(tag, "W\t" + content);
        }
        if (LOG_LEVEL_WARN < LOG_LEVEL) {
            return;
        }
        Log.w(tag, content);
    }

    public static void w(String tag, String content, Throwable tr) {
        if (mFileLog != null) {
            mFileLog.log(tag, "W\t" + content, tr);
        }
        if (LOG_LEVEL_WARN < LOG_LEVEL) {
            return;
        }
        Log.w(tag, content, tr);
    }
}
