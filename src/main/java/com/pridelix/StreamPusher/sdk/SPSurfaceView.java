/*
 * Turns touches on a camera preview surface into camera commands on a render callback. With one
 * finger, lifting it in manual-focus mode sends a focus region. With two or more fingers, a move
 * sends onToggle(true) when the first two fingers spread apart and onToggle(false) when they close
 * in. Gestures are handled only after setCameraProxy has supplied a proxy and while auto camera
 * control is on; otherwise every touch goes to the base renderer. The spacing between fingers is
 * kept across events so each move can be compared with the one before it.
 */
package com.pridelix.StreamPusher.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.pridelix.StreamPusher.VideoProcessor;
import com.pridelix.StreamPusher.camera.CameraUtils;
import com.pridelix.StreamPusher.rtc.SurfaceViewRenderer;

public class SPSurfaceView extends SurfaceViewRenderer {
    /**
     * Spacing in pixels between pointers 0 and 1, as of the last pointer-down or move. Each move
     * compares against it.
     */
    private float oldDist = 1f;
    private VideoProcessor.RenderCallback mCameraProxy = null;
    private boolean mAutoCameraControl = true;

    public SPSurfaceView(Context context) {
        super(context);
    }

    public SPSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SPSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SPSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reads the field once, so the null check and the calls below all use the same proxy.
        VideoProcessor.RenderCallback cameraProxy = mCameraProxy;
        if (cameraProxy != null && mAutoCameraControl) {
            if (event.getPointerCount() == 1) {
                if (event.getAction() == MotionEvent.ACTION_UP && SPManager.getConfig().isCameraManualFocusMode()) {
                    // Turns the touch into fractions of the view size, e.g. a lift at x=540 on a
                    // view 1080 wide gives 0.5.
                    float focusX = event.getX() / getWidth();
                    float focusY = event.getY() / getHeight();
                    cameraProxy.onRegion(CameraUtils.getFocusRect(getContext(), focusX, focusY, 1.0F));
                }
            } else {
                // Masking drops the pointer-index bits, so ACTION_POINTER_DOWN matches no matter
                // which finger went down.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Sets the baseline when the next finger lands, so the first move is
                        // measured against the spacing at that moment.
                        oldDist = getFingerSpacing(event);
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float newDist = getFingerSpacing(event);
                        // Say the spacing grows from 200 to 230: onToggle(true) is sent. Equal
                        // spacing sends nothing. Because oldDist is updated on every move, each
                        // move is compared with the previous one, not with where the gesture
                        // started.
                        if (newDist > oldDist) {
                            cameraProxy.onToggle(true);
                        } else if (newDist < oldDist) {
                            cameraProxy.onToggle(false);
                        }
                        oldDist = newDist;
                        break;
                }
            }
            // The event is consumed whenever a proxy is active, even for actions ignored above, so
            // the base renderer never sees those touches.
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setCameraProxy(VideoProcessor.RenderCallback proxy) {
        mCameraProxy = proxy;
    }

    public void setAutoCameraControl(boolean autoCameraControl) {
        this.mAutoCameraControl = autoCameraControl;
    }

    public boolean isAutoCameraControl() {
        return mAutoCameraControl;
    }

    public Bitmap takeSurfaceShot() {
        return takeSurfaceShotIndeed();
    }

    /**
     * Straight-line distance between the first two pointers. The event must hold at least two
     * pointers.
     */
    private static float getFingerSpacing(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
