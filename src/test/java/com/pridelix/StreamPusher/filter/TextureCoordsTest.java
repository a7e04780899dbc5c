package com.pridelix.StreamPusher.filter;

import static org.junit.Assert.assertArrayEquals;

import com.pridelix.StreamPusher.filter.core.ImageFlipMode;
import com.pridelix.StreamPusher.filter.core.TextureCoords;

import org.junit.Test;

/** Quad order: bottom-left, bottom-right, top-left, top-right. */
public class TextureCoordsTest {
    @Test
    public void eachFlipMapsTheQuadAsThePassesExpect() {
        // Uploaded images (bitmaps, YUV planes) have their first row at the top of the quad.
        assertArrayEquals(new float[]{0, 1, 1, 1, 0, 0, 1, 0},
                TextureCoords.getTextureCoords(ImageFlipMode.NORMAL, false, false), 0f);
        // Every FBO pass: plain GL order, the picture is not turned over.
        assertArrayEquals(new float[]{0, 0, 1, 0, 0, 1, 1, 1},
                TextureCoords.getTextureCoords(ImageFlipMode.NORMAL, false, true), 0f);
        // The mirrored view.
        assertArrayEquals(new float[]{1, 0, 0, 0, 1, 1, 0, 1},
                TextureCoords.getTextureCoords(ImageFlipMode.NORMAL, true, true), 0f);
        // The mirrored watermark.
        assertArrayEquals(new float[]{1, 1, 0, 1, 1, 0, 0, 0},
                TextureCoords.getTextureCoords(ImageFlipMode.NORMAL, true, false), 0f);
        assertArrayEquals(new float[]{0, 1, 1, 1, 0, 0, 1, 0}, TextureCoords.TEXTURE_COORDS, 0f);
    }
}
