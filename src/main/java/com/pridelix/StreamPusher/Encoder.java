/*
 * Runs a subclass's encodeFrame() over and over on its own named thread between start() and
 * stop(), calling onStart() and onStop() on that thread before and after the loop. Listeners and a
 * sink are set through chained, synchronized setters. A static clock shared by all encoders gives
 * milliseconds elapsed since its first read. Bitrate changes are reported as progress events.
 */
package com.pridelix.StreamPusher;

import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.event.ProgressEvent;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.utils.ALog;

public abstract class Encoder {


    protected double frameRate = 0.f;

    /**
     * Static, so every encoder reads the same base; zero means the base is not set yet.
     */
    private static long baseTimeUs = 0;
    protected boolean started = true;

    private Thread thread = null;
    private volatile boolean running = false;

    protected static boolean initialized = false;

    protected VideoProcessor sink = null;

    protected Listener listener;
    protected Listener recordListener;
    protected String threadName = "Encoder";
    private final Object lock = new Object();

    public final synchronized Encoder setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public final synchronized Encoder setRecordListener(Listener recordListener) {
        this.recordListener = recordListener;
        return this;
    }

    /**
     * Posts a progress event whose description is the bitrate as decimal text, e.g. 800000 becomes
     * "800000".
     */
    protected void onBitrateChange(int bitrate) {
        Event event = ProgressEvent.create(SPManager.STATE_VIDEO_BITRATE);
        event.description = String.valueOf(bitrate);
        event.post();
    }




    public abstract boolean isReady();


    public void start() {
        ALog.d("Encoder", "start ..." + this);
        synchronized (lock) {
            // A second start() while a thread exists returns without change, so at most one encode
            // loop runs per encoder.
            if (this.thread != null) {
                return;
            }
            this.started = true;
            this.running = true;
            this.thread = new Thread(this.threadName) {

                public final void run() {
                    // A negative value asks Android for a priority above the default of 0.
                    android.os.Process.setThreadPriority(-1);
                    Encoder.this.onStart();
                    // running is volatile, so a stop() on another thread is seen here. The flag is
                    // checked only between encodeFrame() calls, so each call has to return for the
                    // loop to end.
                    while (Encoder.this.running)
                        Encoder.this.encodeFrame();
                    Encoder.this.onStop();
                    ALog.d("Encoder", "exiting ..." + this);
                }
            };
            this.thread.start();
        }
        ALog.d("Encoder", "start done " + this);
    }

    public void stop() {
        ALog.d("Encoder", "stop ... " + this);
        synchronized (lock) {
            if (this.thread != null) {
                this.running = false;
                // The interrupt wakes encodeFrame() if it is blocked in a call that responds to
                // interruption, so the loop can reach its next flag check.
                this.thread.interrupt();
                // An interrupt of the caller does not end the wait; it is restored afterwards. So
                // the old loop has ended before a later start() can create a new thread.
                boolean interrupted = false;
                while (this.thread.isAlive()) {
                    try {
                        this.thread.join();
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                // Clearing the field lets a later start() pass its guard and create a fresh
                // thread.
                this.thread = null;
            }
        }
        ALog.d("Encoder", "stop done " + this);
    }

    protected void onStart() {
    }

    protected void onStop() {
    }

    protected abstract void encodeFrame();

    public final synchronized Encoder setSink( VideoProcessor sink) {
        this.sink = sink;
        return this;
    }

    public static void setInitialized() {
        initialized = true;
    }

    public static void resetClock() {
        baseTimeUs = 0;
    }

    /**
     * The first call sets the base and returns 0. Example: with a base of 5,000,000 µs and a
     * current reading of 5,250,000 µs, it returns 250 ms. After resetClock() the next call sets a
     * new base.
     */
    public static synchronized long elapsedMillis() {
        if (baseTimeUs == 0) baseTimeUs = System.nanoTime() / 1000;
        return (System.nanoTime() / 1000 - baseTimeUs) / 1000;
    }

    public interface Listener {
        void onFrame(Frame frame);
    }
}
