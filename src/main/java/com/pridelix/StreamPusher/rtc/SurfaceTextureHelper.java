package com.pridelix.StreamPusher.rtc;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.pridelix.StreamPusher.report.StreamConfig;

import java.util.concurrent.CountDownLatch;

/**
 * Owns a thread with an EGL context (shared with the given one), an OES texture and the
 * SurfaceTexture that the camera draws into. Frames are delivered on that thread, one at a time:
 * the next one waits until returnFrame().
 */
public class SurfaceTextureHelper {
    public interface OnTextureFrameAvailableListener {
        void onTextureFrameAvailable(int oesTextureId, float[] transformMatrix, long timestampNs);
    }

    private final Handler handler;
    private EglHelper eglHelper;
    private SurfaceTexture surfaceTexture;
    private int oesTextureId;
    private OnTextureFrameAvailableListener listener;
    // The fields below are touched only on the helper thread.
    private boolean hasPendingFrame = false;
    private boolean isTextureInUse = false;
    private boolean isQuitting = false;

    public static SurfaceTextureHelper create(String threadName, final EglHelper.EglContextHandle shared) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        final SurfaceTextureHelper helper = new SurfaceTextureHelper(new Handler(thread.getLooper()));
        runAndWait(helper.handler, new Runnable() {
            @Override
            public void run() {
                helper.init(shared);
            }
        });
        return helper;
    }

    private SurfaceTextureHelper(Handler handler) {
        this.handler = handler;
    }

    private void init(EglHelper.EglContextHandle shared) {
        eglHelper = EglHelper.create(shared, EglHelper.CONFIG_PIXEL_BUFFER);
        eglHelper.createDummyPbufferSurface();
        eglHelper.makeCurrent();
        oesTextureId = StreamConfig.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        // Created on this thread, whose looper then receives onFrameAvailable.
        surfaceTexture = new SurfaceTexture(oesTextureId);
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture st) {
                hasPendingFrame = true;
                tryDeliverTextureFrame();
            }
        });
    }

    /**
     * Runs r on the handler's thread and waits for it; its RuntimeException is rethrown here.
     * False when the thread has already quit and r did not run.
     */
    static boolean runAndWait(Handler handler, final Runnable r) {
        if (Looper.myLooper() == handler.getLooper()) {
            r.run();
            return true;
        }
        final CountDownLatch done = new CountDownLatch(1);
        final RuntimeException[] error = new RuntimeException[1];
        boolean posted = handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (RuntimeException e) {
                    error[0] = e;
                }
                done.countDown();
            }
        });
        if (!posted) {
            return false;
        }
        boolean interrupted = false;
        while (true) {
            try {
                done.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if (error[0] != null) {
            throw error[0];
        }
        return true;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public Handler getHandler() {
        return handler;
    }

    public void startListening(final OnTextureFrameAvailableListener l) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener = l;
                tryDeliverTextureFrame();
            }
        });
    }

    /** No frame reaches the old listener once this returns. */
    public void stopListening() {
        runAndWait(handler, new Runnable() {
            @Override
            public void run() {
                listener = null;
            }
        });
    }

    /** Frees the frame in use (if any) and delivers a pending one. */
    public void returnFrame() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                isTextureInUse = false;
                if (isQuitting) {
                    release();
                } else {
                    tryDeliverTextureFrame();
                }
            }
        });
    }

    /** Releases at once, or when the frame in use is returned. */
    public void dispose() {
        runAndWait(handler, new Runnable() {
            @Override
            public void run() {
                if (isQuitting) {
                    return;
                }
                isQuitting = true;
                if (!isTextureInUse) {
                    release();
                }
            }
        });
    }

    private void tryDeliverTextureFrame() {
        if (isQuitting || !hasPendingFrame || isTextureInUse || listener == null) {
            return;
        }
        isTextureInUse = true;
        hasPendingFrame = false;
        surfaceTexture.updateTexImage();
        float[] transformMatrix = new float[16];
        surfaceTexture.getTransformMatrix(transformMatrix);
        listener.onTextureFrameAvailable(oesTextureId, transformMatrix, surfaceTexture.getTimestamp());
    }

    private void release() {
        if (eglHelper == null) {
            return;
        }
        surfaceTexture.release();
        eglHelper.makeCurrent();
        GLES20.glDeleteTextures(1, new int[]{oesTextureId}, 0);
        eglHelper.release();
        eglHelper = null;
        handler.getLooper().quit();
    }
}
