package com.pridelix.StreamPusher.rtc;

/**
 * What a CameraCapturer reports to its user; frames arrive on the SurfaceTextureHelper's thread.
 */
public interface FrameCaptureCallback {
    void onCapturerStarted(boolean success);

    void onByteBufferFrameCaptured();

    /**
     * rotation is the clockwise angle, relative to the display, that makes the frame upright.
     */
    void onFrameCaptured(int width, int height, int oesTexture, float[] transform, int rotation);
}
