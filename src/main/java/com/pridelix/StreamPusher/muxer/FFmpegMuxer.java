/*
 * Records encoded audio and video frames into one file through native methods. onPrepare installs
 * an encoder listener that copies each frame into an audio or a video concurrent queue.
 * writePackets drains both queues, interleaving one frame of each per pass, and writes each with a
 * timestamp relative to the first frame of its stream. Audio is held back until the first key
 * frame arrives, and queued audio too far from that key frame is dropped. Either stop() or
 * abort(), whichever claims finisher first, writes the trailer, closes the recorder and renames
 * the temporary file to outputFile. A static flag set by onMaxLimitCallback makes the writer abort
 * at its next frame.
 */
package com.pridelix.StreamPusher.muxer;

import com.pridelix.StreamPusher.Encoder;
import com.pridelix.StreamPusher.Muxer;
import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.utils.ALog;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

public class FFmpegMuxer extends Muxer {

    private static final String TAG = "FFmpegMuxer";
    /**
     * Timestamp of the first written video frame; 0 means not yet taken, and start() resets it to
     * 0.
     */
    private long videoStartTs;
    private long audioStartTs;
    /**
     * Static, so one flag is shared by every instance. onMaxLimitCallback sets it and start()
     * clears it.
     */
    private static boolean maxLimitReached = false;
    private Queue videoQueue;
    /**
     * Both queues are nulled by stop() and abort() and are recreated by onPrepare before the next
     * recording.
     */
    private Queue audioQueue = new ConcurrentLinkedQueue();
    /**
     * The thread that ends the recording: the first of stop() and abort() to claim it. The other
     * returns, so abort() never nulls the queues under a waiting stop() or blocks a stop() that
     * joins the writer.
     */
    private final AtomicReference<Thread> finisher = new AtomicReference<Thread>();

    public FFmpegMuxer(String outputName) {
        super(outputName);
        videoQueue = new ConcurrentLinkedQueue();
    }

    @Override
    protected final void onStart() {
        long duration = 0l;
        long maxFileSize = 0l;
        final String outName = recordConfig.getOutputName();
        // Only short videos get a duration limit and only long videos get a file-size limit. The
        // other value stays 0.
        if (recordConfig.getVideoType() == SPManager.VideoType.TYPE_SHORT_VIDEO) {
            duration = recordConfig.getMaxRecordDuration();
        } else if (recordConfig.getVideoType() == SPManager.VideoType.TYPE_LONG_VIDEO) {
            maxFileSize = recordConfig.getMaxFileSize();
        }
        // Output goes to a temporary path first. stop() renames that file to outputFile once the
        // trailer is written.
        initRecorder(outputPath + ".streampusher.tmp", outName, maxFileSize, duration);

        if (hasVideo()) {
            // codec flag 1 passes the extra data, 0 passes none
            if (videoConfig.codecType == 2) {
                initVideoStream(videoConfig.width, videoConfig.height, videoConfig.frameRate, videoConfig.frameRate, videoConfig.bitrate, 1,
                        videoConfig.vpsBytes, videoConfig.vpsBytes.length, videoConfig.spsBytes, videoConfig.spsBytes.length, videoConfig.ppsBytes, videoConfig.ppsBytes.length);
            } else {
                initVideoStream(videoConfig.width, videoConfig.height, videoConfig.frameRate, videoConfig.frameRate, videoConfig.bitrate, 0,
                        null, 0, videoConfig.spsBytes, videoConfig.spsBytes.length, videoConfig.ppsBytes, videoConfig.ppsBytes.length);
            }
        }
        if (hasAudio()) {
            initAudioStream(audioConfig.sampleRate, audioConfig.channelCount, audioConfig.bitrate, 0x02);
        }
        // The header is written only after every stream present has been initialised.
        writeHeader();
    }

