/*
 * Takes screenshots through a MediaProjection, mirroring the default display into an ImageReader
 * and polling it on a background thread. The constructor reads the display's pixel size and
 * density once. startCapture turns the permission result Intent into a projection, creates the
 * reader and virtual display, and asks captureFrames for one frame. Each polled image is copied
 * into a Bitmap, cropped of row padding and handed to the listener. After the last requested
 * frame, the finish callback fires and the thread, virtual display, reader and projection are
 * released. Call setCaptureListener before startCapture, or the start callback is lost.
 */
package com.pridelix.StreamPusher.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.pridelix.StreamPusher.sdk.SPScreenShot;

import java.nio.ByteBuffer;

// 使用MediaProjection截图 Android5.0加入
public class MediaProjectionShot {

    private Context context = null;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private WindowManager windowManager;

    private HandlerThread handlerThread = null;
    private Handler handler = null;

    private SPScreenShot.ScreenCaptureListener captureListener = null;
    /**
     * Size and dpi are taken once at construction and used for every reader and virtual display,
     * so a later rotation or display change is not picked up.
     */
    private int screenWidth;
    private int screenHeight;
    private int screenDensity;

    public MediaProjectionShot(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        screenDensity = metrics.densityDpi;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * The projection is built only when none exists, but a new reader and virtual display are
     * created on every call.
     */
    public final void startCapture(Intent intent) {
        if (mediaProjection == null) {
            MediaProjectionManager projectionManager = (MediaProjectionManager) context
                    .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, intent);
            // The callback is registered before createVirtualDisplay; it overrides nothing, so a
            // projection stop is not acted on here.
            mediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
        }

        // maxImages is 1: the reader holds one frame, and that image must be closed before another
        // can be acquired.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 1);
        // AUTO_MIRROR with the reader's surface renders the display's contents into the reader at
        // the same size and density.
        virtualDisplay = mediaProjection.createVirtualDisplay("screen-mirror", screenWidth,
                screenHeight, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(), null, null);

        if (captureListener != null)
            captureListener.onScreenCaptureWillStart();
        captureFrames(1);
    }

    public final void setCaptureListener(SPScreenShot.ScreenCaptureListener captureListener) {
        this.captureListener = captureListener;
    }

    /**
     * frames is the count still to deliver. Each call posts one attempt 5 ms later. A miss reposts
     * with the same count; a hit reposts with frames - 1 until the last one. Example: frames = 2
     * delivers a bitmap, reposts with 1, delivers again, then cleans up. Zero or less returns at
     * once.
     */
    private void captureFrames(final int frames) {
        if (frames <= 0)
            return;

        // The thread is created lazily and reused by every retry and repost; it is set to null at
        // cleanup, so the next capture starts a fresh one.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("screenshot_thread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper(), null);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                // 循环调用去获取截屏的结果
                Image image = imageReader.acquireLatestImage();
                // 如果获取不到继续
                final Bitmap bitmap;
                if (image != null) {
                    int width = image.getWidth();
                    int height = image.getHeight();
                    final Image.Plane[] planes = image.getPlanes();
                    final ByteBuffer buffer = planes[0].getBuffer();

                    //每个像素的间距
                    int pixelStride = planes[0].getPixelStride();
                    //总的间距
                    int rowStride = planes[0].getRowStride();
                    int rowPadding = rowStride - pixelStride * width;
                    Bitmap bmp = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                    bmp.copyPixelsFromBuffer(buffer);
                    bitmap = Bitmap.createBitmap(bmp, 0, 0, width, height);
                    bmp.recycle();
                    // Closing the image frees the reader's single slot for the next acquire.
                    image.close();
                } else {
                    bitmap = null;
                }

                if (bitmap == null) {
                    Log.i("MediaProjectionShot", "capture nothing , retry again");
                    // No frame yet, so it retries every 5 ms with no limit until one arrives.
                    captureFrames(frames);
                } else {
                    Log.i("MediaProjectionShot",
                            "capture success , retain " + (frames - 1) + " bitmap to capture");
                    if (captureListener != null) {
                        captureListener.onScreenCaptured(bitmap);
                    }
                    // Last frame: the finish callback runs before any release. quit is called from
                    // a runnable on this same thread, so the looper stops after this run returns.
                    if (frames == 1) {
                        if (captureListener != null)
                            captureListener.onScreenCaptureFinish();
                        if (handlerThread != null) {
                            handlerThread.quit();
                            handlerThread = null;
                        }

                        if (virtualDisplay != null) {
                            virtualDisplay.release();
                            virtualDisplay = null;
                        }
                        if (imageReader != null) {
                            imageReader.close();
                        }
                        if (mediaProjection != null) {
                            mediaProjection.stop();
                            mediaProjection = null;
                        }
                    } else {
                        captureFrames(frames - 1);
                    }
                }
            }
        }, 5);
    }

}
