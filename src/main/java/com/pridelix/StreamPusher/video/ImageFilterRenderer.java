/*
 * Draws a texture through an opacity filter that also holds a bitmap, so an image can be overlaid.
 * The filter is built and initialised in the constructor, sizes reach it through updateSize, and
 * drawFrame returns the texture the filter produced. The flipped flag both sets a rotation on the
 * filter at construction and picks which of two texture coordinate buffers each draw uses.
 */
package com.pridelix.StreamPusher.video;

import android.graphics.Bitmap;

import com.pridelix.StreamPusher.filter.OpacityFilter;
import com.pridelix.StreamPusher.filter.base.Effect;
import com.pridelix.StreamPusher.filter.core.ImageFlipMode;
import com.pridelix.StreamPusher.filter.core.TextureCoords;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class ImageFilterRenderer {
    private int outputWidth = 0;
    private int outputHeight = 0;
    private int displayWidth = 0;
    private int displayHeight = 0;
    private OpacityFilter filter = null;

    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    private FloatBuffer flippedTextureBuffer;
    private boolean flipped = false;

    /**
     * opacity goes straight to the filter. When flipped is true the filter gets the rotation set
     * below and drawFrame uses textureBuffer; otherwise drawFrame uses flippedTextureBuffer.
     */
    public ImageFilterRenderer(boolean flipped, float opacity) {
        filter = new OpacityFilter(opacity);

        vertexBuffer = ByteBuffer.allocateDirect(TextureCoords.VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(TextureCoords.VERTICES).position(0);

        textureBuffer = ByteBuffer.allocateDirect(TextureCoords.TEXTURE_COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        textureBuffer.put(TextureCoords.getTextureCoords(ImageFlipMode.NORMAL, false, true)).position(0);

        flippedTextureBuffer = ByteBuffer.allocateDirect(TextureCoords.TEXTURE_COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        flippedTextureBuffer.put(TextureCoords.getTextureCoords(ImageFlipMode.NORMAL, false, true)).position(0);

        filter.init();

        this.flipped = flipped;
        if (this.flipped) {
            filter.setRotation(ImageFlipMode.NORMAL, true, false);
        }
    }

    /**
     * Takes the output size first and then the display size, the reverse of
     * FilterPipeline.updateSize. Unchanged sizes return early, and unlike there, the filter is not
     * re-initialised.
     */
    public final void updateSize(int owidth, int oheight, int dwidth, int dheight) {
        if (outputWidth == owidth && outputHeight == oheight &&
                displayWidth == dwidth && displayHeight == dheight) {
            return;
        }

        outputWidth = owidth;
        outputHeight = oheight;
        displayWidth = dwidth;
        displayHeight = dheight;

        filter.onOutputSizeChanged(outputWidth, outputHeight);
        filter.onDisplaySizeChanged(displayWidth, displayHeight);
    }

    public final int drawFrame(int input) {
        int output;
        if (flipped) {
            output = filter.onDrawFrame(input, vertexBuffer, textureBuffer);
        } else {
            output = filter.onDrawFrame(input, vertexBuffer, flippedTextureBuffer);
        }
        return output;
    }

    public final void setBitmap(Bitmap bitmap) {
        filter.setBitmap(bitmap);
    }

    /**
     * Synchronized teardown; afterwards filter is null, so drawFrame and setBitmap must not be
     * called again.
     */
    public final synchronized void release() {
        if (filter != null) {
            filter.destroy();
            filter = null;
        }
        if (vertexBuffer != null) {
            vertexBuffer.clear();
            vertexBuffer = null;
        }
        if (textureBuffer != null) {
            textureBuffer.clear();
            textureBuffer = null;
        }
        if (flippedTextureBuffer != null) {
            flippedTextureBuffer.clear();
            flippedTextureBuffer = null;
        }
    }
}
