package com.pridelix.StreamPusher.rtc;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;

/** Render callbacks of the view, and the matrix and YUV-upload helpers the GL stages share. */
public class RenderView {
    /** Callbacks of SurfaceViewRenderer; all but ensureRenderHandler's caller run on its render thread. */
    public interface RenderListener {
        void onFirstFrameRendered();

        void onSurfaceCreated();

        void onSurfaceDestroyed();

        /** Draws the current frame into the view's surface; previewMirror and streamMirror are setMirror's values. */
        int renderFrame(int viewWidth, int viewHeight, boolean previewMirror, boolean streamMirror);

        void ensureRenderHandler();

        /** Hands the drawn frame on; it must end with the frame released. */
        void drawFrame();
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT
    }

    /**
     * Returns a new texture matrix: m, then a rotation by degrees about the texture centre
     * (m * T(0.5) * R(degrees) * T(-0.5)).
     */
    public static float[] applyRotation(float[] m, int degrees) {
        float[] rotation = new float[16];
        Matrix.setIdentityM(rotation, 0);
        Matrix.translateM(rotation, 0, 0.5f, 0.5f, 0f);
        Matrix.rotateM(rotation, 0, degrees, 0f, 0f, 1f);
        Matrix.translateM(rotation, 0, -0.5f, -0.5f, 0f);
        return multiplyMatrices(m, rotation);
    }

    /** Returns a * b (column-major 4x4). */
    public static float[] multiplyMatrices(float[] a, float[] b) {
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, a, 0, b, 0);
        return result;
    }

    /** Texture matrix mapping t to 1 - t. */
    public static float[] verticalFlipMatrix() {
        return new float[]{
                1, 0, 0, 0,
                0, -1, 0, 0,
                0, 0, 1, 0,
                0, 1, 0, 1};
    }

    /**
     * Uploads I420 planes into three GL_LUMINANCE textures (Y at w x h, U and V at w/2 x h/2).
     * Rows whose stride differs from the plane width are first packed into a buffer of its own.
     */
    public static class YuvUploader {
        private ByteBuffer copyBuffer;

        public void upload(int[] textures, int width, int height, int[] strides, ByteBuffer[] planes) {
            int[] planeWidths = {width, width / 2, width / 2};
            int[] planeHeights = {height, height / 2, height / 2};
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            for (int i = 0; i < 3; ++i) {
                int w = planeWidths[i];
                int h = planeHeights[i];
                ByteBuffer data = planes[i];
                if (strides[i] != w) {
                    if (copyBuffer == null || copyBuffer.capacity() < w * h) {
                        copyBuffer = ByteBuffer.allocateDirect(w * h);
                    }
                    copyBuffer.clear();
                    int base = planes[i].position();
                    for (int row = 0; row < h; ++row) {
                        ByteBuffer src = planes[i].duplicate();
                        src.position(base + row * strides[i]);
                        src.limit(base + row * strides[i] + w);
                        copyBuffer.put(src);
                    }
                    copyBuffer.flip();
                    data = copyBuffer;
                }
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
                        GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data);
            }
        }
    }
}
