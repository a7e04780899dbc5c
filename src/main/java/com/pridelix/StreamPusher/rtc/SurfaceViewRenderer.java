/*
 * Ties a SurfaceView's lifecycle to a private render thread. Holder callbacks move that thread's
 * context between the window surface and a 1x1 pbuffer and wait until the move is done.
 * renderFrame keeps only the newest frame in pendingFrame and posts renderRunnable, which makes
 * the surface current, lets the RenderListener draw, optionally reads the pixels back, swaps, then
 * calls drawFrame. takeSurfaceShotIndeed asks the render thread for that read-back through a flag
 * and monitor. handlerLock guards renderHandler, frameLock the pending frame and shotLock the
 * screenshot request.
 */
package com.pridelix.StreamPusher.rtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pridelix.StreamPusher.report.StreamConfig;
import com.pridelix.StreamPusher.utils.ALog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A SurfaceView drawn by a render thread of its own. init() gives the thread an EGL context in the
 * share group of the given one, on the window surface, or on a 1x1 pbuffer while there is none.
 * Each frame passed to renderFrame() is drawn there by the RenderListener and swapped.
 */
public class SurfaceViewRenderer extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "SurfaceViewRenderer";
    /**
     * Longest wait for a drawn frame before the screenshot reads the surface directly.
     */
    private static final long SHOT_FRAME_WAIT_MS = 500;

    /**
     * Guards renderHandler so renderFrame cannot post to a handler that release() is clearing.
     */
    private final Object handlerLock = new Object();
    private Handler renderHandler;
    /**
     * Guards pendingFrame, which holds at most one frame; a newer one replaces and releases it.
     */
    private final Object frameLock = new Object();
    private VideoRenderer.RendererFrame pendingFrame;
    private final Object shotLock = new Object();
    /**
     * Set by takeSurfaceShotIndeed and cleared by the render thread after storing the read pixels
     * in shot, both under shotLock.
     */
    private boolean shotRequested = false;
    private Bitmap shot;

    // Render thread only.
    private EglSurface eglSurface;
    private RenderView.RenderListener listener;
    private boolean firstFrameRendered;
    private int renderWidth;
    private int renderHeight;
    /**
     * True while the window is the attached surface; surfaceChanged sizes apply only then.
     */
    private boolean onWindow;

    /**
     * Written on one thread and read on another: eglContext on the render thread, the rest mostly
     * from holder callbacks and setMirror.
     */
    private volatile EglHelper.EglContextHandle eglContext;
    private volatile boolean previewMirror = false;
    private volatile boolean streamMirror = false;
    private volatile Surface windowSurface;
    private volatile int windowWidth;
    private volatile int windowHeight;
    private RenderView.ScalingType scalingType = RenderView.ScalingType.SCALE_ASPECT_FIT;

    /**
     * Each constructor registers the view for its own holder callbacks, which drive surface
     * attachment.
     */
    public SurfaceViewRenderer(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        getHolder().addCallback(this);
    }

    /** Starts the render thread and its context; returns once both exist. Again after release(). */
    public void init(final EglHelper.EglContextHandle shared, final RenderView.RenderListener l) {
        // Tears down any previous thread first, so a repeated init starts from a fresh context.
        release();
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        // Published before the init task is posted; tasks posted from renderFrame or holder
        // callbacks then queue behind it.
        synchronized (handlerLock) {
            renderHandler = handler;
        }
        SurfaceTextureHelper.runAndWait(handler, new Runnable() {
            @Override
            public void run() {
                listener = l;
                firstFrameRendered = false;
                // shared must be null or an EglSurface.EglContextConfig; CONFIG serves both the
                // window surface and the pbuffer fallback.
                eglSurface = new EglSurface((EglSurface.EglContextConfig) shared, EglHelper.CONFIG);
                eglContext = eglSurface.getContextHandle();
                // Picks the window if surfaceCreated already ran, else the pbuffer; a later
                // surfaceCreated reattaches.
                attachSurface();
                if (listener != null) {
                    listener.ensureRenderHandler();
                    listener.onSurfaceCreated();
                }
            }
        });
    }

    // Render thread: the window surface if valid, else a 1x1 pbuffer, made current.
    private void attachSurface() {
        // Read once, because the UI thread may clear windowSurface meanwhile.
        Surface window = windowSurface;
        if (window != null && window.isValid()) {
            eglSurface.setSurface(window);
            // Set by the holder callbacks, so these match the window just attached.
            renderWidth = windowWidth;
            renderHeight = windowHeight;
            onWindow = true;
        } else {
            eglSurface.createDummyPbufferSurface();
            // Matches the 1x1 pbuffer, so renderFrame and readPixels get its real size.
            renderWidth = 1;
            renderHeight = 1;
            onWindow = false;
        }
        eglSurface.makeCurrent();
    }

    /**
     * Runs r on the render thread and waits; before init or after release there is no handler and
     * r is skipped.
     */
    private void runOnRenderThread(Runnable r) {
        Handler handler;
        synchronized (handlerLock) {
            handler = renderHandler;
        }
        if (handler != null) {
            SurfaceTextureHelper.runAndWait(handler, r);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // getWidth and getHeight give the view's laid-out size; surfaceChanged then overwrites
        // them with the surface's size.
        windowSurface = holder.getSurface();
        windowWidth = getWidth();
        windowHeight = getHeight();
        reattachSurface(true);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
        windowWidth = width;
        windowHeight = height;
        // While on the pbuffer the render size stays 1x1; the stored window size is used at the
        // next attach.
        runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                if (onWindow) {
                    renderWidth = width;
                    renderHeight = height;
                }
            }
        });
    }

    // The window surface must not be used once this returns, so it waits for the render thread.
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared before the reattach so attachSurface falls back to the pbuffer.
        windowSurface = null;
        reattachSurface(false);
    }

    // Moves the context to the window surface as it now stands and tells the listener.
    private void reattachSurface(final boolean created) {
        runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                // Null after release, when there is nothing to move.
                if (eglSurface != null) {
                    eglSurface.releaseSurface();
                    attachSurface();
                    if (listener != null) {
                        if (created) {
                            listener.onSurfaceCreated();
                        } else {
                            listener.onSurfaceDestroyed();
                        }
                    }
                }
            }
        });
    }

    /** Queues the frame for the render thread; a frame still waiting there is released. */
    public void renderFrame(VideoRenderer.RendererFrame frame) {
        // Holding handlerLock keeps release() from clearing the handler between this check and the
        // post.
        synchronized (handlerLock) {
            if (renderHandler == null) {
                // The caller hands over the frame; with no render thread it is released at once.
                VideoRenderer.releaseFrame(frame);
                return;
            }
            synchronized (frameLock) {
                // An older undrawn frame is released, while re-queuing the same frame keeps it.
                // Several posts may run for one frame; the later runs find pendingFrame null and
                // return.
                if (pendingFrame != null && pendingFrame != frame) {
                    VideoRenderer.releaseFrame(pendingFrame);
                }
                pendingFrame = frame;
            }
            renderHandler.post(renderRunnable);
        }
    }

    private final Runnable renderRunnable = new Runnable() {
        @Override
        public void run() {
            VideoRenderer.RendererFrame frame;
            synchronized (frameLock) {
                frame = pendingFrame;
                pendingFrame = null;
            }
            if (frame == null) {
                return;
            }
            if (eglSurface == null || listener == null) {
                VideoRenderer.releaseFrame(frame);
                return;
            }
            try {
                // Rebinding each frame restores the view's surface if anything on this thread made
                // another surface current since the last frame.
                eglSurface.makeCurrent();
                listener.ensureRenderHandler();
                listener.renderFrame(renderWidth, renderHeight, previewMirror, streamMirror);
                // Read after drawing and before the swap, while the back buffer still holds this
                // frame; notifyAll wakes the waiting caller.
                synchronized (shotLock) {
                    if (shotRequested) {
                        shot = readPixels();
                        shotRequested = false;
                        shotLock.notifyAll();
                    }
                }
                eglSurface.swapBuffers();
            } catch (RuntimeException e) {
                ALog.e(TAG, "renderFrame failed", e);
                VideoRenderer.releaseFrame(frame);
                return;
            }
            // Fires once per init, since init resets firstFrameRendered.
            if (!firstFrameRendered) {
                firstFrameRendered = true;
                listener.onFirstFrameRendered();
            }
            listener.drawFrame();
        }
    };

    // Render thread, with the view's surface current.
    private Bitmap readPixels() {
        int width = renderWidth;
        int height = renderHeight;
        // Four bytes per RGBA pixel: 720x1280 needs 720*1280*4 = 3,686,400 bytes.
        ByteBuffer rgba = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        Bitmap bitmap = StreamConfig.toBitmap(rgba, width, height);
        // GL rows run bottom-up.
        Matrix flip = new Matrix();
        flip.preScale(1f, -1f);
        // Scaling y by -1 mirrors the rows, so the top row of the window becomes the bitmap's
        // first row.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
    }

    /**
     * The frame on screen: read from the next frame drawn, or, when none comes within
     * SHOT_FRAME_WAIT_MS, from the surface as it stands. Null before init.
     */
    protected Bitmap takeSurfaceShotIndeed() {
        // Before init or after release there is no thread to read from.
        synchronized (handlerLock) {
            if (renderHandler == null) {
                return null;
            }
        }
        synchronized (shotLock) {
            shot = null;
            shotRequested = true;
            // Deadline in milliseconds on the monotonic nanoTime clock; left is recomputed after
            // every wake, so spurious wakeups do not extend the wait.
            long end = System.nanoTime() / 1000000 + SHOT_FRAME_WAIT_MS;
            long left;
            while (shotRequested && (left = end - System.nanoTime() / 1000000) > 0) {
                try {
                    shotLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // The render thread cleared the flag, so shot holds the frame it read.
            if (!shotRequested) {
                return shot;
            }
            // Withdraws the request so a frame drawn later does not overwrite shot.
            shotRequested = false;
        }
        final Bitmap[] result = new Bitmap[1];
        // Reads whatever the attached surface holds, window or pbuffer; result stays null if the
        // context is gone.
        runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                if (eglSurface != null && eglSurface.hasSurface()) {
                    eglSurface.makeCurrent();
                    result[0] = readPixels();
                }
            }
        });
        return result[0];
    }

    public void setScalingType(RenderView.ScalingType type) {
        scalingType = type;
    }

    /** previewMirror mirrors the view, streamMirror the outgoing frames (RenderListener.renderFrame). */
    public void setMirror(boolean previewMirror, boolean streamMirror) {
        this.previewMirror = previewMirror;
        this.streamMirror = streamMirror;
    }

    /** The view's own context (an EglSurface.EglContextConfig); null before init. */
    public EglHelper.EglContextHandle getEglContext() {
        return eglContext;
    }

    /** Render thread: makes the view's surface current again after drawing elsewhere. */
    public void switchCurrent() {
        if (eglSurface != null && eglSurface.hasSurface()) {
            eglSurface.makeCurrent();
        }
    }

    /** Stops the render thread and releases its context and any waiting frame. */
    public void release() {
        // Clearing renderHandler first makes renderFrame release new frames at once and
        // runOnRenderThread skip its work.
        Handler handler;
        synchronized (handlerLock) {
            handler = renderHandler;
            renderHandler = null;
        }
        if (handler == null) {
            return;
        }
        // Cleanup runs on the render thread because the context is current there, and releasing it
        // unbinds the calling thread.
        SurfaceTextureHelper.runAndWait(handler, new Runnable() {
            @Override
            public void run() {
                synchronized (frameLock) {
                    if (pendingFrame != null) {
                        VideoRenderer.releaseFrame(pendingFrame);
                        pendingFrame = null;
                    }
                }
                if (eglSurface != null) {
                    eglSurface.release();
                    eglSurface = null;
                }
                eglContext = null;
                listener = null;
            }
        });
        // Quits only after the cleanup task has finished, ending the render thread.
        handler.getLooper().quit();
    }
}
