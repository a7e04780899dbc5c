package com.pridelix.StreamPusher.filter.gpu;

import com.pridelix.StreamPusher.filter.base.Effect;

/**
 * Pass-through onto the bound surface (the view, the codec's input surface or an image reader),
 * with the viewport at display size. It has no framebuffer of its own.
 */
public class GpuFilter extends Effect {
    public GpuFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    /**
     * Keeps drawing onto the bound surface: no framebuffer is made.
     */
    @Override
    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }
}
