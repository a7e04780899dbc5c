/*
 * Renders a 2D GL texture into an offscreen EGL pbuffer with a pass-through shader and reads the
 * pixels back as RGBA bytes into a caller's buffer. The constructor builds the EGL context,
 * compiles the shader and loads a full-screen quad with plain or mirrored texture coordinates.
 * convert sizes the pbuffer to the frame, draws and reads back. setMirror swaps the
 * texture-coordinate array. Each public method makes the context current only for its own GL work
 * and then detaches, and all are synchronized, so calls from different threads take turns on the
 * one context.
 */
package com.pridelix.StreamPusher.rtc;

import android.opengl.GLES20;

import com.pridelix.StreamPusher.report.StreamConfig;
import com.pridelix.StreamPusher.utils.ALog;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class TextureRgbConverter {
    /**
     * Clip-space corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     */
    private static final FloatBuffer vertexCoords = StreamConfig.createFloatBuffer(new float[]{-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F});
    /**
     * Paired one-to-one with vertexCoords; vertex (-1,-1) samples (0,1), so the texture's v axis
     * runs opposite to the vertex y axis.
     */
    private static final FloatBuffer textureCoords = StreamConfig.createFloatBuffer(new float[]{0.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 1.0F, 0.0F});
    // Texture coordinates flipped horizontally for mirrored output.
    private static final FloatBuffer mirroredTextureCoords = StreamConfig.createFloatBuffer(new float[]{1.0F, 1.0F, 0.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F});
    private EglHelper eglHelper;
    private GlShader shaderProgram;
    private boolean released = false;
    private boolean mirrored = false;

    /**
     * A dummy pbuffer lets the context be made current for shader setup before any frame size is
     * known.
     */
    public TextureRgbConverter(EglHelper.EglContextHandle contextHandle, boolean mirror) {
        this.eglHelper = EglHelper.create(contextHandle, EglHelper.CONFIG_PIXEL_BUFFER);
        this.eglHelper.createDummyPbufferSurface();
        this.eglHelper.makeCurrent();
        this.shaderProgram = new GlShader("varying vec2 interp_tc;\nattribute vec4 in_pos;\nattribute vec4 in_tc;\n\n\nvoid main() {\n    gl_Position = in_pos;\n    interp_tc = (in_tc).xy;\n}\n", "varying highp vec2 interp_tc;\n \nuniform sampler2D inputImageTexture;\n \nvoid main()\n{\ngl_FragColor = texture2D(inputImageTexture, interp_tc);\n}");
        this.shaderProgram.useProgram();
        // Sampler unit 0 matches the GL_TEXTURE0 that convert activates before binding the input
        // texture.
        GLES20.glUniform1i(this.shaderProgram.getUniformLocation("inputImageTexture"), 0);
        StreamConfig.checkGlError("Initialize fragment shader uniform values.");
        this.shaderProgram.setVertexAttribArray("in_pos", 2, vertexCoords);
        this.mirrored = mirror;
        if (mirror) {
            this.shaderProgram.setVertexAttribArray("in_tc", 2, mirroredTextureCoords);
        } else {
            this.shaderProgram.setVertexAttribArray("in_tc", 2, textureCoords);
        }

        // An EGL context is current on one thread at a time, so detaching lets whichever thread
        // calls convert or setMirror make it current later.
        this.eglHelper.detachCurrent();
    }

    /**
     * Does nothing when the value is unchanged or after release; otherwise it reloads in_tc with
     * the matching coordinate array.
     */
    public final synchronized void setMirror(boolean mirror) {
        if (this.mirrored != mirror && !this.released) {
            ALog.i("Sample2DConverterToRgb", "mirror change from " + this.mirrored + " to " + mirror);
            this.mirrored = mirror;
            this.eglHelper.makeCurrent();
            if (this.mirrored) {
                this.shaderProgram.setVertexAttribArray("in_tc", 2, mirroredTextureCoords);
            } else {
                this.shaderProgram.setVertexAttribArray("in_tc", 2, textureCoords);
            }

            this.eglHelper.detachCurrent();
        }
    }

    /**
     * The buffer must hold width*height*4 bytes; for example, 640x480 needs 1,228,800 bytes.
     * Throws IllegalStateException after release and IllegalArgumentException when stride is below
     * width.
     */
    public final synchronized void convert(ByteBuffer buffer, int width, int height, int stride, int textureId, float[] texMatrix) {
        if (this.released) {
            throw new IllegalStateException("YuvConverter.convert called on released object");
        } else if (stride < width) {
            throw new IllegalArgumentException("Invalid stride, must >= width");
        } else {
            RenderView.multiplyMatrices(texMatrix, RenderView.verticalFlipMatrix());
            // The pbuffer is recreated only when the frame size changes: 1280x720 followed by
            // 640x480 frees the surface and makes a new one, while repeated equal sizes reuse it.
            if (this.eglHelper.hasSurface()) {
                if (this.eglHelper.surfaceWidth() != width || this.eglHelper.surfaceHeight() != height) {
                    this.eglHelper.releaseSurface();
                    this.eglHelper.createPbufferSurface(width, height);
                }
            } else {
                this.eglHelper.createPbufferSurface(width, height);
            }

            this.eglHelper.makeCurrent();
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glViewport(0, 0, width, height);
            // Four vertices cover the whole viewport.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            // GL_RGBA and GL_UNSIGNED_BYTE: each pixel takes four bytes.
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            StreamConfig.checkGlError("RgbConverter.convert");
            // Unbinding leaves unit 0 empty, so the caller's texture is not held bound between
            // calls.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            this.eglHelper.detachCurrent();
        }
    }

    public final synchronized void release() {
        // Set before anything is freed so any later convert call throws and setMirror does no GL
        // work; nulling eglHelper makes a repeated release a no-op.
        this.released = true;
        if (this.eglHelper != null) {
            this.eglHelper.makeCurrent();
            this.shaderProgram.release();
            this.eglHelper.release();
            this.eglHelper = null;
        }

    }
}
