package com.pridelix.StreamPusher.core;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.pridelix.StreamPusher.PushManager;
import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.event.EventBus;
import com.pridelix.StreamPusher.event.Subscriber;
import com.pridelix.StreamPusher.rtc.FrameCaptureCallback;
import com.pridelix.StreamPusher.sdk.OnErrorListener;
import com.pridelix.StreamPusher.sdk.SPConfig;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.sdk.SPSurfaceView;
import com.pridelix.StreamPusher.video.VideoEncodeConfig;
import com.pridelix.StreamPusher.video.VideoSource;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What every SDK-level test does: listeners that record "code msg", init, and waiting.
 * Its static helpers (reflection, draining the command thread, cameras) serve the other tests too.
 */
public abstract class SdkTestBase {
    static final int W = 320, H = 240;
    protected final List<String> states = new CopyOnWriteArrayList<>();
    protected final List<String> errors = new CopyOnWriteArrayList<>();
    protected Application app;
    /** Set by cameraConfig() and openCamera(). */
    protected SPSurfaceView view;
    protected VideoSource source;

    @Before
    public void setUpSdk() {
        app = RuntimeEnvironment.getApplication();
        PushManager.appContext = null; // a new Application per test
        System.setProperty("streampusher.qos.url", "http://127.0.0.1:9/"); // QoS reports stay local
        SPManager.setOnStateListener((what, msg) -> states.add(what + " " + msg));
        SPManager.setOnErrorListener((OnErrorListener) (code, msg) -> errors.add(code + " " + msg));
    }

    @After
    public void tearDownSdk() throws Exception {
        SPManager.release();
        drain();
    }

    /** Custom 320x240 video, software encoders, custom audio input, a local URL and credentials. */
    SPConfig customConfig(String url) {
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH);
        SPManager.VideoResolution.VIDEO_RESOLUTION_CUSTOM.setWidth(W);
        SPManager.VideoResolution.VIDEO_RESOLUTION_CUSTOM.setHeight(H);
        return SPManager.getConfig().setRtmpUrl(url)
                .setAppIdAndAuthKey("app", "key")
                .setSurfaceView(new SPSurfaceView(app))
                .setEncoderMode(SPConfig.ENCODER_MODE_SOFT)
                .setVideoResolution(SPManager.VideoResolution.VIDEO_RESOLUTION_CUSTOM, SPManager.VideoRatio.RATIO_4_3, true)
                .setHasAudioSource(false);
    }

    /** The camera source into a new view: credentials, software encoders, no audio. */
    protected SPConfig cameraConfig() {
        view = new SPSurfaceView(app);
        return SPManager.getConfig().setAppIdAndAuthKey("app", "key").setSurfaceView(view)
                .setEncoderMode(SPConfig.ENCODER_MODE_SOFT).setHasAudio(false);
    }

    protected void init(SPConfig config) throws Exception {
        SPManager.init(app, config);
        drain();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Inits the camera source with CAMERA granted and waits until the camera is open (5306). */
    protected void openCamera() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        init(cameraConfig());
        await(states, 5306);
        drain();
        source = (VideoSource) field(PushManager.getInstance(), "videoSource");
    }

    /** Waits until the render thread has run everything posted to it so far. */
    protected void syncRender() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        ((Handler) field(view, "renderHandler")).post(done::countDown);
        assertTrue("render thread stuck", done.await(10, TimeUnit.SECONDS));
    }

    /** The camera's part: one frame of the capture size, rotation 0, drawn before this returns. */
    protected void playFrame() throws Exception {
        VideoEncodeConfig config = (VideoEncodeConfig) field(source, "config");
        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        ((FrameCaptureCallback) field(source, "frameCallback"))
                .onFrameCaptured(config.defaultWidth, config.defaultHeight, 7, identity, 0);
        syncRender();
    }

    public static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static volatile CountDownLatch drained;

    /** Waits until the command thread has run everything posted before. */
    public static void drain() throws InterruptedException {
        if (drained == null) { // the first drain subscribes
            EventBus.getDefault().register(new Subscriber() {
                @Override
                public void onEvent(Event event) {
                    drained.countDown();
                }
            }.setEventType("Drain").setThreadMode(Subscriber.ThreadMode.SINGLE));
        }
        drained = new CountDownLatch(1);
        Event e = new Event(0) {
        };
        e.eventType = "Drain";
        e.post();
        assertTrue("command thread stuck", drained.await(20, TimeUnit.SECONDS));
    }

    /** Waits for an entry "code ..." and returns its message. */
    public static String await(List<String> list, int code) throws InterruptedException {
        return await(list, code, 1);
    }

    /** Waits for the n-th entry "code ..." of the list and returns its message. */
    public static String await(List<String> list, int code, int n) throws InterruptedException {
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

    /** Waits up to millis for the condition, then asserts it. */
    public static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(what, condition.getAsBoolean());
    }

    static long count(List<String> list, int code) {
        return list.stream().filter(s -> s.startsWith(code + " ")).count();
    }

    /** Waits for n entries with this code, then a little longer, and returns how many came. */
    static long awaitCount(List<String> list, int code, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (count(list, code) < n && System.currentTimeMillis() < end) Thread.sleep(20);
        Thread.sleep(200);
        return count(list, code);
    }

    /** Calls one of PushManager's private methods (the work behind the licence check). */
    public static Object indeed(String name, Object... args) throws Exception {
        for (Method m : PushManager.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(PushManager.getInstance(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The field of this name in the owner's class or the nearest superclass, made accessible. */
    private static Field declaredField(Object owner, String name) throws NoSuchFieldException {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Reads a (private, maybe static) field; usable in lambdas, as a missing field fails the test. */
    public static Object field(Object owner, String name) {
        try {
            return declaredField(owner, name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void setField(Object owner, String name, Object value) {
        try {
            declaredField(owner, name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Pushes n grey NV21 frames at about 30 fps. */
    static void pushFrames(int n) throws InterruptedException {
        byte[] nv21 = new byte[W * H * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 0x80);
        for (int i = 0; i < n; i++) {
            SPManager.pushYuvFrame(android.graphics.ImageFormat.NV21, nv21, 0, nv21.length, i * 33L);
            Thread.sleep(33);
        }
    }
}
