/*
 * Decoder base holds an input queue, an output queue and a lock. stop() waits until the lock is
 * free, then empties both queues. Callback's two start hooks do nothing by default, so an
 * implementer overrides only the ones it needs.
 */
package com.pridelix.StreamPusher;

import com.pridelix.StreamPusher.utils.ALog;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class Decoder {

    private Thread thread = null;
    private volatile boolean running = false;

    protected VideoProcessor processor = null;
    private final Object lock = new Object();

    private Queue inputQueue = new ConcurrentLinkedQueue();
    private Queue outputQueue = new ConcurrentLinkedQueue();

    public void stop() {
        ALog.d("Decoder", "stop ... " + this);
        synchronized (lock) {
            // waits until no other thread holds the lock
        }
        outputQueue.clear();
        inputQueue.clear();
        ALog.d("Decoder", "stop done " + this);
    }

    public interface Callback{
        default void onVideoStart(int width, int height) {}

        default void onAudioStart(int sampleRate, int channels) {}
    }
}
