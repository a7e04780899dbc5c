/*
 * Records processed video frames into a GIF file through native methods. onPrepare registers a
 * render listener that copies each frame into a small concurrent queue. writePackets drains the
 * queue and checks the elapsed time before each frame, and it ends the recording itself once
 * checkLimits reports the limit. finisher decides whether a stop() call or the writer runs the
 * shutdown, and stop() writes the trailer, closes the recorder and drops the queue.
 */
package com.pridelix.StreamPusher.muxer;

import com.pridelix.StreamPusher.Muxer;
import com.pridelix.StreamPusher.VideoProcessor;
import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.event.ErrorEvent;
import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.sdk.SPManager;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

public class GIFMuxer extends Muxer {

    private Queue frameQueue = new ConcurrentLinkedQueue();
    /**
     * The thread that ends the recording: the first of a stop() call and the writer at the limit
     * to claim it. The writer never waits for a stop() that is joining it.
     */
    private final AtomicReference<Thread> finisher = new AtomicReference<Thread>();

    public GIFMuxer(String outputName) {
        // The ".gif" extension is added to the name given to the base class.
        super(outputName + ".gif");
    }

    @Override
    protected final void onStart() {
        // Without video, no recorder is initialised, and start() posts an error.
        if (hasVideo()) {
            initRecorder(outputPath, videoConfig.width, videoConfig.height, videoConfig.frameRate);
            writeHeader();
        }
    }

    @Override
    protected final void onPrepare() {
        if (frameQueue == null) {
            frameQueue = new ConcurrentLinkedQueue();
        }

        frameCallback = new VideoProcessor.FrameListener() {
            @Override
            public final void onFrame(Frame frame) {
                // A queue of at most 5 frames still accepts one more, so it holds up to 6. Only
                // the payload and kind are copied, since the native GIF writer takes no timestamp.
                if (frameQueue.size() <= 5) {
                    int size = frame.remaining();
                    Frame copy = Frame.obtainFrame(size);
                    System.arraycopy(frame.getData(), 0, copy.getData(), 0, frame.remaining());
                    copy.setLimit(size);
                    copy.kind = frame.kind;
                    frameQueue.add(copy);
                }
            }
        };
        if (hasVideo()) {
            processor.setRenderListener(frameCallback);
        }
    }

    @Override
    public synchronized final void start() {
        if (recording) {
            return;
        }
        // The queue and listener must exist before super.start(). finisher is cleared so that this
        // recording can be ended.
        onPrepare();
        finisher.set(null);
        super.start();
        recording = true;
        startTimeUs = 0l;
        duration = 0l;
        videoDurationMs = 0l;
        fileSize = 0l;
        // The error is posted after recording was set to true, so a later stop() still ends this
        // recording.
        if (!hasVideo()) {
            Event error = ErrorEvent.create(SPManager.STATE_RECORD_RECORD_FAILED);
            error.description = "Record failed, no video data";
            error.post();
            return;
        }
    }

    @Override
    public synchronized final void stop() {
        // Returns when not recording or when another thread holds finisher. The writer claims
        // finisher before calling stop(), and it passes here because finisher.get() is the current
        // thread.
        if (!recording || !finisher.compareAndSet(null, Thread.currentThread()) && finisher.get() != Thread.currentThread()) {
            return;
        }
        if (processor != null) {
            processor.setRenderListener(null);
        }
        super.stop();
        // The trailer is written and the recorder closed only when video exists, matching onStart.
        if (hasVideo()) {
            writeTrailer();
            closeRecorder();
        }
        if (frameQueue != null) {
            frameQueue.clear();
            frameQueue = null;
        }
        finalizeRecord();
        recording = false;
    }

    @Override
    protected final void writePackets() {
        while (!frameQueue.isEmpty()) {
            final Frame frame = (Frame) frameQueue.poll();
            if (frame == null) {
                return;
            }
            long now = elapsedMillis();
            // Elapsed time is checked before each frame. stop() sets the queue to null, so the
            // loop must return. A stop() already under way ends the recording itself.
            if (checkLimits(now)) {
                if (finisher.compareAndSet(null, Thread.currentThread())) {
                    stop();
                }
                return;
            }
            // duration keeps the elapsed milliseconds at the last written frame.
            duration = now;
            writePacket(frame.getData(), frame.remaining());
            // Counts written frames rather than milliseconds.
            videoDurationMs++;
            frame.recycle();
        }
        try {
            Thread.sleep(1);
        } catch (InterruptedException ex) {
        }
    }

    private native void initRecorder(String outputPath, int w, int h, int frameRate);

    private native void writeHeader();

    private native void writePacket(byte[] buffer, int size);

    private native void writeTrailer();

    private native void closeRecorder();
}
