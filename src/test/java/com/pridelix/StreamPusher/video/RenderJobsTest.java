/*
 * Tests the camera source's render jobs with the front camera open and one frame already played,
 * which binds the watermark handler. They cover preview versus stream mirroring, the time and logo
 * watermarks sharing an overlay, and removal and release of watermarks while a timer tick is
 * drawing. Also covered are the I420 planes passed to the pre-process handler and reading the
 * view's surface. StoppingCanvas pauses a timer tick in the middle of drawBitmap so a second
 * thread can call into the drawer at exactly that moment.
 */
package com.pridelix.StreamPusher.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;

import com.pridelix.StreamPusher.core.SdkTestBase;
import com.pridelix.StreamPusher.rtc.VideoRenderer;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.sdk.SPSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** The camera source's render jobs: frames are played through VideoSource's frameCallback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the watermark measures and draws text
public class RenderJobsTest extends SdkTestBase {
    /**
     * The frame shared with the stream side; its flipped flag is where stream mirroring shows.
     */
    private VideoRenderer.RendererFrame frame;

    @Before
    public void setUp() throws Exception {
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270); // the default camera
        openCamera(); // camera 1 open; PM then sets the view's mirror (true, false)
        // Read once here and checked later in the mirror test.
        frame = (VideoRenderer.RendererFrame) field(source, "rendererFrame");
        playFrame(); // the first frame binds the watermark handler to the render thread
    }

    @Test
    public void setMirrorMirrorsThePreviewAndTheStreamSeparately() throws Exception {
        // The first argument goes to the preview renderer's isFlipHorizon and the second to the
        // stream frame's flipped flag, each on its own.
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

    /**
     * Writes a blank 8x8 PNG into the cache directory to use as the logo image.
     */
    private File logo() throws Exception {
        File logo = new File(app.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return logo;
    }

    @Test
    public void timeAndLogoWatermarksShareTheOverlayUntilBothAreHidden() throws Exception {
        File logo = logo();
        // Fails here, not on the render thread, without --add-opens java.base/java.io (surefire argLine).
        assertNotNull(BitmapFactory.decodeFile(logo.getPath()));
        indeed("showWaterMarkTimeIndeed", 0.1f, 0.1f, 0.3f, Color.WHITE, 1f);
        indeed("showWaterMarkLogoIndeed", "file://" + logo.getPath(), 0.6f, 0.1f, 0.2f, 0.2f, 1f);
        syncRender();
        WaterMarkDrawer drawer = (WaterMarkDrawer) field(source, "watermarkRenderer");
        assertNotNull(drawer.getOverlayBitmap());
        playFrame(); // the front camera mirrors the preview: its overlay is the front one
        assertNotNull(field(source, "frontOverlay"));

        // With the time hidden, the logo alone still keeps the overlay bitmap and the front
        // overlay.
        indeed("hideWaterMarkTimeIndeed");
        syncRender();
        assertNotNull("the logo keeps the overlay", drawer.getOverlayBitmap());
        assertNotNull(field(source, "frontOverlay"));

        indeed("hideWaterMarkLogoIndeed");
        syncRender();
        // Once both are hidden the overlay bitmap and front overlay are gone, and the playFrame
        // after that must not bring the front overlay back.
        assertNull(drawer.getOverlayBitmap());
        assertNull(field(source, "frontOverlay"));
        playFrame();
        assertNull(field(source, "frontOverlay"));
    }

    /** An overlay canvas on which a timer tick stops at drawing stopAt until go opens. */
    static class StoppingCanvas extends Canvas {
        final Bitmap overlay;
        /**
         * Volatile because the test thread sets it while timer threads read and clear it.
         */
        volatile Bitmap stopAt;
        volatile String failure;
        /**
         * stopped is released twice per pause, once when the tick stops and once after it has
         * drawn; go lets the stopped tick continue.
         */
        final Semaphore stopped = new Semaphore(0), go = new Semaphore(0);

        StoppingCanvas(Bitmap overlay) {
            super(overlay);
            this.overlay = overlay;
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
            // Only draws on threads whose names start with Timer pause, so draws made by the work
            // itself pass straight through.
            boolean stop = bitmap == stopAt && Thread.currentThread().getName().startsWith("Timer");
            if (stop) {
                // Cleared so that a single call pauses exactly one tick.
                stopAt = null;
                stopped.release();
                go.acquireUninterruptibly();
            }
            // Checks both the source and the overlay bitmap before drawing.
            if (bitmap.isRecycled() || overlay.isRecycled())
                failure = "drawing with a recycled bitmap"; // natively a crash
            else
                super.drawBitmap(bitmap, matrix, paint);
            if (stop) stopped.release();
        }

        /** Runs work on another thread while a tick is stopped at drawing bitmap, then lets the tick go on. */
        void whileTheTickDraws(Bitmap bitmap, Runnable work) throws InterruptedException {
            stopAt = bitmap;
            assertTrue(stopped.tryAcquire(5, TimeUnit.SECONDS));
            Thread other = new Thread(work);
            other.start();
            // Waits until the work thread is BLOCKED, on a lock held by the paused tick, or has
            // finished, so the work is shown to overlap the tick before go is released.
            while (other.getState() != Thread.State.BLOCKED && other.getState() != Thread.State.TERMINATED)
                Thread.sleep(1);
            go.release();
            assertTrue(stopped.tryAcquire(5, TimeUnit.SECONDS));
            other.join();
            assertNull(failure);
        }
    }

    @Test
    public void logoRemovalAndReleaseWaitForARunningTimerTick() throws Exception {
        WaterMarkDrawer drawer = new WaterMarkDrawer((VideoEncodeConfig) field(source, "config"));
        drawer.addLogoWatermark("file://" + logo().getPath(), 0.6f, 0.1f, 0.2f, 0.2f);
        StoppingCanvas canvas = new StoppingCanvas(drawer.getOverlayBitmap());
        // Puts the stopping canvas in place of the drawer's own, so timer ticks draw through it.
        setField(drawer, "overlayCanvas", canvas);
        drawer.startTimeWatermark(0.1f, 0.1f, 0.3f, Color.WHITE);
        // The logo is removed while a tick is drawing the logo bitmap, then the drawer is released
        // while a later tick draws the time bitmap; neither may leave a tick drawing a recycled
        // bitmap.
        canvas.whileTheTickDraws((Bitmap) field(drawer, "logoBitmap"), drawer::removeLogoWatermark);
        canvas.whileTheTickDraws((Bitmap) field(drawer, "timeBitmap"), drawer::release); // a tick later
        assertNull(drawer.getOverlayBitmap());
    }

    @Test
    public void preProcessHandlerGetsTheI420PlanesOfEachFrame() throws Exception {
        List<int[]> calls = new CopyOnWriteArrayList<>();
        // Records each plane's remaining bytes with the size, strides and rotation, then reads
        // every plane to the end.
        indeed("setPreProcessHandlerIndeed", (SPManager.PreProcessHandler) (y, u, v, w, h, yStride, uvStride, rotation) -> {
            calls.add(new int[]{y.remaining(), u.remaining(), v.remaining(), w, h, yStride, uvStride, rotation});
            for (ByteBuffer plane : new ByteBuffer[]{y, u, v}) {
                plane.get(new byte[plane.remaining()]); // read the usual way, which moves the position
            }
        });
        VideoEncodeConfig config = (VideoEncodeConfig) field(source, "config");
        int w = config.width, h = config.height;
        Object preProcessor = field(source, "preProcessor");
        for (int n = 1; n <= 2; n++) {
            playFrame();
            assertEquals(n, calls.size());
            // For a w x h frame the Y plane holds w*h bytes and U and V w*h/4 each, with strides w
            // and w/2 and rotation 0; at 640x480 that is 307200, 76800, 76800, 640 and 320.
            assertArrayEquals(new int[]{w * h, w * h / 4, w * h / 4, w, h, w, w / 2, 0}, calls.get(n - 1));
            // the planes that drawToTexture uploaded are whole again
            assertArrayEquals(new int[]{w * h, w * h / 4, w * h / 4}, new int[]{
                    ((ByteBuffer) field(preProcessor, "yBuffer")).remaining(),
                    ((ByteBuffer) field(preProcessor, "uBuffer")).remaining(),
                    ((ByteBuffer) field(preProcessor, "vBuffer")).remaining()});
        }
    }

    @Test
    public void takeSurfaceShotReadsTheViewsSurface() {
        // The view bound to the open source gives a bitmap; a new SPSurfaceView with nothing bound
        // gives null.
        Bitmap shot = view.takeSurfaceShot();
        assertNotNull(shot); // a 1x1 pbuffer here: no window, and GL gives no pixels on the host
        assertEquals(0, shot.getPixel(0, 0));
        assertNull(new SPSurfaceView(app).takeSurfaceShot());
    }
}
