/*
 * Runs a camera preview and produces the video frames derived from it. It opens a camera capturer
 * into a SurfaceTextureHelper that shares an EGL context with an SPSurfaceView, and passes each
 * captured texture through filter, style, pre-process and watermark stages before it is shown.
 * Frames go to listeners either as the texture record itself or as I420 YUV data. setSurfaceView
 * must run first, because it creates the EGL helper and startPreview reads the view's context;
 * start and stop open and close the camera, and resume tears everything down. Public setters
 * change fields that renderFrame reads on the next frame, and watermark changes are posted to
 * renderHandler.
 */
package com.pridelix.StreamPusher.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.PermissionChecker;
import android.view.Surface;

import com.pridelix.StreamPusher.VideoProcessor;
import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.camera.CameraOrientation;
import com.pridelix.StreamPusher.event.ErrorEvent;
import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.event.ProgressEvent;
import com.pridelix.StreamPusher.event.UserEvent;
import com.pridelix.StreamPusher.filter.base.Effect;
import com.pridelix.StreamPusher.report.StreamConfig;
import com.pridelix.StreamPusher.rtc.CameraCapturer;
import com.pridelix.StreamPusher.rtc.CameraNameProvider;
import com.pridelix.StreamPusher.rtc.EglHelper;
import com.pridelix.StreamPusher.rtc.EglSurface;
import com.pridelix.StreamPusher.rtc.FrameCaptureCallback;
import com.pridelix.StreamPusher.rtc.RenderView;
import com.pridelix.StreamPusher.rtc.SurfaceTextureHelper;
import com.pridelix.StreamPusher.rtc.TextureRgbConverter;
import com.pridelix.StreamPusher.rtc.VideoRenderer;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.sdk.SPSurfaceView;
import com.pridelix.StreamPusher.utils.ALog;
import com.pridelix.StreamPusher.utils.FrameAbandoner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * lock, listener and renderListener are inherited from VideoProcessor. listener.ready decides
 * whether listener receives the texture record (ready) or converted YUV frames (not ready).
 */
public class VideoSource extends VideoProcessor
{
    private static final String TAG = "VideoSource";

    /**
     * Created in setSurfaceView and released in resume. While it is null, startPreview refuses to
     * open the camera.
     */
    private EglHelper eglHelper = null;
    private SPSurfaceView surfaceView;

    /**
     * Fallback texture-to-RGBA reader for deliverFrame when the ImageReader path is off. It is
     * created lazily, with the flip value of the first frame that needs it.
     */
    private TextureRgbConverter glFrameRenderer = null;
    private RenderView.RenderListener viewRenderListener;
    private CameraCapturer cameraCapturer;
    private CameraCapturer.ErrorCallback cameraErrorCallback;
    private CameraCapturer.SwitchCallback cameraSwitchCallback;
    private VideoEncodeConfig config;
    private SurfaceTextureHelper previewHelper;
    private FrameCaptureCallback frameCallback;
    /**
     * The one frame record shared by onFrameCaptured, renderFrame and drawFrame. renderFrame
     * overwrites its texture with the processed texture, so drawFrame sends the processed image
     * rather than the raw camera texture.
     */
    private VideoRenderer.RendererFrame rendererFrame;

    /**
     * Allocated once in startPreview using the sizes computed in the constructor. stopPreview only
     * clears them, so the same buffers are reused across restarts.
     */
    private ByteBuffer yBuffer = null;
    private ByteBuffer uBuffer = null;
    private ByteBuffer vBuffer = null;
    private ByteBuffer rgbaBuffer = null;
    private int frameBufferSize = 0;
    private int ySize = 0;
    private int uSize = 0;
    private int vSize = 0;
    private int rgbaSize = 0;
    /**
     * Opened in the constructor and closed in resume. It stays null when the file cannot be
     * opened.
     */
    private RandomAccessFile dumpFile = null;
    /**
     * -1 until loadRotationFlip reads the device orientation. 90 and 270 select the portrait
     * preference keys, and any other value selects the landscape keys.
     */
    private int cameraRotation = -1;
    /**
     * Loaded per camera and orientation from preferences and passed to filterChain.drawFrame on
     * every frame.
     */
    private boolean rotationFlip = false;
    private SharedPreferences preferences;
    /**
     * Decides in onFrameCaptured whether a camera frame is dropped to hold the target frame rate.
     */
    private FrameAbandoner frameDropper = null;
    /**
     * Guards cameraCapturer and previewHelper, so start, stop, switch, flash, focus and option
     * calls never see a half-built capturer.
     */
    private final Object cameraLock = new Object();
    /**
     * Guards eglHelper and surfaceView while they are replaced in setSurfaceView or released in
     * resume.
     */
    private final Object viewLock = new Object();

    /**
     * renderFrame compares this constant's ordinal with the chain's current type and reloads the
     * chain when they differ.
     */
    private SPManager.FilterType filterType = SPManager.FilterType.values()[0];
    private VideoFilterPipeline filterChain = null;
    private VideoMagicFilter filterRenderer = null;
    private Effect customFilter = null;
    private List filters = null;
    private FilterPipeline styleFilter = null;
    private String styleFilterName = "";
    /**
     * Level applied to the style filter. renderFrame re-applies it whenever it differs from the
     * filter's own level.
     */
    private int styleLevel = 5;
    private WaterMarkDrawer watermarkRenderer = null;
    private Bitmap watermarkBitmap = null;
    private ImageFilterRenderer backOverlay;
    private ImageFilterRenderer frontOverlay;
    /**
     * Read only when an overlay renderer is created, so a new alpha takes effect only after the
     * existing overlays have been released.
     */
    private float overlayAlpha = 1.0f;
    private long frameTime;
    /**
     * Time in milliseconds of the last overlay bitmap refresh. Front and back overlays share it.
     */
    private long lastOverlayTime = 0;

    private YuvConvertor yuvConvertor = null;
    /**
     * These two flags make each show call run once until its matching hide call clears it. They
     * are independent, so time and logo watermarks can be shown together.
     */
    private boolean watermarkTimeShown = false;
    private boolean watermarkLogoShown = false;
    /**
     * Set to false when any ImageReader listener throws. From then on deliverFrame and
     * setupImageReader use the TextureRgbConverter path.
     */
    private boolean imageReaderEnabled = true;
    private ImageReader imageReader = null;
    private Surface imageSurface = null;
    private EglSurface readerEglSurface = null;
    private VideoMagicFilter readerFilterRenderer = null;
    /**
     * Mirrors renderListener != null. drawFrame uses it to decide whether frames must be converted
     * even when listener is absent or takes textures.
     */
    private boolean hasFrameListener = false;

