/*
 * Keeps an append-only, rotating text log in a "Log" folder under the app storage directory. Files
 * are named yyMMdd-N.txt. Each log call builds a line with timestamp, thread, tag and content,
 * plus a stack trace if given. On first use it opens or resumes the newest file, and it moves to
 * the next numbered file once the current one would reach singleFileSize. Before making a new
 * file, it deletes the oldest one if the folder plus one more file would reach totalFileSize. The
 * stream, current file and name are shared between calls, and the synchronized log method guards
 * them.
 */
package com.pridelix.StreamPusher.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileLogUtil {

    private boolean writeEnabled = true;
    /**
     * The default is 10 MiB.
     */
    private int singleFileSize = 10 * 1024 * 1024;

    /**
     * Computed once from the default, 30 × 10 MiB = 300 MiB. setSingleFileSize does not change it.
     */
    private int totalFileSize = singleFileSize * 30;

    private SimpleDateFormat dateFormat;

    private FileOutputStream outputStream;

    private File logFile;

    private String fileName;

    private Context context;

    private StringBuilder logBuilder;

    private String logPath;

    public FileLogUtil(Context context) {
        this.context = context;
    }

    public final void setWriteEnabled(boolean enabled) {
        writeEnabled = enabled;
    }

    /**
     * Values below 10 MiB are ignored, so this limit can only be set at or above its default.
     * setTotalFileSize works the same way with a 100 MiB floor.
     */
    public final void setSingleFileSize(int size) {
        if (size < 1024 * 1024 * 10L) {
            return;
        }
        singleFileSize = size;
    }

    public final void setTotalFileSize(int size) {
        if (size < 1024 * 1024 * 100L) {
            return;
        }
        totalFileSize = size;
    }

    public final void log(String tag, String content) {
        log(tag, content, null);
    }

    /**
     * Synchronized so lines from different threads don't interleave and rotation happens only once
     * at a time.
     */
    public synchronized final void log(String tag, String content, Throwable tr) {
        if (!writeEnabled) {
            return;
        } else {
            if (tag == null || content == null) {
                return;
            }

            if (dateFormat == null) {
                // Uses the default locale.
                dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
            }
            if (logBuilder == null) {
                logBuilder = new StringBuilder(0);
            }

            String date = dateFormat.format(new Date(System.currentTimeMillis()));
            Thread thread = Thread.currentThread();
            // The builder is reused and cleared on every call.
            logBuilder.setLength(0);
            logBuilder.append(date + "\t");
            logBuilder.append(thread + "\t");
            logBuilder.append(tag + "\t");
            logBuilder.append(content + "\r\n");
            if (tr != null) {
                logBuilder.append(Log.getStackTraceString(tr));
            }
            String logStr = logBuilder.toString();

            long newSize = 0;
            // Opened lazily. If that fails, outputStream stays null, this line is skipped, and the
            // next call tries again.
            if (outputStream == null) {
                try {
                    outputStream = openLatestLogFile();
                } catch (FileNotFoundException e) {

                }
            }

            if (logFile != null) {
                // Adds characters, not encoded bytes, so the limit is approximate. At the default
                // limit of 10,485,760, a file of 10,485,700 plus an 80-char line gives 10,485,780
                // and triggers rotation.
                newSize = logFile.length() + logStr.length();
                if (newSize >= singleFileSize) {
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        outputStream = createLogFile();
                    } catch (IOException e) {
                    }
                }
            }

            // If rotation failed, outputStream is null and writeToFile drops the line.
            writeToFile(logStr);

        }

    }

    /**
     * On a write error it closes and nulls the stream, so the next log call opens a file again.
     */
    private void writeToFile(String logStr) {
        if (outputStream == null) {
            return;
        }

        try {
            outputStream.write(logStr.getBytes());
            outputStream.flush();
        } catch (IOException e) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e1) {

                }
                outputStream = null;
            }
        }

    }

    // Keeps appending to the newest log file if it is from today, otherwise starts today's first file.
    private FileOutputStream openLatestLogFile() throws FileNotFoundException {
        if (logPath == null) {
            logPath = getLogDirectory();
            if (logPath == null) {
                return null;
            }
        }

        // The newest file is last in this order.
        File[] fileList = AudioEffector.listFilesSorted(logPath);
        if (fileList.length <= 0) {
            return createLogFile();
        }

        // Splits the last file name at the dot and the dash, e.g. a name <yyMMdd>-3.txt gives the
        // date part and index 3.
        String[] pathParts = fileList[fileList.length - 1].getAbsolutePath().split("/");
        String lastName = pathParts[pathParts.length - 1];
        String datePart = null;
        int index = 0;
        if (lastName != null) {
            String[] splits0 = lastName.split("\\.");
            if (splits0.length > 0) {
                String[] splits = splits0[0].split("-");
                if (splits.length >= 2) {
                    datePart = splits[0];
                    index = Integer.valueOf(splits[1]);
                }
            }
        }

        SimpleDateFormat f = new SimpleDateFormat("yyMMdd");
        String currentdate = f.format(new Date());
        // A file from today is resumed under its own name. For any other day, index 0 for today is
        // used, appending if that file already exists.
        if (!currentdate.equals(datePart)) {
            datePart = currentdate;
            index = 0;
        }
        fileName = datePart + "-" + index + ".txt";

        if (fileName == null) {
            return null;
        }
        logFile = new File(logPath, fileName);

        File dirs = logFile.getParentFile();
        if (dirs != null && !dirs.exists()) {
            if (!dirs.mkdirs()) {
                return null;
            }
        }
        // Opened for appending so a resumed file keeps its contents.
        return new FileOutputStream(logFile, true);
    }

    private FileOutputStream createLogFile() throws FileNotFoundException {
        if (logPath == null) {
            logPath = getLogDirectory();
            if (logPath == null) {
                return null;
            }
        }
        // Checks free space on the data partition. At 102,400 bytes or less it turns writing off
        // and returns null.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long available = blockSize * availableBlocks;
        if (available <= 1024 * 100) {
            writeEnabled = false;
            return null;
        }

        if (logPath == null) {
            logPath = getLogDirectory();
            if (logPath == null) {
                return null;
            }
        }

        // With the defaults, a folder of 295 MiB plus 10 MiB is 305 MiB, which is at least 300
        // MiB, so the oldest file is deleted. Only one file goes per rotation, and no new file is
        // made if that delete fails.
        long newTotalSize = singleFileSize + AudioEffector.getDirectorySize(logPath);
        if (newTotalSize >= totalFileSize) {
            if (!ensureOldestDeleted(logPath)) {
                return null;
            }
        }

        // Works out the next name from the current one. On the same day, index 2 becomes 3. On a
        // new day, or with no earlier name, the index is 0.
        String datePart = null;
        int index = 0;
        if (fileName != null) {
            String[] splits0 = fileName.split("\\.");
            if (splits0.length > 0) {
                String[] splits = splits0[0].split("-");
                if (splits.length >= 2) {
                    datePart = splits[0];
                    index = Integer.valueOf(splits[1]);
                }
            }
        }

        SimpleDateFormat f = new SimpleDateFormat("yyMMdd");
        String currentdate = f.format(new Date());
        if (currentdate.equals(datePart)) {
            index = index + 1;
        } else {
            datePart = currentdate;
            index = 0;
        }
        fileName = datePart + "-" + index + ".txt";

        if (fileName == null) {
            return null;
        }
        logFile = new File(logPath, fileName);

        File dirs = logFile.getParentFile();
        if (dirs != null && !dirs.exists()) {
            if (!dirs.mkdirs()) {
                return null;
            }
        }
        // Assigned to the field directly so writeToFile below can write the header into the new
        // file. Closing the old stream is left to the caller.
        outputStream = new FileOutputStream(logFile, true);

        if (outputStream != null) {
            // Each newly created file starts with device model, SDK level, release and SDK build.
            // Resumed files don't get this header.
            StringBuilder phoneInfo = new StringBuilder();
            phoneInfo.append("PHONE MODEL:" + Build.MODEL + "\r\n");
            phoneInfo.append("ANDROID SDK:" + Build.VERSION.SDK + "\r\n");
            phoneInfo.append("ANDROID RELEASE:" + Build.VERSION.RELEASE + "\r\n");
            phoneInfo.append("STREAMPUSH SDK VERSION:V1.8.5.20170614\r\n");
            writeToFile(phoneInfo.toString());
        }
        return outputStream;

    }

    /**
     * Creates the "Log" subfolder if needed. Gives null when no storage directory exists.
     */
    private String getLogDirectory() {
        String location = null;
        File dir = AudioEffector.getStorageDir(context);
        if (dir != null) {
            File logdir = new File(dir, "Log");
            if (!logdir.exists()) {
                logdir.mkdir();
            }
            location = logdir.getAbsolutePath();
        }
        Log.i("ALog", "log location dir : " + location);
        return location;
    }

    /**
     * Deletes only the oldest entry in the folder. Gives false when the path is not a directory,
     * the folder is empty, or the delete fails.
     */
    private boolean ensureOldestDeleted(String path) {
        if (path == null) {
            return false;
        }
        boolean ret = false;

        File dir = new File(path);
        if (dir.isDirectory()) {
            File[] fileList = AudioEffector.listFilesSorted(path);
            if (fileList.length > 0) {
                File file = fileList[0];
                ret = file.delete();
            }
        }
        return ret;
    }

}
