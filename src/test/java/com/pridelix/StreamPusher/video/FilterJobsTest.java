package com.pridelix.StreamPusher.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.pridelix.StreamPusher.PushManager;
import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.event.EventBus;
import com.pridelix.StreamPusher.event.Subscriber;
import com.pridelix.StreamPusher.filter.ToneAdjustFilter;
import com.pridelix.StreamPusher.rtc.FrameCaptureCallback;
import com.pridelix.StreamPusher.sdk.OnErrorListener;
import com.pridelix.StreamPusher.sdk.SPConfig;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.sdk.SPSurfaceView;
import com.pridelix.StreamPusher.sdk.SPVideoFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The filter jobs behind the licence, with camera frames played through VideoSource. */
@RunWith(RobolectricTestRunner.class)
public class FilterJobsTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Application app;
    private SPSurfaceView view;
    private VideoSource source;

    /** Records where and in which order it is drawn. */
    static class Recorder extends SPVideoFilter {
        final List<String> log;
        final String name;

        Recorder(String name, List<String> log) {
            super(null, null);
            this.name = name;
            this.log = log;
        }

        @Override
        protected void onDrawArraysPre() {
            log.add(name + "@" + Thread.currentThread().getName());
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PushManager.appContext = null;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id; // 0 back, 1 front
            ShadowCamera.addCameraInfo(id, info);
        }
        SPManager.setOnStateListener((what, msg) -> events.add(what + " " + msg));
        SPManager.setOnErrorListener((OnErrorListener) (code, msg) -> events.add(code + " " + msg));
        view = new SPSurfaceView(app);
        SPManager.init(app, SPManager.getConfig().setAppIdAndAuthKey("app", "key").setSurfaceView(view)
                .setEncoderMode(SPConfig.ENCODER_MODE_SOFT).setHasAudio(false));
        drain();
        shadowOf(Looper.getMainLooper()).idle();
        long end = System.currentTimeMillis() + 15000;
        while (events.stream().noneMatch(s -> s.startsWith("5306 ")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("camera not open: " + events, events.stream().anyMatch(s -> s.startsWith("5306 ")));
        drain();
        source = (VideoSource) field(PushManager.getInstance(), "videoSource");
    }

    @After
    public void tearDown() throws Exception {
        SPManager.release();
        drain();
    }

    @Test
    public void switchFilterRunsTheBeautyEffectAndFallsBackWith3346() throws Exception {
        indeed("switchFilterIndeed", SPManager.FilterType.BEAUTYG);
        playFrame();
        VideoFilterPipeline chain = (VideoFilterPipeline) field(source, "filterChain");
        assertEquals(1, chain.getFilterType());
        assertTrue(field(chain, "effect") instanceof ToneAdjustFilter);
        assertEquals(SPManager.FilterType.BEAUTYG, SPManager.getPushState().filter);

        indeed("switchFilterIndeed", SPManager.FilterType.CUSTOMIZE); // no custom filter set
        playFrame();
        long end = System.currentTimeMillis() + 10000; // 3346 reaches the listener on another thread
        while (events.stream().noneMatch(s -> s.startsWith("3346 ")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(events.toString(), events.stream().anyMatch(s -> s.startsWith("3346 ")));
        assertEquals(0, chain.getFilterType());
        assertNull(field(chain, "effect"));
    }

    @Test
    public void customFilterAndFilterListAreDrawnOnTheRenderThread() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        Recorder custom = new Recorder("custom", log);
        indeed("setFilterIndeed", custom);
        indeed("switchFilterIndeed", SPManager.FilterType.CUSTOMIZE);
        playFrame();
        assertTrue(custom.isInitialized());
        String renderThread = log.get(0).substring(log.get(0).indexOf('@'));
        assertEquals(Arrays.asList("custom" + renderThread), log);

        log.clear();
        indeed("setFiltersIndeed", Arrays.asList(new Recorder("a", log), new Recorder("b", log)));
        indeed("switchFilterIndeed", SPManager.FilterType.CUSTOMIZEGROUP);
        playFrame();
        assertEquals(Arrays.asList("a" + renderThread, "b" + renderThread), log);
        assertTrue("the custom filter is released when switched away", !custom.isInitialized());
    }

    @Test
    public void styleFilterModelLoadsALookupImageAndIgnoresAMissingOne() throws Exception {
        File model = new File(app.getCacheDir(), "style.png");
        try (FileOutputStream out = new FileOutputStream(model)) {
            Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        indeed("setStyleFilterModelIndeed", model.getPath(), 7);
        playFrame();
        FilterPipeline style = (FilterPipeline) field(source, "styleFilter");
        assertEquals(model.getPath(), style.getFilterName());
        assertEquals(7, style.getLevel());
        assertNotNull(field(style, "filter"));

        indeed("setStyleFilterModelIndeed", new File(app.getCacheDir(), "none.png").getPath(), 7);
        playFrame();
        assertNull(field(style, "filter"));
        assertSame(style, field(source, "styleFilter"));
    }

    private void playFrame() throws Exception {
        VideoEncodeConfig config = (VideoEncodeConfig) field(source, "config");
        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        ((FrameCaptureCallback) field(source, "frameCallback"))
                .onFrameCaptured(config.defaultWidth, config.defaultHeight, 7, identity, 0);
        CountDownLatch done = new CountDownLatch(1);
        ((Handler) field(view, "renderHandler")).post(done::countDown);
        assertTrue("render thread stuck", done.await(10, TimeUnit.SECONDS));
    }

    private static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        EventBus.getDefault().register(new Subscriber() {
            @Override
            public void onEvent(Event event) {
                done.countDown();
            }
        }.setEventType("Drain").setThreadMode(Subscriber.ThreadMode.SINGLE));
        Event e = new Event(0) {
        };
        e.eventType = "Drain";
        e.post();
        assertTrue("command thread stuck", done.await(20, TimeUnit.SECONDS));
    }

    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    private static void indeed(String name, Object... args) throws Exception {
        for (Method m : PushManager.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(PushManager.getInstance(), args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
