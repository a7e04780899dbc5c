/*
 * Blends a bitmap over the incoming frame in one GL pass. The constructor fixes the opacity and
 * the overlay's coordinates. onInit finds the second coordinate attribute, the second sampler and
 * the opacity uniform, and queues the opacity value. setBitmap uploads the picture on the GL
 * thread, and onDrawArraysPre and onDrawArraysAfter bind it on unit 3 around Effect's draw call.
 * onDestroy frees the overlay texture along with the base program and framebuffer.
 */
package com.pridelix.StreamPusher.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.pridelix.StreamPusher.filter.base.Effect;
import com.pridelix.StreamPusher.filter.core.ImageFlipMode;
import com.pridelix.StreamPusher.filter.core.TextureCoords;
import com.pridelix.StreamPusher.report.StreamConfig;

import java.nio.FloatBuffer;

/**
 * Draws the input with a full-frame bitmap (the watermark) over it, at the bitmap's alpha times
 * the opacity.
 */
public class OpacityFilter extends Effect {
    /**
     * Two coordinate sets let the overlay be mirrored apart from the input frame.
     */
    private static final String OVERLAY_VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
            "}";
    // The uploaded bitmap is premultiplied: its colour is already scaled by its alpha.
    private static final String OVERLAY_FRAGMENT_SHADER = "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 textureCoordinate2;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform float opacity;\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "    gl_FragColor = vec4(base.rgb * (1.0 - overlay.a * opacity) + overlay.rgb * opacity, base.a);\n" +
            "}";

    /**
     * With opacity 0.5 and an opaque overlay pixel, the output is half base plus half overlay; a
     * transparent pixel has zero premultiplied colour and leaves the base unchanged.
     */
    private final float opacity;
    private final FloatBuffer overlayCoords;
    private int overlayCoordLocation;
    private int overlayTextureLocation;
    private int opacityLocation;
    /**
     * 0 means nothing uploaded yet; the first setBitmap creates the texture and later calls reuse
     * it.
     */
    private int overlayTexture = 0;

    public OpacityFilter(float opacity) {
        super(OVERLAY_VERTEX_SHADER, OVERLAY_FRAGMENT_SHADER);
        this.opacity = opacity;
        // A bitmap's top row is uploaded first: the top-down coordinates keep it upright.
        overlayCoords = StreamConfig.createFloatBuffer(TextureCoords.getTextureCoords(ImageFlipMode.NORMAL, false, false));
    }

    @Override
    protected void onInit() {
        super.onInit();
        overlayCoordLocation = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
        overlayTextureLocation = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
        opacityLocation = GLES20.glGetUniformLocation(getProgram(), "opacity");
        // setFloat only queues the value, and every re-init queues it again, so a program rebuilt
        // after a size change gets the opacity at its next draw.
        setFloat(opacityLocation, opacity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (overlayTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{overlayTexture}, 0);
            overlayTexture = 0;
        }
    }

    /**
     * Uploads the overlay; needs the drawing thread's GL context.
     */
    public void setBitmap(Bitmap bitmap) {
        if (overlayTexture == 0) {
            overlayTexture = StreamConfig.generateTexture(GLES20.GL_TEXTURE_2D);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTexture);
        }
        // Uploads level 0 at the bitmap's own size, whatever the output size is.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Sets the overlay's coordinates: (NORMAL, true, false) mirrors it horizontally.
     */
    public void setRotation(ImageFlipMode mode, boolean flipH, boolean flipV) {
        // Overwrites the eight floats in place and rewinds; the new mapping is read at the next
        // draw.
        overlayCoords.put(TextureCoords.getTextureCoords(mode, flipH, flipV)).position(0);
    }

    @Override
    protected void onDrawArraysPre() {
        // glVertexAttribPointer reads from the buffer's current position, so it is rewound for
        // every draw.
        overlayCoords.position(0);
        GLES20.glVertexAttribPointer(overlayCoordLocation, 2, GLES20.GL_FLOAT, false, 0, overlayCoords);
        GLES20.glEnableVertexAttribArray(overlayCoordLocation);
        // Unit 3 keeps the overlay apart from unit 0, where Effect binds the input frame.
        bindTexture(3, overlayTexture);
        GLES20.glUniform1i(overlayTextureLocation, 3);
    }

    @Override
    protected void onDrawArraysAfter() {
        // Undoes the bindings made in onDrawArraysPre so that the next pass does not inherit them.
        GLES20.glDisableVertexAttribArray(overlayCoordLocation);
        bindTexture(3, 0);
    }
}
