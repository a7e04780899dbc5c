/*
 * Unit checks of two CameraUtils computations: choosing a preview size from a camera's supported
 * list, and mapping a tap to a focus rectangle for the display's rotation.
 */
package com.pridelix.StreamPusher.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import com.pridelix.StreamPusher.PreviewSize;
import com.pridelix.StreamPusher.sdk.SPManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilsTest {

    /**
     * Overrides camera 0's supported sizes via the "preview-size-values" key, then asks
     * CameraUtils to choose for the given resolution and ratio.
     */
    private static PreviewSize choose(String sizes, SPManager.VideoResolution resolution, SPManager.VideoRatio ratio) {
        Camera.Parameters params = Camera.open(0).getParameters();
        params.set("preview-size-values", sizes);
        return CameraUtils.findSuitablePreviewSize(RuntimeEnvironment.getApplication(), params, resolution, ratio);
    }

    @Test
    public void previewSizeIsSmallestTallEnoughSizeOfNearestRatio() {
        String sizes = "1920x1080,640x480,1440x1080,1280x720,960x720,1280x768";
        SPManager.VideoResolution p720 = SPManager.VideoResolution.VIDEO_RESOLUTION_720P;
        // For 720p 16:9, both 1280x720 and 1920x1080 have the ratio and are at least 720 high; the
        // smaller, 1280x720, wins. For 4:3, 960x720 beats 1440x1080 the same way.
        assertEquals(new PreviewSize(1280, 720), choose(sizes, p720, SPManager.VideoRatio.RATIO_16_9));
        assertEquals(new PreviewSize(960, 720), choose(sizes, p720, SPManager.VideoRatio.RATIO_4_3));
        // No 16:9 size: the nearest ratio below it.
        assertEquals(new PreviewSize(1280, 768), choose("1280x768,1920x1200", p720, SPManager.VideoRatio.RATIO_16_9));
        // None at least 720 high: the widest of the largest ratio.
        assertEquals(new PreviewSize(640, 360), choose("320x240,640x360,320x180", p720, SPManager.VideoRatio.RATIO_4_3));
    }

    @Test
    public void focusRectIsClampedAndRotatedForTheDisplay() {
        Context context = RuntimeEnvironment.getApplication();
        // Portrait display: rotated by 270 degrees; the tap at the right edge is clamped to 900.
        assertEquals(new Rect(-600, -1000, -400, -800), CameraUtils.getFocusRect(context, 0.99f, 0.25f, 1.0f));
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Only the display rotation changes between the two calls, yet the rectangle differs, so
        // getFocusRect reads the default display's rotation.
        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(new Rect(800, -600, 1000, -400), CameraUtils.getFocusRect(context, 0.99f, 0.25f, 1.0f));
    }
}
