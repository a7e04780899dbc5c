package com.pridelix.StreamPusher.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.pridelix.StreamPusher.PushManager;
import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.event.EventBus;
import com.pridelix.StreamPusher.event.Subscriber;
import com.pridelix.StreamPusher.rtc.FrameCaptureCallback;
import com.pridelix.StreamPusher.rtc.VideoRenderer;
import com.pridelix.StreamPusher.sdk.OnErrorListener;
import com.pridelix.StreamPusher.sdk.SPConfig;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.sdk.SPSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The camera source's render jobs: frames are played through VideoSource's frameCallback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the watermark measures and draws text
public class RenderJobsTest {
    private final List<String> states = new CopyOnWriteArrayList<>();
    private Application app;
    private SPSurfaceView view;
    private VideoSource source;
    private VideoRenderer.RendererFrame frame;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PushManager.appContext = null;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(1, info); // the default camera
        SPManager.setOnStateListener((what, msg) -> states.add(what + " " + msg));
        SPManager.setOnErrorListener((OnErrorListener) (code, msg) -> { });
        view = new SPSurfaceView(app);
        SPManager.init(app, SPManager.getConfig().setAppIdAndAuthKey("app", "key").setSurfaceView(view)
                .setEncoderMode(SPConfig.ENCODER_MODE_SOFT).setHasAudio(false));
        drain();
        shadowOf(Looper.getMainLooper()).idle();
        awaitState(5306); // camera 1 open; PM then sets the view's mirror (true, false)
        drain();
        source = (VideoSource) field(PushManager.getInstance(), "videoSource");
        frame = (VideoRenderer.RendererFrame) field(source, "rendererFrame");
        playFrame(); // the first frame binds the watermark handler to the render thread
    }

    @After
    public void tearDown() throws Exception {
        SPManager.release();
        drain();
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

    private void awaitState(int code) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            for (String s : states) {
                if (s.startsWith(code + " ")) return;
            }
            Thread.sleep(20);
        }
        fail("no " + code + " in " + states);
    }

    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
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

    /** Waits until the render thread has run everything posted to it so far. */
    private void syncRender() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        ((Handler) field(view, "renderHandler")).post(done::countDown);
        assertTrue("render thread stuck", done.await(10, TimeUnit.SECONDS));
    }

    /** The camera's part: one frame of the capture size, rotation 0, drawn before this returns. */
    private void playFrame() throws Exception {
        VideoEncodeConfig config = (VideoEncodeConfig) field(source, "config");
        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        ((FrameCaptureCallback) field(source, "frameCallback"))
                .onFrameCaptured(config.defaultWidth, config.defaultHeight, 7, identity, 0);
        syncRender();
    }

    @Test
    public void setMirrorMirrorsThePreviewAndTheStreamSeparately() throws Exception {
        assertTrue(SPManager.setMirror(true, false));
        playFrame();
        VideoMagicFilter screen = (VideoMagicFilter) field(source, "filterRenderer");
        assertTrue((Boolean) field(screen, "isFlipHorizon"));
        assertFalse(frame.flipped);

        SPManager.setMirror(false, true);
        playFrame();
        assertFalse((Boolean) field(screen, "isFlipHorizon"));
        assertTrue(frame.flipped);
    }

    @Test
    public void timeAndLogoWatermarksShareTheOverlayUntilBothAreHidden() throws Exception {
        File logo = new File(app.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Fails here, not on the render thread, without --add-opens java.base/java.io (surefire argLine).
        assertNotNull(BitmapFactory.decodeFile(logo.getPath()));
        indeed("showWaterMarkTimeIndeed", 0.1f, 0.1f, 0.3f, Color.WHITE, 1f);
        indeed("showWaterMarkLogoIndeed", "file://" + logo.getPath(), 0.6f, 0.1f, 0.2f, 0.2f, 1f);
        syncRender();
        WaterMarkDrawer drawer = (WaterMarkDrawer) field(source, "watermarkRenderer");
        assertNotNull(drawer.getOverlayBitmap());
        playFrame(); // the front camera mirrors the preview: its overlay is the front one
        assertNotNull(field(source, "frontOverlay"));

        indeed("hideWaterMarkTimeIndeed");
        syncRender();
        assertNotNull("the logo keeps the overlay", drawer.getOverlayBitmap());
        assertNotNull(field(source, "frontOverlay"));

        indeed("hideWaterMarkLogoIndeed");
        syncRender();
        assertNull(drawer.getOverlayBitmap());
        assertNull(field(source, "frontOverlay"));
        playFrame();
        assertNull(field(source, "frontOverlay"));
    }

    @Test
    public void preProcessHandlerGetsTheI420PlanesOfEachFrame() throws Exception {
        List<int[]> calls = new CopyOnWriteArrayList<>();
        indeed("setPreProcessHandlerIndeed", (SPManager.PreProcessHandler) (y, u, v, w, h, yStride, uvStride, rotation) ->
                calls.add(new int[]{y.remaining(), u.remaining(), v.remaining(), w, h, yStride, uvStride, rotation}));
        playFrame();
        VideoEncodeConfig config = (VideoEncodeConfig) field(source, "config");
        int w = config.width, h = config.height;
        assertEquals(1, calls.size());
        assertArrayEquals(new int[]{w * h, w * h / 4, w * h / 4, w, h, w, w / 2, 0}, calls.get(0));
    }

    @Test
    public void takeSurfaceShotReadsTheViewsSurface() {
        Bitmap shot = view.takeSurfaceShot();
        assertNotNull(shot); // a 1x1 pbuffer here: no window, and GL gives no pixels on the host
        assertEquals(0, shot.getPixel(0, 0));
        assertNull(new SPSurfaceView(app).takeSurfaceShot());
    }
}
