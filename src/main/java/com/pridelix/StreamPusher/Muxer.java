/*
 * Muxer base calls writePackets() in a loop on its own thread between start() and stop(), and
 * holds the output path, the encoders and their configs for a subclass to use. Its recording
 * helpers check free space in the output directory before and during recording. When recording
 * ends, they either delete an output that got no media time and post a failure event, or post a
 * success event with path, size and duration. hasVideo() and hasAudio() need both the encoder and
 * the config to be set, and they control both the size estimate and the finish checks.
 */
package com.pridelix.StreamPusher;

import com.pridelix.StreamPusher.audio.AudioConfig;
import com.pridelix.StreamPusher.event.ErrorEvent;
import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.muxer.MuxerParameters;
import com.pridelix.StreamPusher.collector.FuncErrEvent;
import com.pridelix.StreamPusher.collector.FuncProcEvent.FuncName;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.utils.ALog;
import com.pridelix.StreamPusher.utils.AudioEffector;
import com.pridelix.StreamPusher.video.VideoEncodeConfig;

import java.io.File;

public abstract class Muxer {

    protected String outputPath;
    protected File outputFile;
    protected long fileSize;
    /**
     * Static, so the value reported in success events is shared by every muxer instance.
     */
    protected static long duration;
    protected long audioDurationMs;
    protected long videoDurationMs;

    protected AudioConfig audioConfig;
    protected VideoEncodeConfig videoConfig;
    protected MuxerParameters recordConfig;

    private Thread thread = null;
    private volatile boolean running = false;

    private String threadName = "Muxer";

    /**
     * Static base for elapsedMillis(), shared by all muxers and separate from the encoders' clock;
     * zero means not set.
     */
    protected static long startTimeUs = 0;

    private final Object lock = new Object();

    protected boolean recording;
    protected boolean audioEnabled;
    protected VideoProcessor processor;
    protected VideoProcessor.FrameListener frameCallback = null;
    protected Encoder.Listener encoderCallback = null;


    protected Encoder videoEncoder = null;
    protected Encoder audioEncoder = null;

    /**
     * The File is built once from the path, and finalizeRecord() measures or deletes that same
     * file.
     */
    protected Muxer(String path) {
        this.outputPath = path;
        this.outputFile = new File(this.outputPath);
    }

    public final Muxer setProcessor(VideoProcessor processor) {
        this.processor = processor;
        return this;
    }

    public final Muxer setVideoEncoder(Encoder encoder, VideoEncodeConfig config) {
        this.videoEncoder = encoder;
        this.videoConfig = config;
        return this;
    }

    public final boolean hasVideo() {
        // Requires both the encoder and the config; a config alone still counts as no video.
        return (this.videoEncoder != null && this.videoConfig != null);
    }

    public final Muxer setAudioEncoder(Encoder encoder , AudioConfig config) {
        this.audioEncoder = encoder;
        this.audioConfig = config;
        return this;
    }

    public final boolean hasAudio() {
        return (this.audioEncoder != null && this.audioConfig != null);
    }

    protected abstract void writePackets();

    protected void onPrepare() {
    }

    protected void onStart() {
    }

    public synchronized void start() {
        ALog.d("Muxer" ,"start Muxer...");
        synchronized (lock) {
            // A repeated start() while a thread exists does nothing, so only one write loop runs.
            if (this.thread != null) {
                return;
            }
            this.running = true;
            this.thread = new Thread(this.threadName) {

                public final void run() {
                    ALog.d("Muxer", "start Muxer Thread ..." + this);
                    // A negative value asks Android for a priority above the default.
                    android.os.Process.setThreadPriority(-1);
                    Muxer.this.onStart();
                    // The loop ends only when the volatile flag is cleared, so writePackets() must
                    // return from time to time.
                    while (Muxer.this.running) {
                        Muxer.this.writePackets();
                    }
                    ALog.d("Muxer", "exiting Muxer Thread ..." + this);
                }
            };
            this.thread.start();
        }
        ALog.d("Muxer", "start Muxer done...");
    }

    /**
     * Stops the loop, interrupts any blocking wait and joins, so no writePackets() call is running
     * when this returns.
     */
    public synchronized void stop() {
        ALog.d("Muxer", "stop Muxer ... ");
        synchronized (this.lock) {
            if (this.thread != null) {
                // The flag is cleared before the interrupt, so a writePackets() that wakes up
                // returns into a loop that is already set to end.
                this.running = false;
                this.thread.interrupt();
                try {
                    this.thread.join();
                } catch (InterruptedException e) {
                }
                // Clearing the field lets a later start() pass its guard and create a new thread.
                this.thread = null;
            }
        }
        ALog.d("Muxer", "stop Muxer done ...");
    }

    public final void setRecordConfig(MuxerParameters recordConfig) {
        this.recordConfig = recordConfig;
    }

