package com.pridelix.StreamPusher.rtc;

import java.nio.ByteBuffer;

/** The frame passed from the capture thread to the view and the encoders. */
public class VideoRenderer {
    /**
     * Either a texture frame (update: texture and its sampling matrix) or an I420 frame (set:
     * planes and strides). A texture frame keeps the SurfaceTextureHelper it came from, which
     * releaseFrame returns it to.
     */
    public static class RendererFrame {
        public int width;
        public int height;
        public int rotation;
        public int texture;
        public int sourceTexture;
        public float[] transform;
        public int[] yuvStrides;
        public ByteBuffer[] yuvPlanes;
        public boolean ready;
        public boolean flipped;
        public boolean overlayApplied;
        private SurfaceTextureHelper helper;

        public void update(int width, int height, int rotation, int texture, float[] transform,
                           SurfaceTextureHelper helper) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.texture = texture;
            this.transform = transform;
            this.yuvStrides = null;
            this.yuvPlanes = null;
            this.helper = helper;
        }

        /** I420 planes; row 0 is the top of the image, so the matrix flips t. */
        public void set(int width, int height, int rotation, int[] yuvStrides, ByteBuffer[] yuvPlanes,
                        SurfaceTextureHelper helper) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.yuvStrides = yuvStrides;
            this.yuvPlanes = yuvPlanes;
            this.transform = RenderView.verticalFlipMatrix();
            this.helper = helper;
        }
    }

    /** Returns the frame's texture to its helper, which may then deliver the next one. */
    public static void releaseFrame(RendererFrame frame) {
        SurfaceTextureHelper helper = frame.helper;
        frame.helper = null;
        if (helper != null) {
            helper.returnFrame();
        }
    }
}
