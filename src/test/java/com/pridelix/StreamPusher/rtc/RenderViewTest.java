/*
 * Checks RenderView's texture-matrix helpers and its YUV plane uploader under Robolectric. The
 * matrix tests push texture points through Matrix.multiplyMV and compare where they land. The
 * upload test replaces GLES20.glTexImage2D with a recorder that captures each plane's size and
 * bytes. The last test checks that TextureRgbConverter still accepts setMirror after release.
 */
package com.pridelix.StreamPusher.rtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.opengl.GLES20;
import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RenderViewTest {
    /**
     * Maps the texture point (s, t) as the homogeneous column vector (s, t, 0, 1) and keeps only x
     * and y of the result.
     */
    private static float[] apply(float[] m, float s, float t) {
        float[] out = new float[4];
        Matrix.multiplyMV(out, 0, m, 0, new float[]{s, t, 0, 1}, 0);
        return new float[]{out[0], out[1]};
    }

    /**
     * Returns a fresh identity matrix on each call, so no test shares or mutates another's input.
     */
    private static float[] identity() {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        return m;
    }

    @Test
    public void rotationTurnsAboutTheTextureCentreBeforeTheFrameMatrix() {
        // A quarter turn about the centre (0.5, 0.5): (0, 0) is (-0.5, -0.5) from the centre,
        // which rotates to (0.5, -0.5), giving (1, 0).
        assertArrayEquals(new float[]{1, 0}, apply(RenderView.applyRotation(identity(), 90), 0, 0), 1e-6f);
        // A half turn: (0.25, 0.5) is (-0.25, 0) from the centre, which becomes (0.25, 0), giving
        // (0.75, 0.5).
        assertArrayEquals(new float[]{0.75f, 0.5f}, apply(RenderView.applyRotation(identity(), 180), 0.25f, 0.5f), 1e-6f);
        // m * R: the rotation acts first, then the camera's matrix (here a vertical flip).
        float[] flip = RenderView.verticalFlipMatrix();
        float[] before = flip.clone();
        // The rotation first takes (0, 0) to (1, 0), and the flip then maps t to 1 - t, giving (1,
        // 1). The next assertion shows the flip matrix passed in is left unchanged.
        assertArrayEquals(new float[]{1, 1}, apply(RenderView.applyRotation(flip, 90), 0, 0), 1e-6f);
        assertArrayEquals(before, flip, 0f);
    }

    @Test
    public void multiplyAppliesTheRightOperandFirstAndKeepsItsInputs() {
        float[] shift = identity();
        Matrix.translateM(shift, 0, 0, 0.5f, 0);
        float[] flip = RenderView.verticalFlipMatrix();
        float[] shiftCopy = shift.clone();
        // flip * shift: t 0.1 -> 0.6 -> 0.4 (the other order would give 1.4)
        assertArrayEquals(new float[]{0, 0.4f}, apply(RenderView.multiplyMatrices(flip, shift), 0, 0.1f), 1e-6f);
        assertArrayEquals(shiftCopy, shift, 0f);
        assertArrayEquals(RenderView.verticalFlipMatrix(), flip, 0f);
    }

    /** Records what each glTexImage2D uploads: "w x h [bytes]". */
    @Implements(GLES20.class)
    public static class RecordingGles20 {
        static final List<String> uploads = new ArrayList<>();

        @Implementation
        protected static void glTexImage2D(int target, int level, int internalFormat, int width, int height,
                                           int border, int format, int type, Buffer pixels) {
            // Reads through a duplicate so the recorder never moves the caller's buffer position,
            // which lets the y.position() check below test the uploader alone.
            ByteBuffer data = ((ByteBuffer) pixels).duplicate();
            // Takes exactly width * height bytes, so any row padding the uploader passed on would
            // show up in the recorded bytes.
            byte[] bytes = new byte[width * height];
            data.get(bytes);
            assertEquals(GLES20.GL_LUMINANCE, format);
            uploads.add(width + "x" + height + " " + Arrays.toString(bytes));
        }
    }

    @Test
    @Config(shadows = RecordingGles20.class)
    public void uploaderPacksPaddedRowsAndPassesTightOnes() {
        ByteBuffer y = ByteBuffer.wrap(new byte[]{1, 2, 3, 4, 0, 0, 5, 6, 7, 8, 0, 0});
        ByteBuffer u = ByteBuffer.wrap(new byte[]{9, 10});
        ByteBuffer v = ByteBuffer.wrap(new byte[]{11, 12, 0});
        // The Y plane is 4x2 with a row stride of 6, so each row carries two padding bytes that
        // must be packed out. The chroma planes are half size (2x1): U's stride of 2 is already
        // tight, and V's stride is 3.
        new RenderView.YuvUploader().upload(new int[]{1, 2, 3}, 4, 2, new int[]{6, 2, 3}, new ByteBuffer[]{y, u, v});
        assertEquals(Arrays.asList("4x2 [1, 2, 3, 4, 5, 6, 7, 8]", "2x1 [9, 10]", "2x1 [11, 12]"),
                RecordingGles20.uploads);
        // The uploader must not move the position of the Y buffer the caller owns.
        assertEquals(0, y.position());
    }

    @Test
    public void rgbConverterTakesAMirrorChangeAfterReleaseWithoutGlWork() {
        // Passes if neither call throws: after release, setMirror must only record the change and
        // do no GL work.
        TextureRgbConverter converter = new TextureRgbConverter(null, false);
        converter.release(); // the view's image resources released while a frame is still drawn
        converter.setMirror(true);
    }
}