    @Override
    protected final void onPrepare() {
        if (audioQueue == null) {
            audioQueue = new ConcurrentLinkedQueue();
        }
        if (videoQueue == null) {
            videoQueue = new ConcurrentLinkedQueue();
        }
        // Each frame's payload and timestamp are copied into a frame from Frame.obtainFrame.
        // writePackets writes that copy and recycles it.
        encoderCallback = new Encoder.Listener() {

            @Override
            public final void onFrame(Frame frame) {
                // kind 10 marks an audio frame
                if (frame.kind == 10 && hasAudio()) {
                    // A queue of at most 20 frames still accepts one more, so it holds up to 21.
                    // Further frames are dropped while the writer lags.
                    if (audioQueue.size() <= 20) {
                        Frame copy = Frame.obtainFrame(frame.remaining());
                        System.arraycopy(frame.getData(), 0, copy.getData(), 0, frame.remaining());
                        copy.setLimit(frame.remaining());
                        copy.timestamp = frame.timestamp;
                        audioQueue.add(copy);
                    }
                } else if (frame.kind != 10 && hasVideo()) {
                    if (videoQueue.size() <= 20) {
                        int size = frame.remaining();
                        Frame copy = Frame.obtainFrame(size);
                        System.arraycopy(frame.getData(), 0, copy.getData(), 0, frame.remaining());
                        copy.setLimit(size);
                        copy.timestamp = frame.timestamp;
                        copy.kind = frame.kind;
                        videoQueue.add(copy);
                    }
                }
            }
        };
        if (hasAudio()) {
            audioEncoder.setRecordListener(encoderCallback);
        }
        if (hasVideo()) {
            videoEncoder.setRecordListener(encoderCallback);
        } else {
            audioEnabled = true;
        }
    }

    @Override
    public synchronized final void start() {
        // recording marks a recording in progress, so a second start() does nothing.
        if (recording) {
            return;
        }
        // If the space check fails, recording stays false and nothing is prepared.
        if (!checkSpace()) {
            return;
        }
        // The queues and listeners must exist before super.start(), so the first frames have
        // somewhere to go.
        onPrepare();
        // Cleared so that the new recording can again be ended by stop() or abort().
        finisher.set(null);
        super.start();
        startTimeUs = 0l;
        recording = true;
        audioDurationMs = 0l;
        videoDurationMs = 0l;
        fileSize = 0l;
        audioStartTs = 0l;
        videoStartTs = 0l;
        maxLimitReached = false;
    }

