/*
 * Holds the recording limits and output location built from a StreamConfig. The constructor
 * resolves the output directory, creates the timestamp format and passes each configured limit
 * through its setter. The setters replace out-of-range values: a small file size falls back to a
 * default, a duration outside its range becomes 10 seconds and posts an error event, and a GIF
 * duration is clamped to its range. The output name stays null until setOutputName is called.
 */
package com.pridelix.StreamPusher.muxer;

import com.pridelix.StreamPusher.PushManager;
import com.pridelix.StreamPusher.event.ErrorEvent;
import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.report.StreamConfig;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.utils.ALog;
import com.pridelix.StreamPusher.utils.AudioEffector;

import java.io.File;
import java.text.SimpleDateFormat;

public final class MuxerParameters {

    private SimpleDateFormat dateFormat;
    private long maxFileSize;
    private long maxRecordDuration; //maximum duration per video file in milliseconds
    private String outputDir;
    private String outputName;
    private static final String TAG = "MuxerParameters";
    private SPManager.VideoType videoType;
    private long maxGifRecordDuration;

    public MuxerParameters(StreamConfig config) {
        File saveDir = null;

        // Files go into a "Recorder" directory under the storage directory. The mkdir result is
        // not checked. Without a storage directory outputDir stays null.
        File storageDir = AudioEffector.getStorageDir(PushManager.appContext);
        if (storageDir != null) {
            saveDir = new File(storageDir, "Recorder");
            if (!saveDir.exists()) {
                saveDir.mkdir();
            }
        }
        this.outputDir = saveDir == null ? null : saveDir.getPath();
        // No field initialiser sets dateFormat, so it is always null here and is created on
        // construction.
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        }
        setVideoType(config.recordVideoType);
        setMaxFileSize(config.maxRecordFileSize);
        setMaxRecordDuration(config.maxRecordDuration);
        setGifMaxRecordDuration(config.gifMaxRecordDuration);
    }

    public final void setMaxFileSize(final long maxFileSize) {
        // Sizes below 102400 bytes (100 KiB) are replaced by 5242880 bytes (5 MiB) rather than
        // raised to the minimum. Example: 50000 becomes 5242880, and 200000 is kept.
        if (maxFileSize < 100 * 1024) {
            this.maxFileSize = 5 * 1024 * 1024;
        } else {
            this.maxFileSize = maxFileSize;
        }
    }

    public final long getMaxFileSize() {
        return this.maxFileSize;
    }

    public final void setMaxRecordDuration(long maxRecordDuration) {
        ALog.i(TAG, "setMaxRecordDuration: " + maxRecordDuration);
        // Values from 3000 to 60000 ms are kept. Anything outside that range becomes 10000 ms and
        // posts an error event naming the side. Example: 2000 posts "not enough" and 90000 posts
        // "exceeds limit", and both are stored as 10000.
        if (maxRecordDuration < 3000) {
            this.maxRecordDuration = 10 * 1000;
            Event error = ErrorEvent.create(SPManager.STATE_RECORD_PERIOD_NOT_ENOUGH);
            error.description = "Record period not enough";
            error.post();
        } else if (maxRecordDuration > 60 * 1000) {
            this.maxRecordDuration = 10 * 1000;
            Event error = ErrorEvent.create(SPManager.STATE_RECORD_PERIOD_EXCEEDS_LIMIT);
            error.description = "Record period exceeds limit";
            error.post();
        } else {
            this.maxRecordDuration = maxRecordDuration;
        }
    }

    public final long getMaxRecordDuration() {
        return this.maxRecordDuration;
    }

    public final void setGifMaxRecordDuration(long gifMaxRecordDuration) {
        ALog.i(TAG, "setGIFMaxRecordDuration: " + gifMaxRecordDuration);
        // Clamped to 1000 to 5000 ms with no error event. For example, 500 becomes 1000 and 8000
        // becomes 5000.
        if (gifMaxRecordDuration < 1000) {
            this.maxGifRecordDuration = 1 * 1000;
        } else if (gifMaxRecordDuration > 5 * 1000) {
            this.maxGifRecordDuration = 5 * 1000;
        } else {
            this.maxGifRecordDuration = gifMaxRecordDuration;
        }
    }

    public final long getGifMaxRecordDuration() {
        return this.maxGifRecordDuration;
    }

    public final SPManager.VideoType getVideoType() {
        return videoType;
    }

    /**
     * No check is made, so null is stored as given.
     */
    public final void setVideoType(SPManager.VideoType videoType) {
        ALog.i(TAG, "set videotype：" + videoType);
        this.videoType = videoType;
    }

    public final String getOutputDir() {
        return this.outputDir;
    }

    public final SimpleDateFormat getDateFormat() {
        return this.dateFormat;
    }

    /**
     * Returns null until setOutputName has been called, because the constructor does not set the
     * name.
     */
    public final String getOutputName() {
        return outputName;
    }

    public final void setOutputName(String outputName) {
        this.outputName = outputName;
    }
}
