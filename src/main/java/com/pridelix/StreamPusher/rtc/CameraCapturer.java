/*
 * Drives a Camera API 1 device through a state machine (stopped, opening, running, switching)
 * guarded by stateLock. Every camera call runs on the handler thread of the SurfaceTextureHelper
 * given to startCapture. startCapture posts openCamera, which sets preview size, frame rate and
 * focus, starts preview into the helper's SurfaceTexture and reports through FrameCaptureCallback.
 * Each texture frame then goes to onFrameCaptured with the preview size and the current rotation.
 * switchCamera closes and reopens on the opposite facing. The parameter setters go through
 * changeParameters, which reads the live parameters on the camera thread, and stopCapture closes
 * synchronously and resets the static openCameraId.
 */
package com.pridelix.StreamPusher.rtc;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.pridelix.StreamPusher.PreviewSize;
import com.pridelix.StreamPusher.VideoProcessor;
import com.pridelix.StreamPusher.camera.CameraOrientation;
import com.pridelix.StreamPusher.camera.CameraUtils;
import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.event.ErrorEvent;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.utils.ALog;
import com.pridelix.StreamPusher.video.VideoEncodeConfig;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Camera API 1 capturer. The camera is opened, driven and closed on the SurfaceTextureHelper's
 * thread, where its frames arrive as OES textures. It is also the view's camera proxy: pinch
 * zooms (onToggle) and taps focus (onRegion).
 */
public class CameraCapturer implements VideoProcessor.RenderCallback
{
    private static final String TAG = "CameraCapturer";

    public interface ErrorCallback
    {
        void onCameraError(String errorDescription);

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(int index);

        void onCameraOpened(int index);

        void onFirstFrameAvailable();
    }

    public interface SwitchCallback
    {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);

