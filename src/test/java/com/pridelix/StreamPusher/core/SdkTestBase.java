package com.pridelix.StreamPusher.core;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pridelix.StreamPusher.PushManager;
import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.event.EventBus;
import com.pridelix.StreamPusher.event.Subscriber;
import com.pridelix.StreamPusher.sdk.OnErrorListener;
import com.pridelix.StreamPusher.sdk.SPConfig;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.sdk.SPSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What every SDK-level test does: listeners that record "code msg", init, and waiting. */
abstract class SdkTestBase {
    static final int W = 320, H = 240;
    final List<String> states = new CopyOnWriteArrayList<>();
    final List<String> errors = new CopyOnWriteArrayList<>();
    Application app;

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

    void init(SPConfig config) throws Exception {
        SPManager.init(app, config);
        drain();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static volatile CountDownLatch drained;

    static {
        EventBus.getDefault().register(new Subscriber() {
            @Override
            public void onEvent(Event event) {
                drained.countDown();
            }
        }.setEventType("Drain").setThreadMode(Subscriber.ThreadMode.SINGLE));
    }

    /** Waits until the command thread has run everything posted before. */
    static void drain() throws InterruptedException {
        drained = new CountDownLatch(1);
        Event e = new Event(0) {
        };
        e.eventType = "Drain";
        e.post();
        assertTrue("command thread stuck", drained.await(20, TimeUnit.SECONDS));
    }

    /** Waits for an entry "code ..." and returns its message. */
    static String await(List<String> list, int code) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            for (String s : list) {
                if (s.startsWith(code + " ")) return s.substring(s.indexOf(' ') + 1);
            }
            Thread.sleep(20);
        }
        fail("no " + code + " in " + list);
        return null;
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
    static Object indeed(String name, Object... args) throws Exception {
        for (Method m : PushManager.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(PushManager.getInstance(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object field(Object owner, String name) throws Exception {
        Class<?> c = owner.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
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
