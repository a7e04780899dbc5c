package com.pridelix.StreamPusher;

import android.graphics.Rect;

import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.filter.base.Effect;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.sdk.SPSurfaceView;

import java.util.List;

/**
 * Most operations here are empty synchronized methods that subclasses can override.
 */
public class VideoProcessor {


    public abstract static class Session {
    }

    private int state = 0;
    private boolean enabled = false;
    /**
     * Protected so subclasses can synchronize with the listener swaps done under it.
     */
    protected final Object lock = new Object();
    protected FrameListener listener = null;
    protected FrameListener renderListener = null;

    public void setFrameListener(FrameListener listener) {
        synchronized (lock) {
            // Set under the lock, so a reader holding the same lock never sees a half-finished
            // swap.
            this.listener = listener;
        }
    }

    public void setRenderListener(FrameListener listener) {
        synchronized (lock) {
            // Uses the same lock as the frame listener.
            this.renderListener = listener;
        }
    }

    public final VideoProcessor setState(int state) {
        this.state = state;
        return this;
    }

    public final int getState() {
        return this.state;
    }

    public final VideoProcessor setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }


    public synchronized void start() {
    }

    public synchronized void stop() {
    }

    public synchronized void pause() {
    }

    public synchronized void resume() {
    }

    public synchronized void reset() {
    }

    public synchronized void release() {
    }

    public synchronized void flush() {
    }

    public synchronized void setMode(int mode) {
    }

    public synchronized void setRotation(int rotate) {
    }

    public synchronized void setFilterType(SPManager.FilterType type) {
    }

    public synchronized void setColorAdjust(float highlight, float shadow, float constrast, int mode, float temperature) {
    }

    public synchronized void setFilterParams(String name, float v0, float v1, float v2, float v3, float v4) {
    }

    public synchronized void setFilter(Effect effect) {
    }

    public synchronized void setFilters(List effects) {
    }

    public synchronized void setOption(String key, int value) {
    }

    public void setPreProcessHandler(SPManager.PreProcessHandler handler) {
    }

    public void setSurfaceView(SPSurfaceView sv) {
    }

    public static abstract class FrameListener {
        /**
         * Starts false for every new listener.
         */
        public boolean ready = false;

        public abstract void onFrame(Frame frame);
    }

    /**
     * By default every frame is accepted.
     */
    public boolean shouldProcess(Frame frame) {
        return true;
    }

    public static interface RenderCallback {
        public void onToggle(boolean show);

        public void onRegion(Rect rect);
    }
}
