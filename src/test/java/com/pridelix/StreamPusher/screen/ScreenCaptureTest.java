/*
 * Tests the screen-capture flow of SPScreenShot and the stand-alone SPScreenCaptureActivity under
 * Robolectric. A consent activity is driven through its result, and the outcome reaches the
 * listener 300 ms after the activity is destroyed. A granted result carries a proxied projection
 * token that records the service calls. ScreenPlanes supplies RGBA planes with padded rows, so the
 * capture path must cut the padding off. The tests depend on the main Looper being idled past that
 * 300 ms delay before any callbacks are checked.
 */
package com.pridelix.StreamPusher.screen;

import static com.pridelix.StreamPusher.core.SdkTestBase.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.Image;
import android.media.ImageReader;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.view.Surface;

import com.pridelix.StreamPusher.sdk.SPScreenCaptureActivity;
import com.pridelix.StreamPusher.sdk.SPScreenShot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Screen capture: SPScreenShot (deny and grant) and the top-level SPScreenCaptureActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenCaptureTest.ScreenPlanes.class)
public class ScreenCaptureTest {
    /**
     * Padding pixels added to every row, so the row stride is wider than the image.
     */
    private static final int PAD = 8;

    /**
     * Opaque white RGBA pixels, 4 bytes each, so every captured pixel should read 0xFFFFFFFF.
     */
    private static byte[] white(int pixels) {
        byte[] b = new byte[pixels * 4];
        Arrays.fill(b, (byte) 0xFF);
        return b;
    }

    /** The host's images have no planes: give each one RGBA plane whose rows carry PAD pixels of padding. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ScreenPlanes extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject Image image;

        @Implementation
        protected Image.Plane[] getPlanes() {
            // With a width of 100, for example, the stride is 432 bytes: 400 bytes of pixels, then
            // 32 bytes of zero padding.
            final int stride = (image.getWidth() + PAD) * 4;
            final ByteBuffer buf = ByteBuffer.allocateDirect(stride * image.getHeight());
            for (int row = 0; row < image.getHeight(); row++) // white pixels, then transparent padding
                buf.put(white(image.getWidth())).put(new byte[PAD * 4]);
            // Rewinds after filling, so the reader starts at the first pixel.
            buf.rewind();
            return new Image.Plane[] {new Image.Plane() {
                public int getRowStride() { return stride; }
                public int getPixelStride() { return 4; }
                public ByteBuffer getBuffer() { return buf; }
            }};
        }
    }

    /**
     * Records the order of callbacks, plus the bitmap and the thread name of the capture, for the
     * assertions to check; the fields are volatile because capture runs on another thread.
     */
    static class Listener implements SPScreenShot.ScreenCaptureListener {
        final List<String> calls = new CopyOnWriteArrayList<>();
        volatile Bitmap bitmap;
        volatile String thread;

        public void onScreenCaptured(Bitmap b) { bitmap = b; thread = Thread.currentThread().getName(); calls.add("captured"); }
        public void onScreenCaptureWillStart() { calls.add("start"); }
        public void onScreenCaptureFinish() { calls.add("finish"); }
        public void onScreenCaptureError(int error, String message) { calls.add("error" + error); }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** Plays the user at the consent prompt of the activity SPScreenShot started; its result comes 300 ms after destroy. */
    private <T extends Activity> void answer(Class<T> type, Intent start, int resultCode, Intent data) {
        // Runs the activity up to resumed, then feeds the chosen result to the request it started
        // for a result. The activity must finish on that result. After destroy, the main Looper is
        // idled 1 ms short of the 300 ms delay, so the callers can check that nothing has been
        // delivered yet.
        ActivityController<T> controller = Robolectric.buildActivity(type, start).setup();
        ShadowActivity activity = shadowOf(controller.get());
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, resultCode, data);
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
    }

    /** The next start of SPScreenShot's consent activity, skipping the prompts it started itself. */
    private Intent nextPrompt() {
        // Drains every started activity, returning the first one aimed at SPScreenShot's consent
        // activity, or null once none is left.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(SPScreenShot.SPScreenCaptureActivity.class.getName()))
                return i;
        return null;
    }

