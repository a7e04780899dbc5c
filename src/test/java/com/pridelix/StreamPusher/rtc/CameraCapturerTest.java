/*
 * Drives CameraCapturer against Robolectric's ShadowCamera with two cameras: 0 facing back at 90
 * degrees and 1 facing front at 270. Recorder turns each capturer callback into a string on calls,
 * and next() takes them one by one with a 5 s bound, so tests assert their order. ErrorEvents
 * posted on the bus land in events, and payloadOf skips ahead to the first event with a given
 * code. Each test gets a fresh SurfaceTextureHelper on a new EGL context, disposed afterwards.
 */
package com.pridelix.StreamPusher.rtc;

import static com.pridelix.StreamPusher.core.SdkTestBase.addCamera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;

import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.event.EventBus;
import com.pridelix.StreamPusher.event.Subscriber;
import com.pridelix.StreamPusher.sdk.SPCameraUtils;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.video.VideoEncodeConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraCapturerTest {
    /**
     * Filled by the subscriber that the static block registers once for the class; setUp clears
     * it.
     */
    private static final BlockingQueue<Event> events = new LinkedBlockingQueue<>();

    static {
        EventBus.getDefault().register(new Subscriber() {
            @Override
            public void onEvent(Event event) {
                events.add(event);
            }
        }.setEventType("ErrorEvent").setThreadMode(Subscriber.ThreadMode.POSTING));
    }

    /** Every callback of the capturer, as text, in order. */
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private SurfaceTextureHelper helper;

    private final class Recorder implements CameraCapturer.ErrorCallback, CameraCapturer.SwitchCallback, FrameCaptureCallback {
        public void onCameraError(String d) { calls.add("error"); }
        public void onCameraFreezed(String d) { calls.add("freezed"); }
        public void onCameraOpening(int i) { calls.add("opening " + i); }
        public void onCameraOpened(int i) { calls.add("opened " + i); }
        public void onFirstFrameAvailable() { calls.add("first frame"); }
        public void onCameraSwitchDone(boolean front) { calls.add("switched front=" + front); }
        public void onCameraSwitchError(String d) { calls.add("switch error"); }
        public void onCameraSwitchPending(String name) { calls.add("pending " + name); }
        public void onCapturerStarted(boolean ok) { calls.add("started " + ok); }
        public void onByteBufferFrameCaptured() { }
        public void onFrameCaptured(int w, int h, int tex, float[] m, int rotation) { calls.add("frame"); }
    }

    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // The helper's handler thread is where the capturer's work runs, as the blocked-handler
        // test relies on.
        helper = SurfaceTextureHelper.create("camera test", EglHelper.create().getContextHandle());
        events.clear();
    }

    @After
    public void tearDown() {
        helper.dispose();
    }

    private CameraCapturer start(int index) {
        VideoEncodeConfig config = new VideoEncodeConfig();
        config.resolution = SPManager.VideoResolution.VIDEO_RESOLUTION_360P;
        CameraCapturer capturer = CameraCapturer.create(index, recorder, true);
        capturer.setConfig(config);
        capturer.startCapture(640, 360, 30, helper, context, recorder);
        return capturer;
    }

    private String next() throws InterruptedException {
        String call = calls.poll(5, TimeUnit.SECONDS);
        assertNotNull("no callback", call);
        return call;
    }

    private void awaitStarted() throws InterruptedException {
        String call;
        // Skips earlier callbacks such as opening and opened, then requires the start to have
        // succeeded.
        while (!(call = next()).startsWith("started")) {
        }
        assertEquals("started true", call);
    }

    private Object payloadOf(int code) throws InterruptedException {
        while (true) {
            Event event = events.poll(5, TimeUnit.SECONDS);
            assertNotNull("no event " + code, event);
            // Events with other codes are dropped on the way.
            if (event.code == code) {
                return event.payload;
            }
        }
    }

    @Test
    public void switchIsPendingWhileOpeningThenTurnsToTheOtherFacing() throws Exception {
        final CountDownLatch gate = new CountDownLatch(1);
        // Occupies the helper's handler, so the camera open queued behind it cannot run yet. A
        // switch requested now finds the camera still opening and reports pending.
        helper.getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    gate.await(5, TimeUnit.SECONDS); // bounded: a failing test must not hang the helper
                } catch (InterruptedException ignored) {
                }
            }
        });
        CameraCapturer capturer = CameraCapturer.create(CameraNameProvider.getCameraName(0), recorder, true);
        VideoEncodeConfig config = new VideoEncodeConfig();
        config.resolution = SPManager.VideoResolution.VIDEO_RESOLUTION_360P;
        capturer.setConfig(config);
        capturer.startCapture(640, 360, 30, helper, context, recorder);
        capturer.switchCamera(recorder);
        // The pending call carries the camera name as CameraNameProvider formats it.
        assertEquals("pending Camera 0, Facing back, Orientation 90", next());
        gate.countDown();
        assertEquals("opening 0", next());
        assertEquals("opened 0", next());
        assertEquals("started true", next());
        // The static id reports the camera currently open.
        assertEquals(0, CameraCapturer.getCameraId());

        // The first camera is now open, so the switch goes to the other facing and reports
        // front=true.
        capturer.switchCamera(recorder);
        assertEquals("opening 1", next());
        assertEquals("opened 1", next());
        assertEquals("switched front=true", next());
        assertEquals(1, CameraCapturer.getCameraId());

        capturer.stopCapture();
        // After stop the id is -1, and a switch then fails.
        assertEquals(-1, CameraCapturer.getCameraId());
        capturer.switchCamera(recorder);
        assertEquals("switch error", next());
    }

    @Test
    public void oneCameraCannotSwitch() throws Exception {
        // Leaves only the back camera, so there is no other facing to switch to.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        CameraCapturer capturer = start(0);
        awaitStarted();
        capturer.switchCamera(recorder);
        assertEquals("switch error", next());
        capturer.stopCapture();
    }

    @Test
    public void torchIsAppliedAndReportedOnlyWhereSupported() throws Exception {
        Camera.Parameters back = Camera.open(0).getParameters();
        // The test reads the flash mode back through this same object, so it expects the capturer
        // to change these very parameters.
        back.set("flash-mode-values", "off,torch");
        CameraCapturer capturer = start(0);
        awaitStarted();
        // 5004 reports flash support once the camera starts; 5002 reports the torch state after
        // each setFlashMode.
        assertEquals(Boolean.TRUE, payloadOf(5004));
        assertTrue(SPCameraUtils.isSupportFlashMode(context, 0));
        capturer.setFlashMode("torch");
        assertEquals(Boolean.TRUE, payloadOf(5002));
        assertEquals("torch", back.getFlashMode());
        capturer.setFlashMode("off");
        assertEquals(Boolean.FALSE, payloadOf(5002));
        capturer.stopCapture();

        // The front camera lists no flash modes: recorded as unsupported, the torch stays off.
        capturer = start(1);
        assertEquals(Boolean.FALSE, payloadOf(5004));
        assertFalse(SPCameraUtils.isSupportFlashMode(context, 1));
        capturer.setFlashMode("torch");
        assertEquals(Boolean.FALSE, payloadOf(5002));
        capturer.stopCapture();
    }

    @Test
    public void tapFocusesOnTheRegionInTouchFocusMode() throws Exception {
        Camera.Parameters params = Camera.open(0).getParameters();
        params.set("focus-mode-values", "auto,continuous-video");
        // Allows one focus area, so a tapped region can be applied.
        params.set("max-num-focus-areas", 1);
        CameraCapturer capturer = start(0);
        awaitStarted();
        assertEquals("continuous-video", params.getFocusMode());

        capturer.setFocusMode(1);
        // A rectangle in the camera's -1000..1000 area coordinates, expected to be passed on
        // unchanged.
        Rect region = new Rect(-100, -300, 100, -100);
        capturer.onRegion(region);
        capturer.stopCapture();
        // Checked after stop: the parameters still hold auto focus and the tapped region.
        assertEquals("auto", params.getFocusMode());
        assertEquals(region, params.getFocusAreas().get(0).rect);
    }
}
