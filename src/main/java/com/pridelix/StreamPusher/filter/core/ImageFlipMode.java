package com.pridelix.StreamPusher.filter.core;

/**
 * Rotation applied to texture coordinates. Every caller draws upright, so NORMAL is the only mode.
 */
public enum ImageFlipMode {
    NORMAL
}
