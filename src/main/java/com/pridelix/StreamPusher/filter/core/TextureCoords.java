package com.pridelix.StreamPusher.filter.core;

/**
 * The full-screen quad every filter pass draws, and its texture coordinates.
 */
public final class TextureCoords {
    /**
     * Triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     */
    public static final float[] VERTICES = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * Stored top-down: the top of the quad samples t = 0, the first row of an uploaded image
     * (bitmaps, YUV planes) or of a texture read back by glReadPixels. {@code flipV} restores GL
     * order, which maps an FBO texture onto the quad unchanged.
     */
    public static final float[] TEXTURE_COORDS = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    private TextureCoords() {
    }

    /**
     * A new array: TEXTURE_COORDS mirrored horizontally with {@code flipH} and vertically with
     * {@code flipV}. (NORMAL, false, true) is the plain GL mapping, (NORMAL, true, true) its
     * horizontal mirror.
     */
    public static float[] getTextureCoords(ImageFlipMode mode, boolean flipH, boolean flipV) {
        float[] coords = TEXTURE_COORDS.clone();
        for (int i = 0; i < coords.length; i += 2) {
            if (flipH) {
                coords[i] = 1.0f - coords[i];
            }
            if (flipV) {
                coords[i + 1] = 1.0f - coords[i + 1];
            }
        }
        return coords;
    }
}
