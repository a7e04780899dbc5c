/*
 * Drives the camera source's filter jobs end to end: each test runs a job through indeed, plays a
 * camera frame with playFrame so the render side takes up the change, then reads the pipeline's
 * private state through field. setUp registers a back and a front camera and opens one, so source
 * is live before every test. The tests cover switching to a built-in effect and the 3346 fallback,
 * drawing a custom filter and a filter list on the render thread, and loading or dropping a style
 * lookup image.
 */
package com.pridelix.StreamPusher.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.pridelix.StreamPusher.core.SdkTestBase;
import com.pridelix.StreamPusher.filter.ToneAdjustFilter;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.sdk.SPVideoFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The filter jobs behind the licence, with camera frames played through VideoSource. */
@RunWith(RobolectricTestRunner.class)
public class FilterJobsTest extends SdkTestBase {

    /** Records where and in which order it is drawn. */
    static class Recorder extends SPVideoFilter {
        /**
         * Shared by every Recorder of a test, so the order across several filters shows in one
         * list; the tests pass a CopyOnWriteArrayList because the render thread appends while the
         * test thread reads.
         */
        final List<String> log;
        final String name;

        Recorder(String name, List<String> log) {
            super(null, null);
            this.name = name;
            this.log = log;
        }

        @Override
        protected void onDrawArraysPre() {
            // Each entry is name@thread, so one string checks both which filter drew and on which
            // thread.
            log.add(name + "@" + Thread.currentThread().getName());
        }
    }

    @Before
    public void setUp() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 0);
        openCamera();
    }

    @Test
    public void switchFilterRunsTheBeautyEffectAndFallsBackWith3346() throws Exception {
        // BEAUTYG ends up as pipeline type 1 with a ToneAdjustFilter effect, and the push state
        // reports the same filter.
        indeed("switchFilterIndeed", SPManager.FilterType.BEAUTYG);
        playFrame();
        VideoFilterPipeline chain = (VideoFilterPipeline) field(source, "filterChain");
        assertEquals(1, chain.getFilterType());
        assertTrue(field(chain, "effect") instanceof ToneAdjustFilter);
        assertEquals(SPManager.FilterType.BEAUTYG, SPManager.getPushState().filter);

        // With no custom filter the pipeline refuses CUSTOMIZE, drops back to type 0 with no
        // effect, and the refusal surfaces as error 3346.
        indeed("switchFilterIndeed", SPManager.FilterType.CUSTOMIZE); // no custom filter set
        playFrame();
        // Polls every 20 ms for at most 10 s, then asserts, so a missing 3346 fails with the
        // collected errors instead of hanging.
        long end = System.currentTimeMillis() + 10000; // 3346 reaches the listener on another thread
        while (errors.stream().noneMatch(s -> s.startsWith("3346 ")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(errors.toString(), errors.stream().anyMatch(s -> s.startsWith("3346 ")));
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
        // Keeps the "@thread" suffix of the first draw, so later entries can be compared against
        // the same render thread.
        String renderThread = log.get(0).substring(log.get(0).indexOf('@'));
        assertEquals(Arrays.asList("custom" + renderThread), log);

        log.clear();
        // Both recorders log into the same list, so the expected a-then-b order proves the list is
        // drawn in the order given.
        indeed("setFiltersIndeed", Arrays.asList(new Recorder("a", log), new Recorder("b", log)));
        indeed("switchFilterIndeed", SPManager.FilterType.CUSTOMIZEGROUP);
        playFrame();
        assertEquals(Arrays.asList("a" + renderThread, "b" + renderThread), log);
        // Switching from CUSTOMIZE to CUSTOMIZEGROUP must release the single custom filter, which
        // isInitialized then reports as false.
        assertTrue("the custom filter is released when switched away", !custom.isInitialized());
    }

    @Test
    public void styleFilterModelLoadsALookupImageAndIgnoresAMissingOne() throws Exception {
        File model = new File(app.getCacheDir(), "style.png");
        try (FileOutputStream out = new FileOutputStream(model)) {
            // Writes a blank 512x512 PNG into the cache directory to serve as the lookup image for
            // the style model.
            Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        indeed("setStyleFilterModelIndeed", model.getPath(), 7);
        playFrame();
        FilterPipeline style = (FilterPipeline) field(source, "styleFilter");
        assertEquals(model.getPath(), style.getFilterName());
        assertEquals(7, style.getLevel());
        assertNotNull(field(style, "filter"));

        // A path that does not exist leaves the same style pipeline in place but clears its inner
        // filter rather than failing.
        indeed("setStyleFilterModelIndeed", new File(app.getCacheDir(), "none.png").getPath(), 7);
        playFrame();
        assertNull(field(style, "filter"));
        assertSame(style, field(source, "styleFilter"));
    }
}
