package com.pridelix.StreamPusher.filter.core;

import android.opengl.GLES20;

import com.pridelix.StreamPusher.filter.base.Effect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Converts three I420 plane textures (Y, U, V as luminance) into one RGBA texture, BT.601 video
 * range.
 */
public class YuvFilter extends Effect {
    private static final String YUV_FRAGMENT_SHADER = "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform sampler2D vTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    float y = 1.164 * (texture2D(inputImageTexture, textureCoordinate).r - 0.0625);\n" +
            "    float u = texture2D(uTexture, textureCoordinate).r - 0.5;\n" +
            "    float v = texture2D(vTexture, textureCoordinate).r - 0.5;\n" +
            "    gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n" +
            "}";

    private final FloatBuffer vertexBuffer;
    private final FloatBuffer textureBuffer;
    private int uLocation;
    private int vLocation;
    private int[] planes;

    public YuvFilter() {
        super(VERTEX_SHADER, YUV_FRAGMENT_SHADER);
        vertexBuffer = floatBuffer(TextureCoords.VERTICES);
        // The planes hold the top row first: the top-down coordinates keep the picture upright.
        textureBuffer = floatBuffer(TextureCoords.getTextureCoords(ImageFlipMode.NORMAL, false, false));
    }

    @Override
    protected void onInit() {
        super.onInit();
        uLocation = GLES20.glGetUniformLocation(getProgram(), "uTexture");
        vLocation = GLES20.glGetUniformLocation(getProgram(), "vTexture");
    }

    /**
     * @param yuv the Y, U and V textures
     * @return the RGBA texture (the effect's framebuffer)
     */
    public int drawTextures(int[] yuv) {
        planes = yuv;
        return onDrawFrame(yuv[0], vertexBuffer, textureBuffer);
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, planes[1]);
        GLES20.glUniform1i(uLocation, 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, planes[2]);
        GLES20.glUniform1i(vLocation, 2);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    @Override
    protected void onDrawArraysAfter() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
