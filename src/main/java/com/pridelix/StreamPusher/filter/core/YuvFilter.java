package com.pridelix.StreamPusher.filter.core;

import android.opengl.GLES20;

import com.pridelix.StreamPusher.filter.base.Effect;
import com.pridelix.StreamPusher.report.StreamConfig;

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
        vertexBuffer = StreamConfig.createFloatBuffer(TextureCoords.VERTICES);
        // The planes hold the top row first: the top-down coordinates keep the picture upright.
        textureBuffer = StreamConfig.createFloatBuffer(TextureCoords.getTextureCoords(ImageFlipMode.NORMAL, false, false));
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
        bindTexture(1, planes[1]);
        GLES20.glUniform1i(uLocation, 1);
        bindTexture(2, planes[2]);
        GLES20.glUniform1i(vLocation, 2);
    }

    @Override
    protected void onDrawArraysAfter() {
        bindTexture(1, 0);
        bindTexture(2, 0);
    }
}
