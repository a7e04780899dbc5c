package com.pridelix.StreamPusher.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.pridelix.StreamPusher.PushManager;
import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.event.EventBus;
import com.pridelix.StreamPusher.event.Subscriber;
import com.pridelix.StreamPusher.rtc.CameraCapturer;
import com.pridelix.StreamPusher.rtc.SurfaceViewRenderer;
import com.pridelix.StreamPusher.sdk.OnErrorListener;
import com.pridelix.StreamPusher.sdk.SPCameraUtils;
import com.pridelix.StreamPusher.sdk.SPConfig;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.sdk.SPSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The camera jobs: init with the default (front) camera, lifecycle, switch, flash, flip, focus. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
    private final List<String> states = new CopyOnWriteArrayList<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private Application app;
    private SPSurfaceView view;
    /** Camera 1 (front, the default camera): torch, touch focus, one focus area. */
    private Camera.Parameters front;

    private static volatile CountDownLatch drained;

    static {
        EventBus.getDefault().register(new Subscriber() {
            @Override
            public void onEvent(Event event) {
                drained.countDown();
            }
        }.setEventType("Drain").setThreadMode(Subscriber.ThreadMode.SINGLE));
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PushManager.appContext = null;
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        front = Camera.open(1).getParameters();
        front.set("flash-mode-values", "off,torch");
        front.set("focus-mode-values", "auto,continuous-video");
        front.set("max-num-focus-areas", 1);
        SPManager.setOnStateListener((what, msg) -> states.add(what + " " + msg));
        SPManager.setOnErrorListener((OnErrorListener) (code, msg) -> errors.add(code + " " + msg));
    }

    @After
    public void tearDown() throws Exception {
        SPManager.release();
        drain();
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    private void init(boolean cameraGranted) throws Exception {
        if (cameraGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        view = new SPSurfaceView(app);
        SPConfig config = SPManager.getConfig().setAppIdAndAuthKey("app", "key").setSurfaceView(view).setCameraId(1)
                .setEncoderMode(SPConfig.ENCODER_MODE_SOFT).setHasAudio(false);
        SPManager.init(app, config);
        drain();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the command thread has run everything posted before. */
    private static void drain() throws InterruptedException {
        drained = new CountDownLatch(1);
        Event e = new Event(0) {
        };
        e.eventType = "Drain";
        e.post();
        assertTrue("command thread stuck", drained.await(20, TimeUnit.SECONDS));
    }

    /** Waits for the n-th entry "code ..." of the list and returns its message. */
    private static String await(List<String> list, int code, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            List<String> hits = list.stream().filter(s -> s.startsWith(code + " ")).toList();
            if (hits.size() >= n) {
                String s = hits.get(n - 1);
                return s.substring(s.indexOf(' ') + 1);
            }
            Thread.sleep(20);
        }
        fail("no " + code + " #" + n + " in " + list);
        return null;
    }

    private static void indeed(String name, Object... args) throws Exception {
        for (Method m : PushManager.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(PushManager.getInstance(), args);
                drain();
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private boolean previewMirror() {
        try {
            Field f = SurfaceViewRenderer.class.getDeclaredField("previewMirror");
            f.setAccessible(true);
            return (Boolean) f.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail(what);
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void initOpensTheFrontCameraMirrorsTheViewAndRecordsFlashSupport() throws Exception {
        init(true);
        assertEquals("1", await(states, 5306, 1));
        await(states, 5310, 1);
        waitFor("front camera mirrors the view", this::previewMirror);
        assertEquals(1, CameraCapturer.getCameraId());
        assertEquals(270, CameraOrientation.getOrientation());
        assertTrue(SPCameraUtils.isSupportFlashMode(app, 1));
        assertFalse(SPCameraUtils.isSupportFlashMode(app, 0));
        assertTrue(SPManager.getPushState().isSupportFlash);
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void initWithoutCameraPermissionReports3342() throws Exception {
        init(false);
        await(errors, 3342, 1);
        assertEquals(-1, CameraCapturer.getCameraId());
    }

    @Test
    public void pauseClosesAndResumeReopensTheCamera() throws Exception {
        init(true);
        await(states, 5306, 1);
        assertTrue(SPManager.onPause());
        drain();
        assertEquals(-1, CameraCapturer.getCameraId());
        assertTrue(SPManager.onResume());
        drain();
        assertEquals("1", await(states, 5306, 2));
        assertEquals(1, CameraCapturer.getCameraId());
    }

    @Test
    public void switchCameraReopensTheOtherFacingWithoutMirror() throws Exception {
        init(true);
        await(states, 5306, 1);
        indeed("switchCameraIndeed");
        assertEquals("0", await(states, 5306, 2));
        waitFor("mirror cleared", () -> !previewMirror());
        assertEquals(0, CameraCapturer.getCameraId());
        assertEquals(0, SPManager.getConfig().getCameraId());
    }

    @Test
    public void flashCameraTurnsTheTorchOnAndOff() throws Exception {
        init(true);
        await(states, 5306, 1);
        indeed("flashCameraIndeed", 1);
        waitFor("isFlashing", () -> SPManager.getPushState().isFlashing);
        assertEquals("torch", front.getFlashMode());
        indeed("flashCameraIndeed", 0);
        waitFor("not flashing", () -> !SPManager.getPushState().isFlashing);
        assertEquals("off", front.getFlashMode());
    }

    @Test
    public void flipCameraTogglesTheStoredFlipOfThisCameraAndOrientation() throws Exception {
        init(true);
        await(states, 5306, 1);
        Object source = field(PushManager.getInstance(), "videoSource");
        waitFor("camera started", () -> field(source, "preferences") != null); // onCapturerStarted
        indeed("flipCameraIndeed");
        assertTrue(app.getSharedPreferences("ws_config", Context.MODE_PRIVATE).getBoolean("camera_portrait_rotation_flip_1", false));
        indeed("flipCameraIndeed");
        assertFalse(app.getSharedPreferences("ws_config", Context.MODE_PRIVATE).getBoolean("camera_portrait_rotation_flip_1", true));
    }

    @Test
    public void manualFocusModeTurnsTapsIntoFocusRegions() throws Exception {
        init(true);
        await(states, 5306, 1);
        waitFor("continuous focus", () -> "continuous-video".equals(front.getFocusMode()));
        indeed("setCameraFocusModeIndeed", 1);
        assertTrue(SPManager.getConfig().isCameraManualFocusMode());
        view.layout(0, 0, 100, 200);
        long now = SystemClock.uptimeMillis();
        MotionEvent tap = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 100, 0);
        assertTrue(view.onTouchEvent(tap));
        waitFor("focus area", () -> front.getFocusAreas() != null);
        assertEquals(new Rect(-100, -100, 100, 100), front.getFocusAreas().get(0).rect);
        assertEquals("auto", front.getFocusMode());
    }
}