    /**
     * Returns false when no record config is set, or when a long video's maximum size leaves less
     * than the 100 MiB (104,857,600 byte) margin; the second case also posts a no-space error. A
     * short video whose estimate crosses the same margin posts an early-termination warning but
     * still returns true.
     */
    protected final boolean checkSpace() {
        if (recordConfig == null) return false;
        //check space
        long available = AudioEffector.getAvailableSpace(this.recordConfig.getOutputDir());
        if (recordConfig.getVideoType() == SPManager.VideoType.TYPE_LONG_VIDEO) {
            // Example: with 600,000,000 bytes free, the limit is 495,142,400, so a maximum size of
            // 500,000,000 fails the check.
            if ((recordConfig.getMaxFileSize()) >= available - 100 * 1024 * 1024) {
                ALog.e("Muxer", "Recording available:" + available + " expected size:" + recordConfig.getMaxFileSize());
                Event event = ErrorEvent.create(SPManager.STATE_RECORD_NO_ENOUGH_SPACE);
                event.description = "No enough space!";
                event.post();
                return false;
            }
        }
        if (recordConfig.getVideoType() == SPManager.VideoType.TYPE_SHORT_VIDEO) {
            long expectSize = 0;
            if (this.hasAudio())
                expectSize += (this.audioConfig.bitrate * (recordConfig.getMaxRecordDuration()) / 8 / 1000);

            if (this.hasVideo())
                expectSize += (this.videoConfig.bitrate * recordConfig.getMaxRecordDuration() / 8 / 1000);

            if (expectSize >= available - 100 * 1024 * 1024) {
                ALog.e("Muxer", "Recording available:" + available + " expected size:" + expectSize);
                Event event = ErrorEvent.create(SPManager.STATE_RECORD_EARLY_TERMINATION_RISK);
                event.description = "Early termination risk";
                event.post();
                return true;
            }
        }

        return true;
    }

    /**
     * Returns true when recording should stop: free space below 100 MiB (this also posts a
     * no-space error), or a GIF that has run past its maximum duration. Without a record config it
     * returns false, so nothing is stopped.
     */
    protected final boolean checkLimits(long recordDuration) {
        if (recordConfig == null) return false;
        //check space
        long available = AudioEffector.getAvailableSpace(this.recordConfig.getOutputDir());
        if (available < 100 * 1024 * 1024) {
            ALog.d("Muxer", "Recording to limit:available:" + available + " limit:" + 100 * 1024 * 1024);
            Event event = ErrorEvent.create(SPManager.STATE_RECORD_NO_ENOUGH_SPACE);
            event.description = "No enough space";
            event.post();
            return true;
        }


        if (recordConfig.getVideoType() == SPManager.VideoType.TYPE_GIF) {
            // The comparison is strict, so a duration exactly equal to the maximum keeps
            // recording.
            if (recordDuration > (recordConfig.getGifMaxRecordDuration())) {
                ALog.d("Muxer", "RecordDuration:" + recordDuration + " MaxGIFRecordDurationMs():" + recordConfig.getGifMaxRecordDuration());
                return true;
            }
        }
        return false;
    }


    protected final boolean finalizeRecord(){
        // Returns false here only when there is no config and also no file. With a config but no
        // file, it falls through and can return true without posting any event.
        if(recordConfig == null &&  !outputFile.exists())  return false;

        // When both tracks are set, only the video duration is checked, so an audio duration of
        // zero does not cause a failure.
        if (this.hasVideo() && this.hasAudio()) {
            if (this.videoDurationMs == 0) {
                if (outputFile != null) outputFile.delete();
                new FuncErrEvent(FuncName.RECORD, "stop", "Record period not enough").build().send();
                Event event = ErrorEvent.create(SPManager.STATE_RECORD_PERIOD_NOT_ENOUGH);
                event.description = "Record period not enough";
                event.post();

                return false;
            }

            if (outputFile.exists()) {
                fileSize = outputFile.length();
                Event event = ErrorEvent.create(SPManager.STATE_RECORD_RECORD_SUCCEED);
                event.description = "Record succeed";
                event.description = "path:" + outputPath + " size:" + fileSize + " duration:" + duration;
                event.post();
            }
            return true;
        }
        else if (this.hasVideo() && this.videoDurationMs == 0) {
            if (outputFile != null) outputFile.delete();
            Event event = ErrorEvent.create(SPManager.STATE_RECORD_PERIOD_NOT_ENOUGH);
            event.description = "Record period not enough";
            event.post();

            return false;
        }
        else if (this.hasAudio() && this.audioDurationMs == 0) {
            if (outputFile != null) outputFile.delete();
            Event event = ErrorEvent.create(SPManager.STATE_RECORD_PERIOD_NOT_ENOUGH);
            event.description = "Record period not enough";
            event.post();
            return false;
        }


        // Reached with no tracks, or with a track that has nonzero duration. Success is posted
        // only if the file exists, but the method returns true either way.
        if (outputFile.exists()) {
            fileSize = outputFile.length();
            Event event = ErrorEvent.create(SPManager.STATE_RECORD_RECORD_SUCCEED);
            event.description = "Record succeed";
            event.description = "path:" + outputPath + " size:" + fileSize + " duration:" + duration;
            event.post();
        }
        return true;
    }

    /**
     * Same scheme as the encoder clock, but based on startTimeUs: the first call returns 0, and
     * later calls return whole milliseconds since that call.
     */
    protected static synchronized long elapsedMillis() {
        if (startTimeUs == 0) startTimeUs = System.nanoTime() / 1000;
        return (System.nanoTime() / 1000 - startTimeUs) / 1000;
    }

}