    @Override
    public synchronized final void stop() {
        // Returns when not recording, or when another thread already holds finisher. The thread
        // that claimed it gets through: abort() claims finisher and then calls stop(), where
        // compareAndSet fails but finisher.get() is the current thread.
        if (!recording || !finisher.compareAndSet(null, Thread.currentThread()) && finisher.get() != Thread.currentThread()) {
            return;
        }
        // Listeners are detached first, so no new frames are queued while the queues drain.
        if (audioEncoder != null) {
            audioEncoder.setRecordListener(null);
        }
        if (videoEncoder != null) {
            videoEncoder.setRecordListener(null);
        }
        // If audio was never enabled because no key frame came yet, stop() polls every 20 ms until
        // the video queue is empty, then waits 20 ms more. It then discards the queued audio.
        // Interrupts are ignored.
        if (!audioEnabled && audioQueue.size() > 0) {
            if (videoQueue.size() > 0) {
                while (videoQueue.size() > 0) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException ex) {
                    }
                }
                //wait video write
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ex) {
                }
                if (!audioEnabled) {
                    audioQueue.clear();
                    audioEnabled = true;
                }
            } else {
                audioQueue.clear();
                audioEnabled = true;
            }
        }

        super.stop();
        // Reset so that the next recording waits again for a key frame before writing audio.
        audioEnabled = false;
        writeTrailer();
        closeRecorder();
        if (audioQueue != null) {
            audioQueue.clear();
            audioQueue = null;
        }
        if (videoQueue != null) {
            videoQueue.clear();
            videoQueue = null;
        }
        final File file = new File(outputPath + ".streampusher.tmp");
        if (file.exists()) {
            // The result of renameTo is not checked, so a failed rename leaves the temporary file
            // in place.
            file.renameTo(outputFile);
        }
        finalizeRecord();
        recording = false;
    }

    /**
     * Called from writePackets when a limit is hit. Only the first thread to claim finisher goes
     * on. It detaches the listeners, empties and nulls the queues, then finishes through stop().
     */
    private void abort() {
        if (!finisher.compareAndSet(null, Thread.currentThread())) {
            return;
        }
        if (audioEncoder != null) {
            audioEncoder.setRecordListener(null);
        }
        if (videoEncoder != null) {
            videoEncoder.setRecordListener(null);
        }
        if (audioQueue != null) {
            audioQueue.clear();
            audioQueue = null;
        }
        if (videoQueue != null) {
            videoQueue.clear();
            videoQueue = null;
        }
        stop();
    }

    @Override
    protected final void writePackets() {
        // Each pass writes at most one audio frame and then at most one video frame, which keeps
        // the two streams interleaved.
        while (audioQueue.size() > 0 || videoQueue.size() > 0) {
            if (audioQueue.size() > 0 && audioEnabled) {
                final Frame frame = (Frame) audioQueue.poll();
                if (frame == null) {
                    return;
                }
                if (audioStartTs == 0) {
                    audioStartTs = frame.timestamp;
                }
                // The limit is checked before the frame is written, using the static duration that
                // onRecordStopCallback stores. After abort() the queues are null, so the method
                // must return at once.
                if (maxLimitReached || checkLimits(duration)) {
                    abort();
                    return;
                }
                // Example: if the first audio frame had timestamp 5000, a frame stamped 5040 is
                // written at 40.
                long ts = frame.timestamp - audioStartTs;
                writeAudioPacket(frame.getData(), frame.remaining(), ts);
                // Counts written packets, one per frame, not milliseconds.
                audioDurationMs++;
                frame.recycle();
            }
            if (videoQueue.size() > 0) {
                Frame frame = (Frame) videoQueue.poll();
                if (frame == null) {
                    return;
                }
                if (!audioEnabled) {
                    // kind 1 marks a key frame; drop audio that is too far from it to stay in sync
                    if (frame.kind == 1 || audioEnabled) {
                        int videoTs = (int) frame.timestamp;
                        long diff = 0;
                        // Drops head audio frames more than 50 away from the key frame's timestamp
                        // and stops at the first one within 50. Example: with a video timestamp of
                        // 1000 and audio at 900, 940 and 980, the frames at 900 (diff 100) and 940
                        // (diff 60) are dropped, and 980 (diff 20) is kept.
                        while (audioQueue.size() > 0) {
                            Frame aframe = (Frame) audioQueue.peek();
                            diff = Math.abs(aframe.timestamp - videoTs);
                            if (diff > 50) {
                                audioQueue.poll();
                                ALog.e(TAG, "drop audio frame ...for sync!");
                            }
                            if (diff <= 50 || audioQueue.size() <= 0) {
                                break;
                            }
                        }
                        audioEnabled = true;
                    } else {
                        // A non-key frame is taken off the queue, is not written, and ends this
                        // call.
                        ALog.d(TAG, "drop video frame ...waiting I frame !");
                        return;
                    }
                }
                if (videoStartTs == 0) {
                    videoStartTs = frame.timestamp;
                }
                if (maxLimitReached || checkLimits(duration)) {
                    abort();
                    return;
                }
                long ts = frame.timestamp - videoStartTs;
                // The key-frame flag passed to the native writer comes from kind 1.
                writeVideoPacket(frame.getData(), frame.remaining(), ts, frame.kind == 1);
                videoDurationMs++;
                frame.recycle();
            }
        }
        try {
            // After both queues are empty, the method pauses 1 ms before returning.
            Thread.sleep(1);
        } catch (InterruptedException ex) {
        }
    }

    public static void onMaxLimitCallback(int maxType) {
        // maxType is not used. Every instance's writer aborts at its next frame.
        maxLimitReached = true;
    }

    public static void onRecordStopCallback(long duration, long fileSize) {
        // Stored in the static duration field that writePackets passes to checkLimits.
        FFmpegMuxer.duration = duration;
        ALog.d(TAG, "onRecordStopCallback:" + FFmpegMuxer.duration);
    }


    private native void initRecorder(String outputPath, String outputName, long fileSize, long duration);

    private native void initVideoStream(int w, int h, int fps, int fpsBase, int bitrate, int codecFlag, byte[] extraData, int len,
                                        byte[] sps, int sps_len, byte[] pps, int pps_len);

    private native void initAudioStream(int sampleRate, int channelCount, int bitrate, int codecType);

    private native void writeHeader();

    private native void writeAudioPacket(byte[] buffer, int size, long timeStamp);

    private native void writeVideoPacket(byte[] buffer, int size, long timeStamp, boolean keyFrame);

    private native void writeTrailer();

    private native void closeRecorder();
}
