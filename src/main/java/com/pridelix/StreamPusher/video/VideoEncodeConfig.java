package com.pridelix.StreamPusher.video;

import android.content.Context;

import com.pridelix.StreamPusher.camera.CameraOrientation;
import com.pridelix.StreamPusher.camera.CameraUtils;
import com.pridelix.StreamPusher.report.StreamConfig;
import com.pridelix.StreamPusher.sdk.SPManager;

/**
 * Video parameters shared by the source, the encoders, the pusher and the muxers. Several fields
 * carry another meaning than their name: keyFrameInterval is the display orientation in degrees,
 * landscape the manual focus mode, mirror the auto bit rate flag and lowLatency the variable
 * frame rate flag.
 */
public class VideoEncodeConfig {
    public Context context;
    /** Output size. */
    public int width;
    public int height;
    /** Capture size. */
    public int defaultWidth;
    public int defaultHeight;
    public int frameRate;
    public int bitrate;
    /** 0 back, 1 front. */
    public int cameraId;
    public int keyFrameInterval;
    public boolean landscape;
    public boolean mirror;
    public boolean lowLatency;
    /** 0 AVC, 2 HEVC. */
    public int codecType;
    /** Frames reach SurfaceVideoEncoder as textures. */
    public boolean textureInput;
    public SPManager.VideoResolution resolution;
    /** Set by the encoders once their codec configuration is known. */
    public byte[] spsBytes;
    public byte[] ppsBytes;
    public byte[] vpsBytes;

    public VideoEncodeConfig() {
    }

    public VideoEncodeConfig(Context context, StreamConfig config) {
        this.context = context;
        resolution = config.videoResolution;
        frameRate = config.fps;
        bitrate = config.videoBitrate;
        lowLatency = config.varFramerate;
        mirror = config.currentAutoBitrate;
        cameraId = config.cameraId;
        landscape = config.cameraManualFocus;
        codecType = config.encoderMode == 2 ? 2 : 0;
        textureInput = false;
        if (config.cameraVideoSource) {
            // Capture is landscape (e.g. 1280x720 for 720P at 16:9); the output follows the
            // display orientation as PushManager.adjustVideoSize does.
            defaultWidth = CameraUtils.getCorrectWidth(context, resolution, config.videoRatio);
            defaultHeight = resolution.getWidth();
            keyFrameInterval = CameraOrientation.computeOrientation(context, config.cameraId);
            boolean swap = defaultWidth > defaultHeight
                    ? keyFrameInterval == 90 || keyFrameInterval == 270
                    : keyFrameInterval == 0 || keyFrameInterval == 180;
            width = swap ? defaultHeight : defaultWidth;
            height = swap ? defaultWidth : defaultHeight;
        } else {
            width = defaultWidth = resolution.getWidth();
            height = defaultHeight = resolution.getHeight();
            keyFrameInterval = 0;
        }
    }
}
