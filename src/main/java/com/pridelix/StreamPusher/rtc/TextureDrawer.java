package com.pridelix.StreamPusher.rtc;

import android.opengl.GLES20;

import com.pridelix.StreamPusher.report.StreamConfig;

import java.nio.FloatBuffer;

/** Draws three I420 plane textures (units 0-2) as RGB onto the current surface. */
public class TextureDrawer {
    private static final String VERTEX_SHADER =
            "uniform mat4 texMatrix;\n"
            + "attribute vec4 in_pos;\n"
            + "attribute vec4 in_tc;\n"
            + "varying vec2 interp_tc;\n"
            + "void main() {\n"
            + "    gl_Position = in_pos;\n"
            + "    interp_tc = (texMatrix * in_tc).xy;\n"
            + "}\n";
    // BT.601, video range.
    private static final String YUV_FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 interp_tc;\n"
            + "uniform sampler2D y_tex;\n"
            + "uniform sampler2D u_tex;\n"
            + "uniform sampler2D v_tex;\n"
            + "void main() {\n"
            + "    float y = 1.164 * (texture2D(y_tex, interp_tc).r - 0.0625);\n"
            + "    float u = texture2D(u_tex, interp_tc).r - 0.5;\n"
            + "    float v = texture2D(v_tex, interp_tc).r - 0.5;\n"
            + "    gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n"
            + "}\n";
    private static final FloatBuffer FULL_RECTANGLE = StreamConfig.createFloatBuffer(
            new float[]{-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f});
    private static final FloatBuffer FULL_RECTANGLE_TEX = StreamConfig.createFloatBuffer(
            new float[]{0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f});

    private GlShader shader;
    private int texMatrixLocation;

    /** Draws at (x, y, width, height) of the current surface with texture matrix m. */
    public void draw(int[] yuvTextures, float[] m, int x, int y, int width, int height) {
        if (shader == null) {
            shader = new GlShader(VERTEX_SHADER, YUV_FRAGMENT_SHADER);
            shader.useProgram();
            GLES20.glUniform1i(shader.getUniformLocation("y_tex"), 0);
            GLES20.glUniform1i(shader.getUniformLocation("u_tex"), 1);
            GLES20.glUniform1i(shader.getUniformLocation("v_tex"), 2);
            texMatrixLocation = shader.getUniformLocation("texMatrix");
            StreamConfig.checkGlError("TextureDrawer init");
        }
        shader.useProgram();
        shader.setVertexAttribArray("in_pos", 2, FULL_RECTANGLE);
        shader.setVertexAttribArray("in_tc", 2, FULL_RECTANGLE_TEX);
        for (int i = 0; i < 3; ++i) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[i]);
        }
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, m, 0);
        GLES20.glViewport(x, y, width, height);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        for (int i = 0; i < 3; ++i) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        StreamConfig.checkGlError("TextureDrawer draw");
    }

    public void release() {
        if (shader != null) {
            shader.release();
            shader = null;
        }
    }
}
