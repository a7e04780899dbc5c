package com.pridelix.StreamPusher.video;

import android.content.Context;

import com.pridelix.StreamPusher.camera.CameraOrientation;
import com.pridelix.StreamPusher.camera.CameraUtils;
import com.pridelix.StreamPusher.report.StreamConfig;
import com.pridelix.StreamPusher.sdk.SPManager;

/**
 * Video parameters shared by the source, the encoders, the pusher and the muxers.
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
    /** In degrees: 0, 90, 180 or 270. */
    public int displayOrientation;
    public boolean manualFocus;
    public boolean autoBitrate;
    public boolean varFramerate;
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
        varFramerate = config.varFramerate;
        autoBitrate = config.currentAutoBitrate;
        cameraId = config.cameraId;
        manualFocus = config.cameraManualFocus;
        codecType = config.encoderMode == 2 ? 2 : 0;
        textureInput = false;
        if (config.cameraVideoSource) {
            // Capture is landscape (e.g. 1280x720 for 720P at 16:9); the output follows the
            // display orientation as PushManager.adjustVideoSize does.
            defaultWidth = CameraUtils.getCorrectWidth(context, resolution, config.videoRatio);
            defaultHeight = resolution.getWidth();
            displayOrientation = CameraOrientation.computeOrientation(context, config.cameraId);
            boolean swap = defaultWidth > defaultHeight
                    ? displayOrientation == 90 || displayOrientation == 270
                    : displayOrientation == 0 || displayOrientation == 180;
            width = swap ? defaultHeight : defaultWidth;
            height = swap ? defaultWidth : defaultHeight;
        } else {
            width = defaultWidth = resolution.getWidth();
            height = defaultHeight = resolution.getHeight();
            displayOrientation = 0;
        }
    }
}
