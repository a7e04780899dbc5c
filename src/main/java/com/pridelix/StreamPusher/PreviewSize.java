/*
 * Holds an immutable width and height with value equality, so separately built sizes match as map
 * keys and print as "320x240".
 */
package com.pridelix.StreamPusher;

/**
 * A camera preview size; equal sizes are one key in CameraUtils' ratio maps.
 */
public final class PreviewSize {
    public final int width;
    public final int height;

    public PreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PreviewSize)) {
            return false;
        }
        PreviewSize other = (PreviewSize) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        // For 320x240 this gives 320*65537+240 = 20972080; equal sizes always give equal hashes.
        return width * 65537 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
