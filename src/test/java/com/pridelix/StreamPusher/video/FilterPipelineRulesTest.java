/*
 * Checks VideoFilterPipeline directly, with no camera: which effect class each FilterType ordinal
 * installs, and the -1 cases that reset it to type 0. It also checks that setLevel only stores a
 * level and that drawFrame later hands it to the filter, once per new filter or resize. Further
 * cases are the clamp on FilterType levels and the size order ImageFilterRenderer passes to its
 * filter. Levels stands in for a filter and records each setLevel call instead of applying it.
 */
package com.pridelix.StreamPusher.video;

import static com.pridelix.StreamPusher.core.SdkTestBase.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pridelix.StreamPusher.filter.BeautyFilterGroup;
import com.pridelix.StreamPusher.filter.BilateralBlurFilter;
import com.pridelix.StreamPusher.filter.GPUImageSkinWhitenFilter;
import com.pridelix.StreamPusher.filter.ToneAdjustFilter;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.sdk.SPVideoFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** VideoFilterPipeline's FilterType table, its -1 (3346) cases and when levels reach the effect; the overlay renderer's sizes. */
@RunWith(RobolectricTestRunner.class)
public class FilterPipelineRulesTest {
    /**
     * A 4x4 identity matrix in column order, passed to drawFrame as the transform so drawing
     * leaves coordinates unchanged.
     */
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    static class Levels extends SPVideoFilter {
        /**
         * Every level the pipeline hands over is appended, so the list shows both the value and
         * how often it was sent.
         */
        final List<Integer> levels = new ArrayList<>();

        Levels() {
            super(null, null);
        }

        @Override
        public void setLevel(int level) {
            levels.add(level);
        }
    }

    @Test
    public void filterTypesMapToTheirEffectsAndUnsupportedOnesFallBackToNone() throws Exception {
        VideoFilterPipeline p = new VideoFilterPipeline(new VideoEncodeConfig());
        p.init();
        // Indexed by filter type; slot 0 is null because type 0 installs no effect, which is why
        // the loop starts at 1.
        Class<?>[] expected = {null, ToneAdjustFilter.class, ToneAdjustFilter.class, BilateralBlurFilter.class,
                GPUImageSkinWhitenFilter.class, BeautyFilterGroup.class};
        for (int type = 1; type < expected.length; type++) {
            assertEquals(0, p.setFilterType(type, null));
            assertEquals(type, p.getFilterType());
            assertEquals(expected[type], field(p, "effect").getClass());
        }

        // CUSTOMIZE with no custom filter set returns -1 and falls back to type 0 with no effect.
        assertEquals(-1, p.setFilterType(SPManager.FilterType.CUSTOMIZE.ordinal(), null));
        assertEquals(0, p.getFilterType());
        assertNull(field(p, "effect"));
        // An empty list counts the same as no list: CUSTOMIZEGROUP is refused with -1.
        p.setFilterList(Collections.emptyList());
        assertEquals(-1, p.setFilterType(SPManager.FilterType.CUSTOMIZEGROUP.ordinal(), null));
        assertEquals(0, p.getFilterType());

        // A single-entry list is enough for CUSTOMIZEGROUP, and the pipeline wraps it in a
        // BeautyFilterGroup.
        p.setFilterList(Collections.singletonList(new Levels()));
        assertEquals(0, p.setFilterType(SPManager.FilterType.CUSTOMIZEGROUP.ordinal(), null));
        assertTrue(field(p, "effect") instanceof BeautyFilterGroup);
        assertEquals(0, p.setFilterType(0, null));
        assertNull(field(p, "effect"));
    }

    @Test
    public void levelIsStoredAndAppliedAtTheNextDrawAndAfterAResize() throws Exception {
        VideoFilterPipeline p = new VideoFilterPipeline(new VideoEncodeConfig());
        p.init();
        Levels custom = new Levels();
        p.setCustomFilter(custom);
        assertEquals(0, p.setFilterType(SPManager.FilterType.CUSTOMIZE.ordinal(), null));
        p.setSize(64, 48, 64, 48);
        // Nothing reaches the filter yet: custom.levels stays empty until a draw.
        p.setLevel(4); // from the event thread: stored only
        assertEquals(Collections.emptyList(), custom.levels);

        // Two draws, but the list afterwards holds a single 4, so the stored level is sent on the
        // first draw only.
        p.drawFrame(7, false, IDENTITY);
        p.drawFrame(7, true, IDENTITY);
        assertEquals(Collections.singletonList(4), custom.levels);

        p.setSize(64, 48, 64, 48); // unchanged: nothing
        p.drawFrame(7, false, IDENTITY);
        // Only the second pair changes, from 64x48 to 32x24, and that alone adds the second 4 to
        // custom.levels.
        p.setSize(64, 48, 32, 24); // a resize resets step uniforms: the level is sent again
        p.drawFrame(7, false, IDENTITY);
        assertEquals(List.of(4, 4), custom.levels);

        Levels replacement = new Levels();
        p.setCustomFilter(replacement); // picked up at the next draw, the old one released
        p.drawFrame(7, false, IDENTITY);
        // The new filter gets the stored level 4 on its first draw without another setLevel call.
        assertEquals(Collections.singletonList(4), replacement.levels);
        assertTrue(replacement.isInitialized() && !custom.isInitialized());
    }

    @Test
    public void filterTypeLevelsClampToZeroToTen() {
        // The level lives on the shared enum constant, so finally puts 6 back before other tests
        // read it.
        SPManager.FilterType type = SPManager.FilterType.SKINWHITEN;
        try {
            // Out-of-range values are clamped rather than refused: 15 becomes 10 and -3 becomes 0.
            type.setLevel(15);
            assertEquals(10, type.getLevel());
            type.setLevel(-3);
            assertEquals(0, type.getLevel());
        } finally {
            type.setLevel(6);
        }
    }

    @Test
    public void overlayRendererTakesTheOutputSizeBeforeTheDisplaySize() {
        ImageFilterRenderer overlay = new ImageFilterRenderer(false, 1f);
        // The first pair (64x48) lands in the filter's output size and the second pair (32x24) in
        // its display size.
        overlay.updateSize(64, 48, 32, 24);
        Object effect = field(overlay, "filter");
        assertEquals(List.of(64, 48, 32, 24), List.of(field(effect, "outputWidth"), field(effect, "outputHeight"),
                field(effect, "displayWidth"), field(effect, "displayHeight")));
        overlay.release();
    }
}
