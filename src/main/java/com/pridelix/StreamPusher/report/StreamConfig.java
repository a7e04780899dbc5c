/*
 * Holds stream settings as public fields with defaults, filled either field by field or copied
 * from an SPConfig by the second constructor. Three static helpers forward the push URL, the app
 * id and sent-byte counts to QosCollector. The others build a direct float buffer in native order,
 * log a pending GL error, create a linear, edge-clamped texture that stays bound, wrap RGBA bytes
 * in an ARGB_8888 bitmap, and scale 16-bit PCM in place.
 */
package com.pridelix.StreamPusher.report;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.pridelix.StreamPusher.collector.QosCollector;
import com.pridelix.StreamPusher.sdk.SPConfig;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.sdk.SPSurfaceView;
import com.pridelix.StreamPusher.utils.ALog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The SDK's configuration record (written by SPConfig, copied by PushManager on every init),
 * plus a few static helpers shared by the pusher, the GL classes and the audio pipeline.
 */
public class StreamConfig {
    private static final String TAG = "StreamConfig";

    public String rtmpUrl;
    public String appId;
    public String authKey;
    public int cameraId;
    public int videoBitrate;
    public int fps;
    public int encoderMode;
    public int decoderMode;
    public int audioPlayMode;
    /**
     * Sample rate in Hz; the SPConfig constructor overwrites this default.
     */
    public int audioSampleRate = 44100;
    // AudioSource always records mono.
    public int audioChannels = 1;
    // 44100 * 16 * 1 / 8, what AudioConfig computes; it becomes the AAC bit rate.
    public int audioByteRate = 88200;
    public boolean varFramerate;
    // Only setVideoResolution(..., true) picks a custom source.
    public boolean cameraVideoSource = true;
    public boolean hasAudio;
    public boolean hasVideo;
    // false builds the custom audio input (audio.AudioFilter).
    public boolean audioSourceEnabled = true;
    public boolean cameraManualFocus;
    public boolean autoBitrate;
    public boolean echoCancellation;
    public boolean reservedFlagT;
    // The auto-bitrate flag PushManager reads.
    public boolean currentAutoBitrate;
    public SPManager.VideoResolution videoResolution;
    public SPManager.VideoRatio videoRatio;
    public SPSurfaceView surfaceView;
    public SPManager.AudioSourceMode audioSourceMode;
    // null: no type limit.
    public SPManager.VideoType recordVideoType;
    public long maxRecordFileSize;
    // MuxerParameters accepts 3000..60000 ms.
    public long maxRecordDuration = 10000;
    public long gifMaxRecordDuration;
    public SPConfig.Socks5Proxy socks5Proxy;

    public StreamConfig() {
    }

    /**
     * Copies every setting the SPConfig exposes; the auto-bitrate choice lands in currentAutoBitrate.
     */
    public StreamConfig(SPConfig c) {
        rtmpUrl = c.getRtmpUrl();
        appId = c.getAppId();
        authKey = c.getAuthKey();
        cameraId = c.getCameraId();
        videoBitrate = c.getVideoBitrate();
        fps = c.getFps();
        encoderMode = c.getEncoderMode();
        decoderMode = c.getDecoderMode();
        audioPlayMode = c.getAudioPlayMode();
        audioSampleRate = c.getAudioSampleRate();
        varFramerate = c.isVarFramerate();
        // Stored inverted: a custom video source means no camera source.
        cameraVideoSource = !c.isCustumVideoSource();
        hasAudio = c.isHasAudio();
        hasVideo = c.isHasVideo();
        audioSourceEnabled = c.hasAudioSource();
        cameraManualFocus = c.isCameraManualFocusMode();
        autoBitrate = c.isAutoBitrate();
        // The same SPConfig value seeds both autoBitrate and currentAutoBitrate.
        currentAutoBitrate = c.isAutoBitrate();
        echoCancellation = c.isEchoCancellation();
        videoResolution = c.getVideoResolution();
        videoRatio = c.getVideoRatio();
        surfaceView = c.getSurfaceView();
        audioSourceMode = c.getAudioSourceMode();
        recordVideoType = c.getRecordVideoType();
        maxRecordFileSize = c.getMaxRecordFileSize();
        maxRecordDuration = c.getMaxRecordDuration();
        gifMaxRecordDuration = c.getGIFMaxRecordDuration();
        socks5Proxy = c.getSocks5Proxy();
    }

    public static void setChannelId(String url) {
        QosCollector.collectPushUrl(url);
    }

    public static void setClientId(String appId) {
        QosCollector.collectAppId(appId);
    }

    public static void addDataSent(int n) {
        QosCollector.countAmtOfData(n);
    }

    public static FloatBuffer createFloatBuffer(float[] coords) {
        // Four bytes per float. The position is reset after put so a reader starts at the first
        // coordinate.
        FloatBuffer fb = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(coords);
        fb.position(0);
        return fb;
    }

    public static void checkGlError(String op) {
        // glGetError returns and clears one error flag per call, so only one error is logged here
        // even if several are set.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            ALog.e(TAG, op + ": glError " + error);
        }
    }

    public static int generateTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // The new texture is still bound to target on return, so a caller can upload into it at
        // once, as LookupFilter.onInit does.
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    public static Bitmap toBitmap(ByteBuffer rgba, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // rewind makes the copy start at byte 0; the buffer must hold at least width * height * 4
        // bytes.
        rgba.rewind();
        bitmap.copyPixelsFromBuffer(rgba);
        return bitmap;
    }

    /**
     * Scales the 16-bit little-endian samples of data[offset, offset + length) in place.
     */
    public static void scalePcmVolume(byte[] data, int offset, float volume, int length) {
        // The i + 1 bound skips a trailing odd byte. Example: bytes 0x00, 0x40 give 16384; volume
        // 2.5 gives 40960, which is clamped to 32767 and written back as 0xFF, 0x7F.
        for (int i = offset; i + 1 < offset + length; i += 2) {
            // The low byte is masked to 0..255 and the high byte keeps its sign, so the cast to
            // short yields the signed sample.
            int sample = (short) ((data[i] & 0xFF) | (data[i + 1] << 8));
            sample = (int) (sample * volume);
            if (sample > Short.MAX_VALUE) sample = Short.MAX_VALUE;
            else if (sample < Short.MIN_VALUE) sample = Short.MIN_VALUE;
            data[i] = (byte) sample;
            data[i + 1] = (byte) (sample >> 8);
        }
    }
}