    /**
     * Set by captureBitmap under bitmapLock. It is read on the render thread by renderFrame and by
     * the bitmap reader listener to decide whether to produce a still image.
     */
    private boolean waitingBitmap = false;
    private Object bitmapLock = new Object();
    private Bitmap capturedBitmap = null;
    private ImageReader bitmapImageReader = null;
    private Surface bitmapSurface = null;
    private HandlerThread imageThread = null;
    private EglSurface bitmapEglSurface = null;
    private VideoMagicFilter bitmapFilterRenderer = null;
    private TextureRgbConverter bitmapGlRenderer = null;
    private YuvPreProcessor preProcessor = null;
    /**
     * Bound to the looper of the first thread that calls RenderCallback.ensureRenderHandler, and
     * reset by stopPreview. Watermark show and hide calls post their GL work here.
     */
    private Handler renderHandler;

    public VideoSource(VideoEncodeConfig config)
    {
        this.config = config;
        // Sizes for 4:2:0 YUV and RGBA at the output resolution. For example, 1280x720 gives ySize
        // 921600, uSize and vSize 230400, frameBufferSize 1382400 and rgbaSize 3686400 (four bytes
        // per pixel).
        frameBufferSize = config.width * config.height * 3 / 2;
        ySize = config.width * config.height;
        uSize = ySize / 4;
        vSize = ySize / 4;
        rgbaSize = config.width * config.height << 2;
        try
        {
            // The file is opened for read and write in external storage. A FileNotFoundException
            // is swallowed and leaves dumpFile null.
            File file = new File(Environment.getExternalStorageDirectory(), "test.yuv");
            dumpFile = new RandomAccessFile(file, "rw");
        }
        catch (FileNotFoundException e)
        {
            //ignore
        }
        // The dropper starts at config.frameRate, and setFrameListener resets it to that rate each
        // time a listener is set.
        frameDropper = new FrameAbandoner(config.frameRate);
        rendererFrame = new VideoRenderer.RendererFrame();
        // Created only here. After resume sets it to null, the pre-process stage stays off for
        // this instance.
        preProcessor = new YuvPreProcessor(this.config);
    }

    @Override
    public final void setPreProcessHandler(SPManager.PreProcessHandler handler)
    {
        // After resume has released the pre-processor this call does nothing.
        if (preProcessor != null)
        {
            preProcessor.setPreProcessHandler(handler);
        }
    }

    @Override
    public final synchronized void setSurfaceView(SPSurfaceView view)
    {
        synchronized (viewLock)
        {
            // A null view returns before anything is touched. The previous view, EGL helper and
            // camera stay as they were, and no preview is started.
            if (view == null)
            {
                ALog.e(TAG, "Invalid view!");
                return;
            }
            ALog.d(TAG, "setDisplayPreview ... " + this);
            surfaceView = view;
            if (preProcessor != null)
                preProcessor.setSurfaceView(view);

            // A fresh EGL helper is made on each call, the previous one released. Its context is
            // shared by the view and by the SurfaceTextureHelper in startPreview, so it must exist
            // before startPreview runs.
            if (eglHelper != null)
            {
                eglHelper.release();
            }
            eglHelper = EglHelper.create();
            try
            {
                viewRenderListener = new RenderCallback();
                // An init failure is only logged. The scaling type is still set and startPreview
                // still runs with this view.
                this.surfaceView.init(eglHelper.getContextHandle(), viewRenderListener);
            }
            catch (Exception ex)
            {
                ALog.e(TAG, "init exception ", ex);
            }
            this.surfaceView.setScalingType(RenderView.ScalingType.SCALE_ASPECT_FIT);
        }
        // Runs after viewLock is released but still inside this method's monitor. It opens the
        // camera only when none is running, so calling setSurfaceView again does not restart
        // capture.
        startPreview();
        ALog.d(TAG, "setDisplayPreview done ... " + this);
    }

    @Override
    public final void setFrameListener(VideoProcessor.FrameListener listener)
    {
        ALog.d(TAG, "setDataListener " + listener);
        synchronized (lock)
        {
            // Done under the inherited lock that drawFrame also holds, so a frame never sees a new
            // listener with a stale dropper rate.
            frameDropper.setTargetFps(config.frameRate);
            this.listener = listener;
        }
        ALog.d(TAG, "setDataListener done ...");
    }

    @Override
    public final synchronized void resume()
    {
        ALog.d(TAG, "close ... " + this);
        // Teardown order is pre-processor, then camera and GL objects through stopPreview, then
        // the EGL helper and the view. A later start needs a new setSurfaceView because eglHelper
        // is now null.
        if (preProcessor != null)
        {
            preProcessor.release();
            preProcessor = null;
        }

        stopPreview();

        synchronized (viewLock)
        {
            if (eglHelper != null)
            {
                eglHelper.release();
                eglHelper = null;
            }
            if (surfaceView != null)
            {
                surfaceView.release();
            }
            try
            {
                if (dumpFile != null)
                {
                    dumpFile.close();
                }
                dumpFile = null;
            }
            catch (Exception ignored)
            {
            }
        }
        ALog.d(TAG, "close done... " + this);
    }

    @Override
    public final synchronized void switchCamera()
    {
        synchronized (cameraLock)
        {
            if (cameraCapturer != null)
            {
                final CameraCapturer.SwitchCallback cb;
                // The switch callback is built on the first switch and reused afterwards, so every
                // switch reports through the same handlers.
                if (cameraSwitchCallback != null)
                {
                    cb = cameraSwitchCallback;
                }
                else
                {
                    cameraSwitchCallback = new CameraCapturer.SwitchCallback()
                    {
                        @Override
                        public final void onCameraSwitchDone(boolean isFrontCamera)
                        {
                            ALog.d(TAG, "onCameraSwitchDone isFrontCamera = " + isFrontCamera);
                            // The camera index records the facing: 1 for front and 0 for back.
                            // loadRotationFlip then reads the flip preference stored under the new
                            // camera's key.
                            config.cameraId = isFrontCamera ? 1 : 0;
                            loadRotationFlip();
                        }

                        @Override
                        public final void onCameraSwitchError(String errorDescription)
                        {
                            ALog.e(TAG, "onCameraSwitchError: " + errorDescription);
                            // Switch errors use the same progress code that is posted for camera
                            // errors and for a missing permission.
                            Event event = ProgressEvent.create(3342);
                            event.description = errorDescription;
                            event.post();
                        }

                        @Override
                        public final void onCameraSwitchPending(String devicename)
                        {
                            ALog.e(TAG, "onCameraSwitchPending: " + devicename);
                            Event event = ProgressEvent.create(3347);
                            event.description = devicename;
                            event.post();
                        }
                    };
                    cb = cameraSwitchCallback;
                }
                cameraCapturer.switchCamera(cb);
            }
        }
    }

