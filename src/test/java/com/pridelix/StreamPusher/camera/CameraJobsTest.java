/*
 * Robolectric tests of the SDK's camera work, using two shadow cameras: id 0 faces back and id 1
 * faces front. setUp registers both cameras and gives camera 1's parameters a torch mode, two
 * focus modes and one focus area. The tests later read that same parameters object to see what the
 * SDK applied. Each test inits with camera id 1 and waits for state 5306, whose message here is
 * the opened camera id. It then drives the camera through SPManager or through PushManager's
 * private "Indeed" methods, followed by drain(). Results arrive asynchronously, so they are polled
 * with await and waitFor.
 */
package com.pridelix.StreamPusher.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.pridelix.StreamPusher.PushManager;
import com.pridelix.StreamPusher.core.SdkTestBase;
import com.pridelix.StreamPusher.rtc.CameraCapturer;
import com.pridelix.StreamPusher.sdk.SPCameraUtils;
import com.pridelix.StreamPusher.sdk.SPManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The camera jobs: init with the default (front) camera, lifecycle, switch, flash, flip, focus. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest extends SdkTestBase {
    /** Camera 1 (front, the default camera): torch, touch focus, one focus area. */
    private Camera.Parameters front;

    @Before
    public void setUp() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // Held in a field so the flash, focus mode and focus areas the SDK sets on camera 1 can be
        // read back in the tests.
        front = Camera.open(1).getParameters();
        // Only camera 1 is given a torch mode, so the first test expects flash support for id 1
        // and none for id 0.
        front.set("flash-mode-values", "off,torch");
        front.set("focus-mode-values", "auto,continuous-video");
        front.set("max-num-focus-areas", 1);
    }

    /**
     * Grants CAMERA only when asked and always requests camera 1; without the grant, init is
     * expected to report error 3342 instead of opening a camera.
     */
    private void init(boolean cameraGranted) throws Exception {
        if (cameraGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        init(cameraConfig().setCameraId(1));
    }

    /**
     * Reads the view's private previewMirror flag through SdkTestBase.field, which fails with an
     * AssertionError, so it can be used inside waitFor lambdas.
     */
    private boolean previewMirror() {
        return (Boolean) field(view, "previewMirror");
    }

    @Test
    public void initOpensTheFrontCameraMirrorsTheViewAndRecordsFlashSupport() throws Exception {
        init(true);
        // The first 5306 carries "1", the front camera; 5310 must also arrive before the mirror
        // check.
        assertEquals("1", await(states, 5306));
        await(states, 5310);
        waitFor("front camera mirrors the view", 15000, this::previewMirror);
        assertEquals(1, CameraCapturer.getCameraId());
        // 270 is the orientation that setUp gave camera 1.
        assertEquals(270, CameraOrientation.getOrientation());
        assertTrue(SPCameraUtils.isSupportFlashMode(app, 1));
        assertFalse(SPCameraUtils.isSupportFlashMode(app, 0));
        assertTrue(SPManager.getPushState().isSupportFlash);
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void initWithoutCameraPermissionReports3342() throws Exception {
        init(false);
        await(errors, 3342);
        // A camera id of -1 means no camera is open.
        assertEquals(-1, CameraCapturer.getCameraId());
    }

    @Test
    public void pauseClosesAndResumeReopensTheCamera() throws Exception {
        init(true);
        await(states, 5306);
        assertTrue(SPManager.onPause());
        drain();
        assertEquals(-1, CameraCapturer.getCameraId());
        assertTrue(SPManager.onResume());
        drain();
        // The states list still holds the first 5306, so the reopen is the second entry (n = 2).
        assertEquals("1", await(states, 5306, 2));
        assertEquals(1, CameraCapturer.getCameraId());
    }

    @Test
    public void switchCameraReopensTheOtherFacingWithoutMirror() throws Exception {
        init(true);
        await(states, 5306);
        // Calls the private switch directly, skipping the licence check; drain() waits for the
        // command thread to finish it.
        indeed("switchCameraIndeed");
        drain();
        assertEquals("0", await(states, 5306, 2));
        waitFor("mirror cleared", 15000, () -> !previewMirror());
        assertEquals(0, CameraCapturer.getCameraId());
        // The switch is also written back into the SDK config, not just the capturer.
        assertEquals(0, SPManager.getConfig().getCameraId());
    }

    @Test
    public void flashCameraTurnsTheTorchOnAndOff() throws Exception {
        init(true);
        await(states, 5306);
        // An argument of 1 turns the torch on and 0 turns it off.
        indeed("flashCameraIndeed", 1);
        drain();
        waitFor("isFlashing", 15000, () -> SPManager.getPushState().isFlashing);
        assertEquals("torch", front.getFlashMode());
        indeed("flashCameraIndeed", 0);
        drain();
        waitFor("not flashing", 15000, () -> !SPManager.getPushState().isFlashing);
        assertEquals("off", front.getFlashMode());
    }

    @Test
    public void flipCameraTogglesTheStoredFlipOfThisCameraAndOrientation() throws Exception {
        init(true);
        await(states, 5306);
        Object source = field(PushManager.getInstance(), "videoSource");
        // The flip is stored through the source's preferences, so the test waits until that field
        // exists.
        waitFor("camera started", 15000, () -> field(source, "preferences") != null); // onCapturerStarted
        indeed("flipCameraIndeed");
        drain();
        // The key ends with the camera id. The second read uses a default of true, so false proves
        // the stored value was toggled back and is not just missing.
        assertTrue(app.getSharedPreferences("ws_config", Context.MODE_PRIVATE).getBoolean("camera_portrait_rotation_flip_1", false));
        indeed("flipCameraIndeed");
        drain();
        assertFalse(app.getSharedPreferences("ws_config", Context.MODE_PRIVATE).getBoolean("camera_portrait_rotation_flip_1", true));
    }

    @Test
    public void manualFocusModeTurnsTapsIntoFocusRegions() throws Exception {
        init(true);
        await(states, 5306);
        // Before manual mode, the SDK puts camera 1 into continuous-video focus.
        waitFor("continuous focus", 15000, () -> "continuous-video".equals(front.getFocusMode()));
        indeed("setCameraFocusModeIndeed", 1);
        drain();
        assertTrue(SPManager.getConfig().isCameraManualFocusMode());
        // Lays the view out at 100x200 so the tap at (50, 100) is its exact centre.
        view.layout(0, 0, 100, 200);
        long now = SystemClock.uptimeMillis();
        MotionEvent tap = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 100, 0);
        assertTrue(view.onTouchEvent(tap));
        waitFor("focus area", 15000, () -> front.getFocusAreas() != null);
        // A centre tap gives a 200x200 area around the camera coordinate origin, and the focus
        // mode changes to auto.
        assertEquals(new Rect(-100, -100, 100, 100), front.getFocusAreas().get(0).rect);
        assertEquals("auto", front.getFocusMode());
    }
}
