/*
 * Runs a GPU texture through one style effect chosen by name, which a factory builds from a fixed
 * identifier. loadFilter swaps the effect, while updateSize and setLevel pass state to it.
 * drawFrame renders with fixed vertex and texture coordinate buffers, and with no effect loaded it
 * returns the input texture id unchanged. Display and output sizes are kept here, so a newly
 * loaded effect gets the latest ones.
 */
package com.pridelix.StreamPusher.video;

import android.content.Context;

import com.pridelix.StreamPusher.filter.base.Effect;
import com.pridelix.StreamPusher.filter.core.ImageFlipMode;
import com.pridelix.StreamPusher.filter.core.TextureCoords;
import com.pridelix.StreamPusher.filter.style.GPUImageFilterFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class FilterPipeline {
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;

    private Effect filter = null;
    private GPUImageFilterFactory filterFactory = null;

    private String filterName = null;
    private int displayWidth = 0;
    private int displayHeight = 0;
    private int outputWidth = 0;
    private int outputHeight = 0;
    private int level = 5;

    /**
     * The config argument is not used: only the factory and the two coordinate buffers are built
     * here.
     */
    public FilterPipeline(VideoEncodeConfig config) {
        filterFactory = new GPUImageFilterFactory("wsfilter");

        // Four bytes per float in native order, as GL expects for client arrays; position(0) makes
        // reads start at the first vertex.
        vertexBuffer = ByteBuffer.allocateDirect(TextureCoords.VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(TextureCoords.VERTICES).position(0);

        textureBuffer = ByteBuffer.allocateDirect(TextureCoords.TEXTURE_COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        textureBuffer.put(TextureCoords.getTextureCoords(ImageFlipMode.NORMAL, false, true)).position(0);
    }

    /**
     * Returns 0 when the name matches the current one, even if that earlier load gave no effect,
     * and also when the factory returns null. Returns -1 only if an effect was created but reports
     * it is not initialized. The old effect is destroyed before the new one is loaded.
     */
    public final int loadFilter(String filterFN, Context context) {
        if (filterFN != null && filterFN.equals(filterName)) {
            return 0;
        }
        filterName = filterFN;

        if (filter != null) {
            filter.destroy();
            filter = null;
        }
        filter = filterFactory.loadStyleFilter(filterFN, context);
        if (filter != null) {
            filter.init();
            filter.onDisplaySizeChanged(displayWidth, displayHeight);
            filter.onOutputSizeChanged(outputWidth, outputHeight);
        }

        if (filter != null && !filter.isInitialized()) {
            return -1;
        }
        return 0;
    }

    /**
     * A change to any of the four sizes re-runs init on the effect before the sizes are sent
     * again; equal values return early, so the effect is not re-initialised every frame.
     */
    public final void updateSize(int dwidth, int dheight, int owidth, int oheight) {
        if (displayWidth == dwidth && displayHeight == dheight &&
                outputWidth == owidth && outputHeight == oheight) {
            return;
        }

        displayWidth = dwidth;
        displayHeight = dheight;
        outputWidth = owidth;
        outputHeight = oheight;
        if (filter != null) {
            filter.init();
            filter.onDisplaySizeChanged(displayWidth, displayHeight);
            filter.onOutputSizeChanged(outputWidth, outputHeight);
        }
    }

    public final int drawFrame(int input) {
        int output = input;
        if (filter != null) {
            output = filter.onDrawFrame(input, vertexBuffer, textureBuffer);
        }
        return output;
    }

    public final String getFilterName() {
        return filterName;
    }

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
        filterFactory = null;
    }

    /**
     * The level is kept even with no effect loaded, and getLevel returns it; it starts at 5.
     */
    public final void setLevel(int level) {
        this.level = level;
        if (filter != null) {
            filter.setLevel(level);
        }
    }

    public final int getLevel() {
        return level;
    }
}