    @Override
    public final synchronized void start()
    {
        ALog.i(TAG, "start ...");
        startPreview();
    }

    @Override
    public final synchronized void stop()
    {
        ALog.i(TAG, "stop ...");
        stopPreview();
    }

    @Override
    public final synchronized void flipCamera()
    {
        // Toggles and persists the flip flag for the current orientation and camera. For example,
        // cameraRotation 90 with config.cameraId 1 gives the key
        // "camera_portrait_rotation_flip_1". Until loadRotationFlip runs, cameraRotation is -1, so
        // the landscape key applies. preferences is also null until then, which makes this a
        // no-op.
        String key = (cameraRotation == 90 || cameraRotation == 270)
                ? "camera_portrait_rotation_flip_"
                : "camera_landscape_rotation_flip_";
        key = key + config.cameraId;
        if (preferences != null)
        {
            rotationFlip = !preferences.getBoolean(key, false);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, rotationFlip);
            editor.commit();
        }
    }

    @Override
    public final synchronized void setFlashMode(int mode)
    {
        synchronized (cameraLock)
        {
            if (cameraCapturer != null)
            {
                // Mode 1 turns the torch on, and any other value turns it off. Nothing happens
                // while no camera is running, and the mode is not stored for later.
                cameraCapturer.setFlashMode(mode == 1 ? "torch" : "off");
            }
        }
    }

    public final synchronized void setCameraOption(int fps, boolean varFramerate)
    {
        synchronized (cameraLock)
        {
            if (cameraCapturer != null)
            {
                // Applied only to a running capturer and not stored. A capturer created later by
                // startPreview does not get these options.
                cameraCapturer.setOption(fps, varFramerate);
            }
        }
    }

    @Override
    public final void setFilterType(SPManager.FilterType type)
    {
        // A new type is only stored, and renderFrame applies it on the next frame. Setting the
        // current type again instead re-applies its level to an existing chain.
        if (filterType != type)
        {
            filterType = type;
        }
        else if (filterChain != null)
        {
            filterChain.setLevel(filterType.getLevel());
        }
    }

    @Override
    public final void setFilter(Effect filter)
    {
        customFilter = filter;
        // With an existing chain the effect is applied now. Otherwise renderFrame passes
        // customFilter to the chain when it builds one.
        if (filterChain != null)
        {
            filterChain.setCustomFilter(customFilter);
        }
    }

    @Override
    public final void setFilters(List filters)
    {
        this.filters = filters;
        if (filterChain != null)
        {
            // Same rule as setFilter: applied now if the chain exists, otherwise when renderFrame
            // builds it.
            filterChain.setFilterList(this.filters);
        }
    }

    @Override
    public final synchronized void setStyleFilterModel(String filterName, int level)
    {
        ALog.i(TAG, "setStyleFilterModel : " + filterName + ", level : " + level);
        // A null name is stored as an empty name. renderFrame reloads the style filter on the next
        // frame whenever this name differs from the loaded one.
        styleFilterName = (filterName == null) ? "" : filterName;
        styleLevel = level;
    }

    @Override
    public final synchronized void showWaterMarkTime(final float x, final float y, final float width, final int textColor, float alpha)
    {
        // Runs only once until hideWaterMarkTime() clears the flag. The drawing call is posted to the render
        // thread's handler. If there is no handler yet, the flag is restored so a later call can
        // try again.
        if (watermarkTimeShown)
            return;

        watermarkTimeShown = true;
        overlayAlpha = alpha;
        if (watermarkRenderer == null)
        {
            // The drawer is created on the calling thread, but its drawing calls run on the render
            // thread through renderHandler.
            watermarkRenderer = new WaterMarkDrawer(config);
        }

        if (renderHandler != null)
        {
            renderHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    watermarkRenderer.startTimeWatermark(x, y, width, textColor);
                }
            });
        }
        else
        {
            ALog.e(TAG, "showWaterMarkTime failed...  mRenderThreadHandler = " + renderHandler);
            watermarkTimeShown = false;
        }
    }

    @Override
    public final synchronized void hideWaterMarkTime()
    {
        if (!watermarkTimeShown)
            return;

        // Without a handler the flag stays set, so the watermark counts as shown and a later hide
        // call can try again.
        if (renderHandler != null)
        {
            renderHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The overlay renderers are dropped when the drawer no longer supplies a
                    // bitmap. renderFrame then builds new ones with the current overlayAlpha when
                    // a watermark is shown again.
                    if (watermarkRenderer != null)
                    {
                        watermarkRenderer.release();
                    }
                    if (watermarkRenderer != null)
                    {
                        watermarkBitmap = watermarkRenderer.getOverlayBitmap();
                        if (watermarkBitmap == null)
                        {
                            if (backOverlay != null)
                            {
                                backOverlay.release();
                                backOverlay = null;
                            }
                            if (frontOverlay != null)
                            {
                                frontOverlay.release();
                                frontOverlay = null;
                            }
                        }
                    }
                }
            });
            // Cleared at once, before the posted cleanup has run, so a show call made right after
            // this is accepted.
            watermarkTimeShown = false;
        }
        else
        {
            ALog.e(TAG, "hideWaterMarkTime failed...  mRenderThreadHandler = " + renderHandler);
        }
    }

    @Override
    public final synchronized void showWaterMarkLogo(final String path, final float x, final float y, final float width, final float height, float alpha)
    {
        // Same single-shot pattern as showWaterMarkTime, with its own flag and the same shared
        // drawer.
        if (watermarkLogoShown)
            return;

        watermarkLogoShown = true;
        overlayAlpha = alpha;
        if (watermarkRenderer == null)
        {
            watermarkRenderer = new WaterMarkDrawer(config);
        }

        if (renderHandler != null)
        {
            renderHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    watermarkRenderer.addLogoWatermark(path, x, y, width, height);
                }
            });
        }
        else
        {
            ALog.e(TAG, "showWaterMarkLogo failed...  mRenderThreadHandler = " + renderHandler);
            watermarkLogoShown = false;
        }
    }

    @Override
    public final synchronized void hideWaterMarkLogo()
    {
        if (!watermarkLogoShown)
            return;

        if (renderHandler != null)
        {
            renderHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (watermarkRenderer != null)
                    {
                        // Only the logo is removed. If the time watermark is still shown,
                        // getOverlayBitmap keeps returning a bitmap and the overlays stay.
                        watermarkRenderer.removeLogoWatermark();
                        watermarkBitmap = watermarkRenderer.getOverlayBitmap();
                        if (watermarkBitmap == null)
                        {
                            if (backOverlay != null)
                            {
                                backOverlay.release();
                                backOverlay = null;
                            }
                            if (frontOverlay != null)
                            {
                                frontOverlay.release();
                                frontOverlay = null;
                            }
                        }
                    }
                }
            });
            watermarkLogoShown = false;
        }
        else
        {
            ALog.e(TAG, "hideWaterMarkLogo failed...  mRenderThreadHandler = " + renderHandler);
        }
    }

    @Override
    public final synchronized void setFocusMode(int rotation)
    {
        synchronized (cameraLock)
        {
            if (cameraCapturer != null)
            {
                // The value is passed to the capturer unchanged, and only while a camera is
                // running.
                cameraCapturer.setFocusMode(rotation);
            }
        }
    }

    @Override
    public final void setRenderListener(final VideoProcessor.FrameListener listener)
    {
        synchronized (lock)
        {
            // Both fields change under the inherited lock, which drawFrame holds while it reads
            // them.
            renderListener = listener;
            hasFrameListener = renderListener != null;
        }
    }

    /**
     * Listener given to the view in setSurfaceView. It forwards rendering to the enclosing
     * VideoSource and creates its render handler.
     */
    public final class RenderCallback implements RenderView.RenderListener
    {
        private VideoSource videoSource;

        public RenderCallback()
        {
            videoSource = VideoSource.this;
        }

        @Override
        public final void onFirstFrameRendered()
        {
            ALog.i(TAG, "onFirstFrameRendered ...");
        }

        @Override
        public final void onSurfaceCreated()
        {
            ALog.i(TAG, "onSurfaceCreated ..." + Thread.currentThread());
        }

        @Override
        public final void onSurfaceDestroyed()
        {
            ALog.i(TAG, "onSurfaceDestroyed ..." + Thread.currentThread());
        }

        @Override
        public final int renderFrame(int width, int height, boolean previewMirror, boolean streamMirror)
        {
            return videoSource.renderFrame(width, height, previewMirror, streamMirror);
        }

        @Override
        public final void ensureRenderHandler()
        {
            // The handler is created once, on the first call, from the current thread's looper.
            // Watermark posts later run on that thread.
            if (videoSource.renderHandler == null)
            {
                videoSource.renderHandler = new Handler(Looper.myLooper());
            }
        }

        @Override
        public final void drawFrame()
        {
            // Three cases. Without listener, the frame is converted only when a render listener
            // exists, then released. With a ready listener, the texture record itself is handed
            // over. With a listener that is not ready, the code falls through below.
            synchronized (videoSource.lock)
            {
                if (videoSource.listener == null)
                {
                    if (videoSource.hasFrameListener)
                    {
                        int texture = videoSource.rendererFrame.texture;
                        float[] transform = videoSource.rendererFrame.transform;
                        videoSource.deliverFrame(texture, transform, 0, videoSource.rendererFrame.flipped);
                    }
                    VideoRenderer.releaseFrame(videoSource.rendererFrame);
                    return;
                }
                if (videoSource.listener.ready)
                {
                    if (videoSource.hasFrameListener)
                    {
                        int texture = videoSource.rendererFrame.texture;
                        float[] transform = videoSource.rendererFrame.transform;
                        videoSource.deliverFrame(texture, transform, 0, videoSource.rendererFrame.flipped);
                    }

                    // The listener takes the texture frame itself instead of converted YUV data
                    // The data buffer is only 1 byte because the payload is the texture frame in
                    // `extra`. The timestamp is left at 0.
                    Frame frame = Frame.obtainFrame(1);
                    frame.extra = videoSource.rendererFrame;
                    frame.timestamp = 0;
                    if (videoSource.listener != null)
                    {
                        videoSource.listener.onFrame(frame);
                    }
                    // There is no releaseFrame on this path because the frame now travels inside
                    // frame.extra.
                    return;
                }
            }
            // Listener present but not ready: deliverFrame converts the texture and gives the YUV
            // frame to both listeners, then the camera frame is released.
            int texture = videoSource.rendererFrame.texture;
            float[] transform = videoSource.rendererFrame.transform;
            videoSource.deliverFrame(texture, transform, 0, videoSource.rendererFrame.flipped);
            VideoRenderer.releaseFrame(videoSource.rendererFrame);
        }

        public final VideoSource getVideoSource()
        {
            return videoSource;
        }
    }

    /**
     * Prepares still-image capture for captureBitmap. It reads surfaceView's EGL context, so it
     * needs a view set first. On API 19 and later with the reader path on, it builds an RGBA
     * ImageReader; otherwise it uses a texture-to-RGBA converter.
     */
    public final void setupImageReader()
    {
        if (Build.VERSION.SDK_INT >= 19 && imageReaderEnabled)
        {
            if (bitmapImageReader == null)
            {
                bitmapImageReader = ImageReader.newInstance(config.width, config.height, PixelFormat.RGBA_8888, 2);
                bitmapSurface = bitmapImageReader.getSurface();
                Handler handler;
                // Reader callbacks run on the caller's looper when it has one. Otherwise a
                // dedicated HandlerThread is started, and releaseImageResources quits it.
                if (Looper.myLooper() != null)
                {
                    handler = new Handler(Looper.myLooper());
                }
                else
                {
                    imageThread = new HandlerThread("ImageReaderListenerThread");
                    imageThread.start();
                    handler = new Handler(imageThread.getLooper());
                }
                bitmapImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener()
                {
                    @Override
                    public final void onImageAvailable(ImageReader ir)
                    {
                        try
                        {
                            Image image = bitmapImageReader.acquireNextImage();
                            synchronized (bitmapLock)
                            {
                                // An image is converted only when captureBitmap is waiting. Images
                                // that arrive while no one waits are closed and discarded.
                                if (waitingBitmap)
                                {
                                    waitingBitmap = false;
                                    capturedBitmap = imageToBitmap(image, config.width, config.height);
                                    bitmapLock.notify();
                                }
                            }
                            image.close();
                        }
                        catch (Exception e)
                        {
                            // Any failure turns off the ImageReader path for the rest of this
                            // instance, for both capture and frame delivery.
                            imageReaderEnabled = false;
                            e.printStackTrace();
                        }
                    }
                }, handler);
                // The EGL surface wraps the reader's input surface. renderFrame draws into it when
                // a capture is pending.
                bitmapEglSurface = new EglSurface((EglSurface.EglContextConfig) surfaceView.getEglContext(), EglHelper.CONFIG);
                bitmapEglSurface.setSurface(bitmapSurface);
            }
        }
        else
        {
            if (bitmapGlRenderer == null)
            {
                // Created with mirroring on, but renderFrame sets the mirror from the preview flip
                // before each conversion.
                bitmapGlRenderer = new TextureRgbConverter(surfaceView.getEglContext(), true);
            }
        }
    }

    private static Bitmap imageToBitmap(Image image, int width, int height)
    {
        // Worked example of the padding step below: width 720, pixelStride 4 and rowStride 2944
        // give (2944 - 2880) / 4 = 16 extra pixels. The 736-pixel-wide bitmap matches the buffer
        // layout and is then cropped back to 720.
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // Rows may be padded, so copy into a wider bitmap and crop it back to the frame size
        Bitmap bitmap = Bitmap.createBitmap(width + (rowStride - pixelStride * width) / pixelStride,
                height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height);
    }

    public final void releaseImageResources()
    {
        if (bitmapEglSurface != null)
        {
            bitmapEglSurface.release();
            bitmapEglSurface = null;
        }
        if (bitmapFilterRenderer != null)
        {
            bitmapFilterRenderer.release();
            bitmapFilterRenderer = null;
        }
        if (bitmapGlRenderer != null)
        {
            bitmapGlRenderer.release();
            bitmapGlRenderer = null;
        }
        if (surfaceView != null)
        {
            // Called after the GL objects are released so the view's surface is current again on
            // this thread.
            surfaceView.switchCurrent();
        }
        if (bitmapImageReader != null)
        {
            bitmapImageReader.close();
            bitmapImageReader = null;
        }
        if (bitmapSurface != null)
        {
            bitmapSurface.release();
            bitmapSurface = null;
        }
        if (imageThread != null)
        {
            imageThread.quit();
            imageThread = null;
        }
    }

    public final Bitmap captureBitmap()
    {
        // No capture is attempted while the camera is not running.
        if (cameraCapturer == null)
            return null;

        try
        {
            synchronized (bitmapLock)
            {
                waitingBitmap = true;
                // Waits at most 2000 ms. The reader listener or renderFrame wakes it early by
                // storing capturedBitmap and calling notify.
                bitmapLock.wait(2000);
                waitingBitmap = false;
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        // On timeout or interruption capturedBitmap is usually still null, so null is returned.
        // The field is cleared so the next capture cannot return this image.
        Bitmap ret = capturedBitmap;
        capturedBitmap = null;
        return ret;
    }

    private void startPreview()
    {
        ALog.d(TAG, "startPreview ...");
        // Uses surfaceView's context, so setSurfaceView must have set a view before start is
        // called. A denied camera permission posts the same progress code as camera errors and
        // opens nothing.
        int check = PermissionChecker.checkCallingOrSelfPermission(surfaceView.getContext(), "android.permission.CAMERA");
        if (check != PermissionChecker.PERMISSION_GRANTED)
        {
            ALog.e(TAG, "Without permission to open camera !");
            Event event = ProgressEvent.create(3342);
            event.description = "Without permission to open camera !";
            event.post();
            return;
        }

        // The buffers are allocated on the first start and kept afterwards. Sizes come from the
        // constructor and do not follow later config changes.
        if (yBuffer == null)
        {
            yBuffer = ByteBuffer.allocateDirect(ySize);
            uBuffer = ByteBuffer.allocateDirect(uSize);
            vBuffer = ByteBuffer.allocateDirect(vSize);
            rgbaBuffer = ByteBuffer.allocateDirect(rgbaSize);
        }
        synchronized (cameraLock)
        {
            // Checked under cameraLock so a concurrent resume or stop cannot release EGL or the
            // camera while a new capturer is being built.
            if (eglHelper == null)
            {
                ALog.e(TAG, "Egl has already been released!");
                return;
            }
            // A second start while capture runs is a no-op, which is why setSurfaceView and start
            // can both call this.
            if (cameraCapturer != null)
            {
                ALog.e(TAG, "Camera has already been started!");
                return;
            }
            // The preview helper shares the EGL helper's context, so camera textures can be
            // sampled by the view and the filters.
            previewHelper = SurfaceTextureHelper.create("preview helper", eglHelper.getContextHandle());
            // config.cameraId selects the camera here: 1 means front and 0 means back, as set in
            // onCameraSwitchDone. With no device name, the capturer is created by that index.
            String deviceName = CameraNameProvider.getCameraName(config.cameraId);
            try
            {
                ALog.i(TAG, "deviceName:" + deviceName);
                if (deviceName != null)
                {
                    cameraCapturer = CameraCapturer.create(deviceName, createCameraCallback(), true);
                }
                else
                {
                    cameraCapturer = CameraCapturer.create(config.cameraId, createCameraCallback(), true);
                }
                cameraCapturer.setConfig(config);
                // The capture callback is kept in frameCallback. It runs for each camera frame and
                // feeds the shared rendererFrame.
                cameraCapturer.startCapture(config.defaultWidth, config.defaultHeight, config.frameRate, previewHelper, surfaceView.getContext(), frameCallback = new FrameCaptureCallback()
                {
                    @Override
                    public void onCapturerStarted(boolean success)
                    {
                        ALog.d(TAG, "onCapturerStarted " + success);
                        if (success)
                        {
                            loadRotationFlip();
                        }
                    }

                    @Override
                    public void onByteBufferFrameCaptured()
                    {
                        ALog.d(TAG, "onByteBufferFrameCaptured ...");
                    }

                    @Override
                    public void onFrameCaptured(int width, int height, int texture, float[] transform, int rotation)
                    {
                        // A change of rotation between frames posts a user event before the frame
                        // record takes the new rotation.
                        if (rendererFrame.rotation != rotation)
                        {
                            UserEvent.create(5007).post();
                        }
                        rendererFrame.update(width, height, rotation, texture, transform, previewHelper);
                        rendererFrame.ready = true;
                        // A dropped frame is returned to the helper right away so the camera can
                        // keep producing. Only kept frames are sent to the view.
                        if (frameDropper.shouldDropFrame())
                        {
                            if (previewHelper != null)
                            {
                                previewHelper.returnFrame();
                            }
                        }
                        else
                        {
                            surfaceView.renderFrame(rendererFrame);
                        }
                    }
                });
            }
            catch (Exception e)
            {
                ALog.e(TAG, "startCapture exception ", e);
                // A half-started capturer and its helper are dropped, so a later start can open the
                // camera again.
                if (cameraCapturer != null)
                {
                    cameraCapturer.dispose();
                    cameraCapturer = null;
                }
                if (previewHelper != null)
                {
                    previewHelper.dispose();
                    previewHelper = null;
                }
            }
            // This runs even when startCapture threw, with a null capturer in that case.
            surfaceView.setCameraProxy(cameraCapturer);
        }
    }

    private void stopPreview()
    {
        ALog.d(TAG, "stopPreview ...");
        // The camera stops under cameraLock. Exceptions from stop or dispose are ignored, and
        // cameraCapturer then keeps its old reference.
        synchronized (cameraLock)
        {
            if (cameraCapturer != null)
            {
                try
                {
                    cameraCapturer.stopCapture();
                    cameraCapturer.dispose();
                    cameraCapturer = null;
                }
                catch (Exception ignored)
                {
                }
            }
            if (previewHelper != null)
            {
                previewHelper.dispose();
                previewHelper = null;
            }
            if (surfaceView != null)
            {
                surfaceView.setCameraProxy(null);
            }
        }
        // Filters, overlays and reader objects are released outside cameraLock. renderFrame and
        // drawWithFilter rebuild each of them lazily on the next frames.
        if (filterChain != null)
        {
            filterChain.destroy();
            filterChain = null;
        }
        if (styleFilter != null)
        {
            styleFilter.release();
            styleFilter = null;
        }
        if (filterRenderer != null)
        {
            filterRenderer.release();
            filterRenderer = null;
        }
        if (readerFilterRenderer != null)
        {
            readerFilterRenderer.release();
            readerFilterRenderer = null;
        }
        if (readerEglSurface != null)
        {
            readerEglSurface.release();
            readerEglSurface = null;
        }
        if (imageReader != null)
        {
            imageReader.close();
            imageReader = null;
        }
        if (imageSurface != null)
        {
            imageSurface.release();
            imageSurface = null;
        }
        // clear only resets position and limit. The direct buffers stay allocated for the next
        // start.
        if (yBuffer != null)
        {
            yBuffer.clear();
            uBuffer.clear();
            vBuffer.clear();
            rgbaBuffer.clear();
        }
        if (backOverlay != null)
        {
            backOverlay.release();
            backOverlay = null;
        }
        if (frontOverlay != null)
        {
            frontOverlay.release();
            frontOverlay = null;
        }
        // With no handler, watermark show and hide calls log an error until ensureRenderHandler
        // runs again.
        renderHandler = null;
        ALog.d(TAG, "stopPreview done ...");
    }

    private CameraCapturer.ErrorCallback createCameraCallback()
    {
        // A fresh callback is made for every capturer and kept in cameraErrorCallback. Errors and
        // freezes post the same progress code with the description.
        cameraErrorCallback = new CameraCapturer.ErrorCallback()
        {
            @Override
            public void onCameraError(String errorDescription)
            {
                ALog.e(TAG, "onCameraError: " + errorDescription);
                Event event = ProgressEvent.create(3342);
                event.description = errorDescription;
                event.post();
            }

            @Override
            public void onCameraFreezed(String errorDescription)
            {
                ALog.e(TAG, "onCameraFreezed: " + errorDescription);
                Event event = ProgressEvent.create(3342);
                event.description = errorDescription;
                event.post();
            }

            @Override
            public void onCameraOpening(int index)
            {
                ALog.i(TAG, "onCameraOpening cameraId:" + index);
            }

            @Override
            public void onCameraOpened(int index)
            {
                ALog.i(TAG, "onCameraOpened cameraId:" + index);
                // Each opened camera starts with the flash off, and the opened index is posted
                // both as a progress event and as an error event with the same code.
                cameraCapturer.setFlashMode("off");
                Event progressEvent = ProgressEvent.create(5306);
                progressEvent.payload = index;
                progressEvent.post();
                Event errorEvent = ErrorEvent.create(5306);
                errorEvent.payload = index;
                errorEvent.post();
            }

            @Override
            public void onFirstFrameAvailable()
            {
                ALog.i(TAG, "onFirstFrameAvailable ...");
            }
        };
        return cameraErrorCallback;
    }

    /**
     * ImageReader path of deliverFrame. It draws the texture into an RGBA ImageReader surface, and
     * the reader's listener converts each image to I420 and hands it to the listeners. The draw
     * happens on the calling GL thread, while conversion happens in the reader callback.
     */
    private void drawWithFilter(int texture, boolean flip)
    {
        // Recreate the reader when it is missing or its size no longer matches the output size
        if (imageReader == null
                || (config.width != imageReader.getWidth() || config.height != imageReader.getHeight()))
        {
            // The EGL surface is released before its reader and the reader's surface are closed,
            // so GL never holds a surface whose reader is gone.
            if (readerEglSurface != null)
            {
                readerEglSurface.release();
                readerEglSurface = null;
            }
            if (imageReader != null)
            {
                imageReader.close();
                imageReader = null;
            }
            if (imageSurface != null)
            {
                imageSurface.release();
                imageSurface = null;
            }

            imageReader = ImageReader.newInstance(config.width, config.height, PixelFormat.RGBA_8888, 2);
            imageSurface = imageReader.getSurface();
            if (yuvConvertor == null)
            {
                yuvConvertor = new YuvConvertor();
            }
            // With a null handler, ImageReader delivers callbacks on the looper of the thread that
            // set the listener.
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener()
            {
                @Override
                public final void onImageAvailable(ImageReader ir)
                {
                    try
                    {
                        Image image = imageReader.acquireNextImage();
                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                        int rowStride = image.getPlanes()[0].getRowStride();
                        if (buffer != null)
                        {
                            // The image timestamp is in nanoseconds and is reduced to
                            // milliseconds. For example, 5000000000 ns becomes 5000000 us and then
                            // 5000 ms.
                            long us = image.getTimestamp() / 1000;
                            long ts = us / 1000;
                            Frame frame = Frame.obtainFrame(frameBufferSize);
                            frame.setLimit(frameBufferSize);
                            yuvConvertor.convertABGRToYUVI420(buffer, frame.getData(), rowStride, config.width, config.height);
                            frame.timestamp = ts;
                            // renderListener always gets the frame, while listener gets it only
                            // when it is not ready, matching drawFrame's handoff of textures to
                            // ready listeners.
                            if (renderListener != null)
                            {
                                renderListener.onFrame(frame);
                            }
                            if (listener != null)
                            {
                                if (!listener.ready)
                                {
                                    listener.onFrame(frame);
                                }
                            }
                        }
                        image.close();
                    }
                    catch (Exception e)
                    {
                        imageReaderEnabled = false;
                        e.printStackTrace();
                    }
                }
            }, null);
            readerEglSurface = new EglSurface((EglSurface.EglContextConfig) surfaceView.getEglContext(), EglHelper.CONFIG);
            readerEglSurface.setSurface(imageSurface);
            // The reader surface is made current for this draw. detachCurrent() and switchCurrent() below
            // return the context to the view's surface, and they run even when drawing throws.
            readerEglSurface.makeCurrent();
            // The draw renderer is built once and kept when the reader is recreated for a new
            // size. stopPreview releases it.
            if (readerFilterRenderer == null)
            {
                readerFilterRenderer = new VideoMagicFilter(config);
                readerFilterRenderer.init();
                readerFilterRenderer.setSize(config.width, config.height, config.width, config.height);
            }
        }
        else
        {
            // The surface exists from an earlier call, so it only needs to be made current again.
            readerEglSurface.makeCurrent();
        }
        try
        {
            readerFilterRenderer.setFlipped(flip);
            readerFilterRenderer.setSize(config.width, config.height, config.width, config.height);
            readerFilterRenderer.drawFrame(texture);
            readerEglSurface.swapBuffers();
        }
        catch (RuntimeException e)
        {
            ALog.e(TAG, "drawByFilter failed", e);
        }
        readerEglSurface.detachCurrent();
        surfaceView.switchCurrent();
    }

    private void deliverFrame(int texture, float[] transform, long timestamp, boolean flip)
    {
        // API 19 and later with the reader path on: drawWithFilter converts asynchronously.
        // Otherwise the texture is read back to RGBA and converted to I420 here, on this thread.
        if (Build.VERSION.SDK_INT >= 19 && imageReaderEnabled)
        {
            drawWithFilter(texture, flip);
        }
        else
        {
            // Rewound before the GPU read and again before conversion, so both steps start at byte
            // 0.
            rgbaBuffer.rewind();
            if (glFrameRenderer == null)
            {
                glFrameRenderer = new TextureRgbConverter(surfaceView.getEglContext(), flip);
            }
            glFrameRenderer.setMirror(flip);
            // Reads the full output size with a row stride of config.width pixels. The view's
            // context is made current again right after.
            glFrameRenderer.convert(rgbaBuffer, config.width, config.height, config.width, texture, transform);
            surfaceView.switchCurrent();
            if (yuvConvertor == null)
            {
                yuvConvertor = new YuvConvertor();
            }
            rgbaBuffer.rewind();
            Frame frame = Frame.obtainFrame(frameBufferSize);
            frame.setLimit(frameBufferSize);
            yuvConvertor.convertABGRToI420(rgbaBuffer.array(), frame.getData(), rgbaSize, config.width, config.height, config.width, config.height);
            // drawFrame always passes 0 here, so frames from this path carry timestamp 0.
            frame.timestamp = timestamp;
            if (renderListener != null)
            {
                renderListener.onFrame(frame);
            }
            if (listener != null)
            {
                if (!listener.ready)
                {
                    listener.onFrame(frame);
                }
            }
        }
    }

    /**
     * Per-frame pipeline: filter chain (with rotation and flip), then style filter, then the
     * optional pre-processor, then the watermark overlay, then drawing to the view. It returns the
     * texture shown in the view. `flipped` picks the view's mirroring and the overlay drawn on
     * screen. `streamFlipped` is stored in rendererFrame.flipped, which drawFrame passes to
     * deliverFrame for outgoing frames.
     */
    private int renderFrame(int width, int height, boolean flipped, boolean streamFlipped)
    {
        // -1 means no separate outgoing copy was drawn, so the stream uses the same texture as the
        // preview.
        int copiedTexture = -1;
        rendererFrame.overlayApplied = false;
        rendererFrame.flipped = streamFlipped;
        if (filterChain == null)
        {
            filterChain = new VideoFilterPipeline(config);
            filterChain.setCustomFilter(customFilter);
            filterChain.setFilterList(filters);
            filterChain.init();
        }
        // When the requested type cannot be loaded, a progress event is posted and both the field
        // and the chain fall back to NONE, so the next frame does not retry the failed type.
        if (filterType.ordinal() != filterChain.getFilterType())
        {
            int status = filterChain.setFilterType(filterType.ordinal(), surfaceView.getContext());
            if (status == -1)
            {
                Event event = ProgressEvent.create(3346);
                event.description = "The current filter not support !";
                event.post();
                filterType = SPManager.FilterType.NONE;
                filterChain.setFilterType(filterType.ordinal(), surfaceView.getContext());
            }
            filterChain.setLevel(filterType.getLevel());
        }
        // Each filter stage is sized to the output resolution every frame, so config changes apply
        // without rebuilding.
        filterChain.setSize(config.width, config.height, config.width, config.height);
        // The camera transform is combined with the frame rotation here. The chain also gets the
        // per-camera rotationFlip from preferences.
        float[] transform = RenderView.applyRotation(rendererFrame.transform, rendererFrame.rotation);
        int filteredTexture = filterChain.drawFrame(rendererFrame.texture, rotationFlip, transform);
        if (styleFilter == null)
        {
            styleFilter = new FilterPipeline(config);
        }
        // The style filter is reloaded only when the requested name changes, and the level is set
        // right after each load.
        if (!styleFilterName.equals(styleFilter.getFilterName()))
        {
            styleFilter.loadFilter(styleFilterName, surfaceView.getContext());
            styleFilter.setLevel(styleLevel);
        }
        if (styleLevel != styleFilter.getLevel())
        {
            styleFilter.setLevel(styleLevel);
        }
        styleFilter.updateSize(config.width, config.height, config.width, config.height);
        int adjustedTexture = styleFilter.drawFrame(filteredTexture);
        // The pre-processor reads the styled texture through rendererFrame and returns its own
        // texture for the later stages.
        if (preProcessor != null && preProcessor.hasPreProcessHandler())
        {
            rendererFrame.texture = adjustedTexture;
            preProcessor.process(rendererFrame);
            adjustedTexture = preProcessor.drawToTexture();
        }
        // plainTexture keeps the texture without a watermark, so a second overlay for the stream
        // is drawn from it and not on top of the first.
        int plainTexture = adjustedTexture;
        if (watermarkRenderer != null)
        {
            watermarkBitmap = watermarkRenderer.getOverlayBitmap();
            if (watermarkBitmap != null)
            {
                // Preview mirrored: the front overlay is drawn. overlayApplied stays false on this
                // branch unless a stream copy is made below.
                if (flipped)
                {
                    if (frontOverlay == null)
                    {
                        frontOverlay = new ImageFilterRenderer(flipped, overlayAlpha);
                        frontOverlay.setBitmap(watermarkBitmap);
                    }
                    // Refresh the overlay bitmap at most once per second
                    frameTime = System.currentTimeMillis();
                    // Example: last refresh at 10000 ms and now 10800 ms means no refresh; at
                    // 11001 ms both overlays get the current bitmap and the clock moves to 11001.
                    if (frameTime - lastOverlayTime > 1000L)
                    {
                        lastOverlayTime = frameTime;
                        frontOverlay.setBitmap(watermarkBitmap);
                        if (backOverlay != null)
                        {
                            backOverlay.setBitmap(watermarkBitmap);
                        }
                    }
                    frontOverlay.updateSize(config.width, config.height, config.width, config.height);
                    adjustedTexture = frontOverlay.drawFrame(plainTexture);
                }
                else
                {
                    if (backOverlay == null)
                    {
                        backOverlay = new ImageFilterRenderer(flipped, overlayAlpha);
                        backOverlay.setBitmap(watermarkBitmap);
                    }
                    frameTime = System.currentTimeMillis();
                    if (frameTime - lastOverlayTime > 1000L)
                    {
                        lastOverlayTime = frameTime;
                        backOverlay.setBitmap(watermarkBitmap);
                        if (frontOverlay != null)
                        {
                            frontOverlay.setBitmap(watermarkBitmap);
                        }
                    }
                    backOverlay.updateSize(config.width, config.height, config.width, config.height);
                    adjustedTexture = backOverlay.drawFrame(plainTexture);
                    rendererFrame.overlayApplied = true;
                }
            }
            // Outgoing frames use the other orientation, so they get their own watermarked copy
            if (flipped != streamFlipped && watermarkBitmap != null && (listener != null || hasFrameListener))
            {
                if (streamFlipped)
                {
                    if (frontOverlay == null)
                    {
                        frontOverlay = new ImageFilterRenderer(streamFlipped, overlayAlpha);
                        frontOverlay.setBitmap(watermarkBitmap);
                    }
                    frontOverlay.updateSize(config.width, config.height, config.width, config.height);
                    copiedTexture = frontOverlay.drawFrame(plainTexture);
                }
                else
                {
                    if (backOverlay == null)
                    {
                        backOverlay = new ImageFilterRenderer(streamFlipped, overlayAlpha);
                        backOverlay.setBitmap(watermarkBitmap);
                    }
                    backOverlay.updateSize(config.width, config.height, config.width, config.height);
                    copiedTexture = backOverlay.drawFrame(plainTexture);
                }
                rendererFrame.overlayApplied = true;
            }
        }
        // Final draw to the view. The view size (width, height) can differ from the output size,
        // and the preview flip sets the mirroring.
        if (filterRenderer == null)
        {
            filterRenderer = new VideoMagicFilter(config);
            filterRenderer.init();
        }
        filterRenderer.setSize(width, height, config.width, config.height);
        filterRenderer.setFlipped(flipped);
        filterRenderer.drawFrame(adjustedTexture);
        // The outgoing texture is the watermarked copy made for the other orientation when one
        // exists; otherwise it is the preview texture.
        if (copiedTexture == -1)
        {
            rendererFrame.texture = adjustedTexture;
        }
        else
        {
            rendererFrame.texture = copiedTexture;
        }
        // A capture is pending. The converter path builds the bitmap here and wakes captureBitmap
        // directly. The reader path only draws, and the reader listener builds the bitmap later.
        if (waitingBitmap)
        {
            if (bitmapGlRenderer != null)
            {
                rgbaBuffer.rewind();
                bitmapGlRenderer.setMirror(flipped);
                bitmapGlRenderer.convert(rgbaBuffer, config.width, config.height, config.width, adjustedTexture, rendererFrame.transform);
                synchronized (bitmapLock)
                {
                    capturedBitmap = StreamConfig.toBitmap(rgbaBuffer, config.width, config.height);
                    bitmapLock.notify();
                }
                surfaceView.switchCurrent();
            }
            else if (bitmapImageReader != null)
            {
                // Both capture paths draw adjustedTexture with the preview's flip, so the still
                // image matches the screen, watermark included.
                bitmapEglSurface.makeCurrent();
                if (bitmapFilterRenderer == null)
                {
                    bitmapFilterRenderer = new VideoMagicFilter(config);
                    bitmapFilterRenderer.init();
                }
                try
                {
                    bitmapFilterRenderer.setSize(config.width, config.height, config.width, config.height);
                    bitmapFilterRenderer.setFlipped(flipped);
                    bitmapFilterRenderer.drawFrame(adjustedTexture);
                    bitmapEglSurface.swapBuffers();
                }
                catch (RuntimeException e)
                {
                    ALog.e(TAG, "drawByFilter failed", e);
                }
                bitmapEglSurface.detachCurrent();
                surfaceView.switchCurrent();
            }
        }
        // The returned texture is the one drawn to the view, not the stream copy stored in
        // rendererFrame.
        return adjustedTexture;
    }

    private void loadRotationFlip()
    {
        // Called when capture starts and after each camera switch, so the orientation and camera
        // index in the key are current.
        cameraRotation = CameraOrientation.getOrientation();
        String key = (cameraRotation == 90 || cameraRotation == 270)
                ? "camera_portrait_rotation_flip_"
                : "camera_landscape_rotation_flip_";
        key = key + config.cameraId;
        // preferences is first set here, so flipCamera() has no effect before the camera has started
        // once.
        preferences = surfaceView.getContext()
                .getSharedPreferences("ws_config", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            rotationFlip = preferences.getBoolean(key, false);
        }
    }
}
