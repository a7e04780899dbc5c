/*
 * VideoProcessor holds a state code, an enabled flag and two frame listeners, and swaps the
 * listeners under a lock that subclasses can also use. Its camera, watermark, filter and lifecycle
 * methods have empty bodies here, so on a plain instance they do nothing. shouldProcess() accepts
 * every frame.
 */
package com.pridelix.StreamPusher;

import android.graphics.Rect;

import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.filter.base.Effect;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.sdk.SPSurfaceView;

import java.util.List;

public class VideoProcessor {


    public abstract static class Session {
    }

    private int state = 0;
    private boolean enabled = false;
    /**
     * Protected, so subclass code that reads listener or renderListener can take the same lock and
     * see a value set by another thread.
     */
    protected final Object lock = new Object();
    protected FrameListener listener = null;
    protected FrameListener renderListener = null;

    public void setFrameListener(FrameListener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    public void setRenderListener(FrameListener listener) {
        synchronized (lock) {
            this.renderListener = listener;
        }
    }

    /**
     * The setters return this for chaining, e.g. setState(1).setEnabled(true).
     */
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


    /**
     * These lock the instance itself rather than lock, so they run one at a time with each other
     * but not with the listener setters.
     */
    public synchronized void start() {
    }

    public synchronized void stop() {
    }

    public synchronized void switchCamera() {
    }

    public synchronized void resume() {
    }

    public synchronized void flipCamera() {
    }

    public synchronized void hideWaterMarkTime() {
    }

    public synchronized void hideWaterMarkLogo() {
    }

    public synchronized void setFlashMode(int flashMode) {
    }

    public synchronized void setFocusMode(int focusMode) {
    }

    public synchronized void setFilterType(SPManager.FilterType type) {
    }

    public synchronized void showWaterMarkTime(float xOffset, float yOffset, float textSize, int color, float alpha) {
    }

    public synchronized void showWaterMarkLogo(String imagePath, float xOffset, float yOffset, float displayWidth, float displayHeight, float alpha) {
    }

    public synchronized void setFilter(Effect effect) {
    }

    public synchronized void setFilters(List effects) {
    }

    public synchronized void setStyleFilterModel(String modelPath, int level) {
    }

    public void setPreProcessHandler(SPManager.PreProcessHandler handler) {
    }

    public void setSurfaceView(SPSurfaceView sv) {
    }

    public static abstract class FrameListener {
        /**
         * Starts false; nothing in this class reads or sets it.
         */
        public boolean ready = false;

        public abstract void onFrame(Frame frame);
    }

    /**
     * The frame is never read, so any argument, null included, gets true.
     */
    public boolean shouldProcess(Frame frame) {
        return true;
    }

    public static interface RenderCallback {
        public void onToggle(boolean show);

        public void onRegion(Rect rect);
    }
}