        void onCameraSwitchPending(String deviceName);
    }

    /**
     * startCapture moves STOPPED to OPENING. A successful open moves OPENING or SWITCHING to
     * RUNNING. Stopping or a failed open sets STOPPED, and a switch with no camera facing the
     * other way returns to RUNNING.
     */
    private static final int STOPPED = 0;
    private static final int OPENING = 1;
    private static final int RUNNING = 2;
    private static final int SWITCHING = 3;

    /** The camera open now, -1 when none. */
    private static volatile int openCameraId = -1;

    private final ErrorCallback errorCallback;
    /**
     * Guards only state; startCapture and switchCamera test and set it here before posting work to
     * the camera thread.
     */
    private final Object stateLock = new Object();
    private int state = STOPPED;
    /**
     * Volatile because a switch writes it on the camera thread while switchCamera reads it on the
     * caller's thread.
     */
    private volatile int cameraIndex;

    private VideoEncodeConfig config;
    private volatile int fps;
    private volatile boolean varFramerate;
    private volatile boolean manualFocus;
    private int captureWidth;
    private int captureHeight;
    private SurfaceTextureHelper textureHelper;
    private Handler cameraHandler;
    private Context context;
    private FrameCaptureCallback frameCallback;

    // Used on the camera thread only.
    private Camera camera;
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private int previewWidth;
    private int previewHeight;
    private boolean firstFrame;

    private final SurfaceTextureHelper.OnTextureFrameAvailableListener frameListener = new SurfaceTextureHelper.OnTextureFrameAvailableListener()
    {
        @Override
        public void onTextureFrameAvailable(int oesTextureId, float[] transformMatrix, long timestampNs)
        {
            // With no open camera, the frame goes back to the helper instead of being forwarded.
            if (camera == null)
            {
                textureHelper.returnFrame();
                return;
            }
            if (firstFrame)
            {
                firstFrame = false;
                errorCallback.onFirstFrameAvailable();
            }
            // Rotation is recomputed for each frame, so orientation changes reach the consumer.
            int rotation = CameraOrientation.computeOrientation(context, cameraIndex);
            frameCallback.onFrameCaptured(previewWidth, previewHeight, oesTextureId, transformMatrix, rotation);
        }
    };

    private CameraCapturer(int index, ErrorCallback errorCallback)
    {
        this.cameraIndex = index;
        this.errorCallback = errorCallback;
    }

    /**
     * name is one CameraNameProvider gives. Frames are always delivered as textures.
     */
    public static CameraCapturer create(String name, ErrorCallback errorCallback, boolean toTexture)
    {
        // Compares name with the name CameraNameProvider gives each index in turn; the first match
        // wins, and no match throws.
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++)
        {
            if (name.equals(CameraNameProvider.getNameOfIndex(i)))
            {
                return new CameraCapturer(i, errorCallback);
            }
        }
        throw new IllegalArgumentException("No camera named " + name);
    }

    /**
     * index is the camera index (0 back, 1 front on most devices).
     */
    public static CameraCapturer create(int index, ErrorCallback errorCallback, boolean toTexture)
    {
        return new CameraCapturer(index, errorCallback);
    }

    public static int getCameraId()
    {
        return openCameraId;
    }

    /**
     * Keeps the resolution (preview size choice), the focus mode (manualFocus = touch focus) and
     * the variable frame rate flag.
     */
    public void setConfig(VideoEncodeConfig config)
    {
        this.config = config;
        manualFocus = config.manualFocus;
        varFramerate = config.varFramerate;
    }

    /**
     * Opens the camera asynchronously on the helper's thread; the result goes to
     * onCapturerStarted.
     */
    public void startCapture(int width, int height, int fps, SurfaceTextureHelper helper, Context context, FrameCaptureCallback callback)
    {
        // Only a STOPPED capturer may start; a second call logs and returns without touching the
        // running camera's fields.
        synchronized (stateLock)
        {
            if (state != STOPPED)
            {
                ALog.e(TAG, "startCapture: already started");
                return;
            }
            state = OPENING;
        }
        this.captureWidth = width;
        this.captureHeight = height;
        this.fps = fps;
        this.textureHelper = helper;
        // This handler is the camera thread from now on; stopCapture, switchCamera and
        // changeParameters post to it until dispose clears it.
        this.cameraHandler = helper.getHandler();
        this.context = context;
        this.frameCallback = callback;
        cameraHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                openCamera(null);
            }
        });
    }

    /**
     * Closes the camera and returns once it is closed.
     */
    public void stopCapture()
    {
        // A null handler means startCapture never ran or dispose already did, so nothing is open.
        final Handler handler = cameraHandler;
        if (handler == null)
        {
            return;
        }
        Runnable stop = new Runnable()
        {
            @Override
            public void run()
            {
                closeCamera();
                // Cleared on the camera thread after the close, so getCameraId reports -1 once
                // stopCapture returns.
                openCameraId = -1;
                synchronized (stateLock)
                {
                    state = STOPPED;
                }
            }
        };
        // The camera thread has already quit: close here.
        if (!SurfaceTextureHelper.runAndWait(handler, stop))
        {
            stop.run();
        }
    }

    public void dispose()
    {
        // Stops first, then drops the handler, so later stopCapture and changeParameters calls do
        // nothing.
        stopCapture();
        cameraHandler = null;
    }

    /**
     * Switches to the next camera facing the other way. The callback gets done, error (fewer than
     * two cameras, not capturing, open failure) or pending (a camera is still opening or
     * switching).
     */
    public void switchCamera(final SwitchCallback callback)
    {
        // Checked before state, so a single-camera device gets an error in any state.
        if (Camera.getNumberOfCameras() < 2)
        {
            callback.onCameraSwitchError("No camera to switch to.");
            return;
        }
        synchronized (stateLock)
        {
            if (state == STOPPED)
            {
                callback.onCameraSwitchError("Camera is not capturing.");
                return;
            }
            // OPENING or SWITCHING means another open is in flight; this request is reported as
            // pending and dropped, not queued.
            if (state != RUNNING)
            {
                callback.onCameraSwitchPending(CameraNameProvider.getNameOfIndex(cameraIndex));
                return;
            }
            state = SWITCHING;
        }
        cameraHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Looks for the opposite of the open camera's facing, read from the cameraInfo
                // that the last openCamera filled; a negative result is treated as no such camera.
                int next = CameraNameProvider.indexOf(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                        ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
                if (next < 0)
                {
                    synchronized (stateLock)
                    {
                        state = RUNNING;
                    }
                    callback.onCameraSwitchError("No camera facing the other way.");
                    return;
                }
                // If the reopen fails, openCamera leaves the state STOPPED and the camera closed,
                // so a failed switch ends capture.
                closeCamera();
                cameraIndex = next;
                openCamera(callback);
            }
        });
    }

    /**
     * "torch" or "off"; applied when the camera supports it. Posts 5002 with the torch state.
     */
    public void setFlashMode(final String mode)
    {
        changeParameters(new ParameterChange()
        {
            @Override
            public void apply(Camera.Parameters params)
            {
                List<String> modes = params.getSupportedFlashModes();
                if (modes != null && modes.contains(mode))
                {
                    params.setFlashMode(mode);
                    // If the camera rejects the mode, params is reloaded so the event reports the
                    // flash mode actually in effect.
                    if (!applyParameters(params))
                    {
                        params = camera.getParameters();
                    }
                }
                // Posted even when the mode is unsupported; the payload tells whether the torch is
                // on.
                Event event = ErrorEvent.create(5002);
                event.payload = Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode());
                event.post();
            }
        });
    }

    /**
     * Preview frame rate and whether it may vary.
     */
    public void setOption(int fps, boolean varFramerate)
    {
        // Stored first so the next openCamera, for example after a switch, uses the new values
        // even when no camera is open now.
        this.fps = fps;
        this.varFramerate = varFramerate;
        changeParameters(new ParameterChange()
        {
            @Override
            public void apply(Camera.Parameters params)
            {
                setFpsRange(params);
                applyParameters(params);
            }
        });
    }

    /**
     * Focus mode: 1 touch focus, anything else continuous.
     */
    public void setFocusMode(int focusMode)
    {
        // Stored even without a camera, so the next open applies it.
        manualFocus = focusMode == 1;
        changeParameters(new ParameterChange()
        {
            @Override
            public void apply(Camera.Parameters params)
            {
                setFocusMode(params);
                applyParameters(params);
            }
        });
    }

    /**
     * Zooms one step in or out, within 0..max.
     */
    @Override
    public void onToggle(final boolean zoomIn)
    {
        changeParameters(new ParameterChange()
        {
            @Override
            public void apply(Camera.Parameters params)
            {
                if (!params.isZoomSupported())
                {
                    return;
                }
                // One zoom index per toggle; zooming out at 0 or in at getMaxZoom does nothing.
                int zoom = params.getZoom() + (zoomIn ? 1 : -1);
                if (zoom < 0 || zoom > params.getMaxZoom())
                {
                    return;
                }
                params.setZoom(zoom);
                applyParameters(params);
            }
        });
    }

    /**
     * Focuses and meters on rect (camera coordinates, -1000..1000).
     */
    @Override
    public void onRegion(final Rect rect)
    {
        changeParameters(new ParameterChange()
        {
            @Override
            public void apply(Camera.Parameters params)
            {
                // 1000 is the largest weight Camera.Area accepts; with a single area the weight
                // has no relative effect.
                List<Camera.Area> areas = Collections.singletonList(new Camera.Area(rect, 1000));
                if (params.getMaxNumFocusAreas() > 0)
                {
                    params.setFocusAreas(areas);
                }
                if (params.getMaxNumMeteringAreas() > 0)
                {
                    params.setMeteringAreas(areas);
                }
                List<String> modes = params.getSupportedFocusModes();
                // Without auto focus, only the areas are applied and the current focus mode stays.
                if (modes == null || !modes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                {
                    applyParameters(params);
                    return;
                }
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                try
                {
                    // Cancels any running focus scan before switching to auto focus and starting a
                    // new one, whose result is only logged. The mode then stays AUTO until
                    // setFocusMode or a reopen sets it again.
                    camera.cancelAutoFocus();
                    camera.setParameters(params);
                    camera.autoFocus(new Camera.AutoFocusCallback()
                    {
                        @Override
                        public void onAutoFocus(boolean success, Camera c)
                        {
                            ALog.d(TAG, "onAutoFocus " + success);
                        }
                    });
                }
                catch (RuntimeException e)
                {
                    ALog.e(TAG, "focus failed", e);
                }
            }
        });
    }

    private interface ParameterChange
    {
        void apply(Camera.Parameters params);
    }

    /** Applies change on the camera thread to the open camera's parameters; nothing without a camera. */
    private void changeParameters(final ParameterChange change)
    {
        Handler handler = cameraHandler;
        if (handler == null)
        {
            return;
        }
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                if (camera != null)
                {
                    change.apply(camera.getParameters());
                }
            }
        };
        // On the camera thread the change runs at once, before this call returns. Otherwise it is
        // posted, and the camera is checked when it runs, not now.
        if (Looper.myLooper() == handler.getLooper())
        {
            r.run();
        }
        else
        {
            handler.post(r);
        }
    }

    /**
     * Camera thread. With a switch callback the result goes to it, else to onCapturerStarted.
     */
    private void openCamera(SwitchCallback switchCallback)
    {
        // Read once, so the index that is opened, logged and reported stays the same even if
        // cameraIndex changes.
        int index = cameraIndex;
        errorCallback.onCameraOpening(index);
        Camera.Parameters params;
        try
        {
            camera = Camera.open(index);
            Camera.getCameraInfo(index, cameraInfo);
            params = camera.getParameters();
            // Only exactly 4:3 capture sizes choose 4:3 previews; every other shape chooses 16:9.
            // Example: 640x480 gives 1920 == 1920, so 4:3; 1280x720 gives 3840 vs 2880, so 16:9.
            SPManager.VideoRatio ratio = captureWidth * 3 == captureHeight * 4 ? SPManager.VideoRatio.RATIO_4_3 : SPManager.VideoRatio.RATIO_16_9;
            // setConfig must have run before startCapture, because config.resolution is read here.
            PreviewSize size = CameraUtils.findSuitablePreviewSize(context, params, config.resolution, ratio);
            // With no suitable size, the camera keeps its default preview size.
            if (size != null)
            {
                params.setPreviewSize(size.width, size.height);
            }
            setFpsRange(params);
            setFocusMode(params);
            camera.setParameters(params);
            // Read back because the camera may adjust values; frames are reported with the preview
            // size actually in effect.
            params = camera.getParameters();
            previewWidth = params.getPreviewSize().width;
            previewHeight = params.getPreviewSize().height;
            camera.setPreviewTexture(textureHelper.getSurfaceTexture());
            camera.setErrorCallback(new Camera.ErrorCallback()
            {
                @Override
                public void onError(int error, Camera c)
                {
                    errorCallback.onCameraError(error == Camera.CAMERA_ERROR_SERVER_DIED
                            ? "Camera server died!" : "Camera error: " + error);
                }
            });
            camera.startPreview();
        }
        catch (IOException | RuntimeException e)
        {
            ALog.e(TAG, "open camera " + index + " failed", e);
            // Releases a partly opened camera and stops listening on the helper.
            closeCamera();
            openCameraId = -1;
            synchronized (stateLock)
            {
                state = STOPPED;
            }
            String description = "Could not open camera " + index + ": " + e.getMessage();
            if (switchCallback != null)
            {
                switchCallback.onCameraSwitchError(description);
            }
            else
            {
                errorCallback.onCameraError(description);
                // A failed start reports to both errorCallback and onCapturerStarted(false); a
                // failed switch reports only to the switch callback.
                frameCallback.onCapturerStarted(false);
            }
            return;
        }
        // Listening starts only once preview runs, and firstFrame makes the next frame trigger
        // onFirstFrameAvailable.
        firstFrame = true;
        textureHelper.startListening(frameListener);
        openCameraId = index;
        CameraOrientation.updateOrientation(context, index);

        List<String> flashModes = params.getSupportedFlashModes();
        boolean flashSupported = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        // Torch support for each index is stored as 1 or 0 under support_flash_ plus the index,
        // written synchronously by commit; event 5004 carries the same flag.
        SharedPreferences preferences = context.getSharedPreferences("ws_config", Context.MODE_PRIVATE);
        preferences.edit().putInt("support_flash_" + index, flashSupported ? 1 : 0).commit();
        Event event = ErrorEvent.create(5004);
        event.payload = flashSupported;
        event.post();

        // RUNNING is set before the callbacks, so a switch requested from onCameraSwitchDone or
        // onCapturerStarted is accepted.
        synchronized (stateLock)
        {
            state = RUNNING;
        }
        errorCallback.onCameraOpened(index);
        if (switchCallback != null)
        {
            switchCallback.onCameraSwitchDone(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
        else
        {
            frameCallback.onCapturerStarted(true);
        }
    }

    /** Camera thread. */
    private void closeCamera()
    {
        // Frame delivery stops before the camera is released.
        textureHelper.stopListening();
        if (camera != null)
        {
            // With the error callback detached before release, no later camera error reaches
            // errorCallback.
            camera.setErrorCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Returns false instead of throwing when the camera rejects params, and the camera keeps its
     * previous settings.
     */
    private boolean applyParameters(Camera.Parameters params)
    {
        try
        {
            camera.setParameters(params);
            return true;
        }
        catch (RuntimeException e)
        {
            ALog.e(TAG, "setParameters failed", e);
            return false;
        }
    }

    /**
     * Fixed rate: the range nearest [fps, fps]. Variable: the range whose maximum is nearest fps
     * and whose minimum is lowest.
     */
    private void setFpsRange(Camera.Parameters params)
    {
        List<int[]> ranges = params.getSupportedPreviewFpsRange();
        if (ranges == null || ranges.isEmpty())
        {
            return;
        }
        // Camera ranges are in thousandths of a frame per second, so 30 fps becomes 30000.
        int target = fps * 1000;
        int[] best = null;
        int bestCost = Integer.MAX_VALUE;
        for (int[] range : ranges)
        {
            int min = range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
            int max = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            // Example with target 30000 and ranges [15000,30000] and [30000,30000]: at a fixed
            // rate the costs are 15000 and 0, so [30000,30000] wins; at a variable rate they are
            // 15000 and 30000, so [15000,30000] wins. On a tie the earlier range is kept.
            int cost = Math.abs(max - target) + (varFramerate ? min : Math.abs(min - target));
            if (cost < bestCost)
            {
                bestCost = cost;
                best = range;
            }
        }
        params.setPreviewFpsRange(best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
    }

    private void setFocusMode(Camera.Parameters params)
    {
        List<String> modes = params.getSupportedFocusModes();
        // manualFocus selects single-shot auto focus, which onRegion triggers; otherwise
        // continuous video focus. A mode the camera does not support leaves the current one.
        String mode = manualFocus ? Camera.Parameters.FOCUS_MODE_AUTO : Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        if (modes != null && modes.contains(mode))
        {
            params.setFocusMode(mode);
        }
    }
}