    /** The system's consent result: an Intent carrying a projection token served by a recording proxy. */
    private static Intent consent(final List<String> serviceCalls) throws Exception {
        // IMediaProjection is a hidden interface, so it is loaded by name, and its service is
        // built as a dynamic proxy.
        Class<?> api = Class.forName("android.media.projection.IMediaProjection");
        final Binder token = new Binder();
        Object service = Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] {api}, (p, m, a) -> {
            serviceCalls.add(m.getName());
            Class<?> r = m.getReturnType();
            // asBinder returns the token. Other primitive returns give the type's zero, read from
            // a new one-element array, and void or object returns give null.
            return m.getName().equals("asBinder") ? token
                    : r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        });
        // Attaching the proxy to the token lets an in-process interface lookup on the token return
        // the recording service.
        token.attachInterface((IInterface) service, api.getName());
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    @Test
    public void denyReportsPermissionDenyAfter300msAndAllowsAnotherTry() {
        SPScreenShot shot = new SPScreenShot(app);
        Listener listener = new Listener();
        shot.setScreenShotListener(listener);

        shot.takeGlobalScreenShot();
        Intent start = nextPrompt();
        // The prompt is started from the application context, outside any activity task, so it
        // needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        shot.takeGlobalScreenShot(); // busy: no second prompt
        assertNull(nextPrompt());

        answer(SPScreenShot.SPScreenCaptureActivity.class, start, Activity.RESULT_CANCELED, null);
        // At 299 ms after destroy nothing has arrived; one more millisecond reaches the 300 ms
        // delay.
        assertTrue(listener.calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("error" + SPScreenShot.ScreenCaptureListener.ERROR_PERMISSION_DENY), listener.calls);

        // After a denial the shot is no longer busy, so a new request starts a new prompt.
        shot.takeGlobalScreenShot();
        assertNotNull(nextPrompt());
    }

    @Test
    public void grantCapturesOneScreenOnTheScreenshotThread() throws Exception {
        SPScreenShot shot = new SPScreenShot(app);
        Listener listener = new Listener();
        shot.setScreenShotListener(listener);
        List<String> service = new CopyOnWriteArrayList<>();

        shot.takeGlobalScreenShot();
        answer(SPScreenShot.SPScreenCaptureActivity.class, nextPrompt(), Activity.RESULT_OK, consent(service));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("start"), listener.calls);
        // The granted token's service got exactly one call, start, before any frame.
        assertEquals(List.of("start"), service);

        // The display mirrors the screen into the reader: one frame arrives.
        ImageReader reader = (ImageReader) field(field(field(shot, "mScreenShot"), "mediaProjectionShot"), "imageReader");
        Surface surface = reader.getSurface();
        // Locking and posting an empty canvas queues one image in the reader.
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
        // Capture finishes on another thread, so the loop advances the clock 5 ms and sleeps 2 ms
        // of real time for up to 500 rounds, stopping once the service has seen stop.
        for (int i = 0; i < 500 && !service.contains("stop"); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            Thread.sleep(2);
        }
        assertEquals(List.of("start", "captured", "finish"), listener.calls);
        assertEquals("screenshot_thread", listener.thread);
        assertEquals(reader.getWidth(), listener.bitmap.getWidth());
        assertEquals(reader.getHeight(), listener.bitmap.getHeight());
        // Every pixel of the full-width bitmap is opaque white, so none of the transparent padding
        // bytes reached it.
        int[] pixels = new int[reader.getWidth() * reader.getHeight()]; // the row padding is cut off
        listener.bitmap.getPixels(pixels, 0, reader.getWidth(), 0, 0, reader.getWidth(), reader.getHeight());
        assertTrue(Arrays.stream(pixels).allMatch(p -> p == 0xFFFFFFFF));
        // The projection is stopped after the single capture.
        assertEquals("stop", service.get(service.size() - 1));

        // From Android 14 a consent serves one capture: the next shot asks again.
        shot.takeGlobalScreenShot();
        assertNotNull(nextPrompt());
    }

    @Test
    public void captureErrorReachesTheListenerWithItsCodeAndMessage() {
        // Goes to the inner ScreenShot directly, without a consent flow.
        ScreenShot shot = new ScreenShot(app);
        final List<String> errors = new CopyOnWriteArrayList<>();
        shot.setCaptureListener(new Listener() {
            @Override
            public void onScreenCaptureError(int error, String message) { errors.add(error + " " + message); }
        });
        // The expected string shows that ERROR_UNSURPPORT is 0.
        shot.onScreenCaptureError(SPScreenShot.ScreenCaptureListener.ERROR_UNSURPPORT, "no display");
        assertEquals(List.of("0 no display"), errors);
    }

    @Test
    public void topLevelActivityDeliversItsResultToTheListener() {
        final List<Intent> results = new CopyOnWriteArrayList<>();
        SPScreenCaptureActivity.setProjectionPermissionListener(results::add);
        Intent granted = new Intent("granted");

        answer(SPScreenCaptureActivity.class, new Intent(app, SPScreenCaptureActivity.class), Activity.RESULT_OK, granted);
        // The result is held back until the main Looper passes the 300 ms delay.
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of(granted), results);
        // Clears the static result so it does not leak into other tests.
        SPScreenCaptureActivity.sResultData = null;
    }
}
