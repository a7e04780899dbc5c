package com.pridelix.StreamPusher.sdk;

import android.os.Build;

import com.pridelix.StreamPusher.report.StreamConfig;

/**
 * SP sdk的配置类。
 */
public class SPConfig {
    private static final String TAG = "SPConfig";

    public static final int ENCODER_MODE_HARD = 0; // 硬编码，默认使用
    public static final int ENCODER_MODE_SOFT = 1; // 软编码
    public static final int ENCODER_MODE_HARD_HEVC = 2; // hevc编码

    public static final int DECODER_MODE_HARD = 0; // 硬解码
    public static final int DECODER_MODE_SOFT = 1; // 软解码，默认使用

    public static final int AUDIO_PLAY_AUDIOTRACK = 0;
    public static final int AUDIO_PLAY_OPENSL = 1;

    // sdk的配置数据类
    private StreamConfig config;

    /**
     * Package-private constructor, so instances are created inside the sdk package. The defaults
     * are 360P at 16:9, 30 fps fixed rate, soft decoding, camera 1, AudioRecord input, and both
     * audio and video enabled.
     */
    SPConfig() {
        config = new StreamConfig();

        // 设置默认值
        config.videoResolution = SPManager.VideoResolution.VIDEO_RESOLUTION_360P;
        config.videoRatio = SPManager.VideoRatio.RATIO_16_9;
        config.fps = 30;
        config.varFramerate = false;
        // 1024 * 1024 = 1048576.
        config.videoBitrate = (1024 * 1024);

        // API level 16 and above default to hardware encoding, and lower levels fall back to soft
        // encoding.
        if (Build.VERSION.SDK_INT >= 16)
            config.encoderMode = ENCODER_MODE_HARD;
        else
            // 16以下不支持硬编码
            config.encoderMode = ENCODER_MODE_SOFT;

        config.decoderMode = DECODER_MODE_SOFT;

        config.audioPlayMode = AUDIO_PLAY_AUDIOTRACK;

        config.cameraId = 1;
        config.audioSourceMode = SPManager.AudioSourceMode.AUDIORECORD_MODE;
        config.hasAudio = true;
        config.hasVideo = true;
        config.reservedFlagT = false; // 默认关闭
        // Always non-null, because the get and set methods copy into and out of this instance.
        config.socks5Proxy = new Socks5Proxy();
    }

    /**
     * 获取rtmp url地址
     *
     * @return rtmp地址。
     */
    public String getRtmpUrl() {
        return config.rtmpUrl;
    }

    /**
     * 设置rtmp url地址
     *
     * @param rtmpUrl 推流的rtmp地址。
     * @return SPConfig 对象
     */
    public SPConfig setRtmpUrl(String rtmpUrl) {
        config.rtmpUrl = rtmpUrl;
        return this;
    }

    /**
     * 获取相机的Id
     *
     * @return Id
     */
    public int getCameraId() {
        return config.cameraId;
    }

    /**
     * 设置相机的id值
     *
     * @param id 相机的id值
     * @return SPConfig 对象。
     */
    public SPConfig setCameraId(int id) {
        config.cameraId = id;
        return this;
    }

    /**
     * 获取视频码率
     *
     * @return 视频码率
     */
    public int getVideoBitrate() {
        return config.videoBitrate;
    }

    /**
     * 设置视频码率
     *
     * @param bitrate 视频码率
     * @return SPConfig 对象。
     */
    public SPConfig setVideoBitrate(int bitrate) {
        // No bounds are applied here, unlike setFps.
        config.videoBitrate = bitrate;
        return this;
    }

    /**
     * 获取视频帧率
     *
     * @return 视频帧率
     */
    public int getFps() {
        return config.fps;
    }

    /**
     * 设置视频帧率
     *
     * @param fps 视频帧率
     * @return SPConfig 对象。
     */
    public SPConfig setFps(int fps) {
        // The rate is clamped to 5..30. For example, 60 becomes 30 and 0 becomes 5.
        if (fps < 5)
            fps = 5;
        else if (fps > 30)
            fps = 30;
        config.fps = fps;
        return this;
    }

    /**
     * 是否是动态帧率
     *
     * @return 动态帧率值。
     */
    public boolean isVarFramerate() {
        return config.varFramerate;
    }

    /**
     * 设置是否是动态帧率。
     *
     * @param varFramerate 是否动态帧率。
     * @return SPConfig 对象。
     */
    public SPConfig setVarFramerate(boolean varFramerate) {
        config.varFramerate = varFramerate;
        return this;
    }

    /**
     * 获取编码模式。
     * @return ENCODER_MODE_SOFT(软编码), ENCODER_MODE_HARD(硬编码), ENCODER_MODE_HARD_HEVC(hevc编码)
     */
    public int getEncoderMode() {
        return config.encoderMode;
    }

    /**
     * 设置编码模式。
     *
     * @param mode ENCODER_MODE_SOFT(软编码), ENCODER_MODE_HARD(硬编码), ENCODER_MODE_HARD_HEVC(hevc编码)
     * @return SPConfig 对象。
     */
    public SPConfig setEncoderMode(int mode) {
        // The value is stored without a range check. Pass one of the ENCODER_MODE constants.
        config.encoderMode = mode;
        return this;
    }

    /**
     * 获取视频分辨率
     *
     * @return 视频分辨率
     */
    public SPManager.VideoResolution getVideoResolution() {
        return config.videoResolution;
    }

    /**
     * 获取视频分辨率比例
     *
     * @return 视频分辨率比例。
     */
    public SPManager.VideoRatio getVideoRatio() {
        return config.videoRatio;
    }

    /**
     * 设置视频码率分辨率和比例。
     *
     * @param videoResolution 视频分辨率
     * @param ratio           视频比例
     * @return SPConfig 对象。
     */
    public SPConfig setVideoResolution(SPManager.VideoResolution videoResolution,
                                       SPManager.VideoRatio ratio) {
        // The two-argument form always means the camera source, so passing VIDEO_RESOLUTION_CUSTOM
        // here throws.
        return setVideoResolution(videoResolution, ratio, false);
    }

    /**
     * 设置视频分辨率和比例。
     *
     * @param videoResolution 视频分辨率
     * @param ratio           视频比例
     * @param custumVideoSource 是否使用自定义视频输入源
     * @return SPConfig 对象。
     */
    public SPConfig setVideoResolution(SPManager.VideoResolution videoResolution,
                                       SPManager.VideoRatio ratio, boolean custumVideoSource) {
        // Custom resolution and custom video source must go together. VIDEO_RESOLUTION_CUSTOM
        // needs positive width and height already set on the enum constant and custumVideoSource
        // true. Any other resolution needs custumVideoSource false. A mismatch throws
        // IllegalArgumentException before any field changes.
        if (videoResolution == SPManager.VideoResolution.VIDEO_RESOLUTION_CUSTOM) {
            if (SPManager.VideoResolution.VIDEO_RESOLUTION_CUSTOM.getWidth() <= 0
                    || SPManager.VideoResolution.VIDEO_RESOLUTION_CUSTOM.getHeight() <= 0){
                throw new IllegalArgumentException("custom resolution must specific available width and height");
            } else if (!custumVideoSource){
                throw new IllegalArgumentException("use sdk video source the VideoResolution must not be VIDEO_RESOLUTION_CUSTOM");
            }
        } else if (custumVideoSource){
            throw new IllegalArgumentException("use custom video source the VideoResolution must be VIDEO_RESOLUTION_CUSTOM");
        }
        // cameraVideoSource stores the inverse of custumVideoSource, and isCustumVideoSource
        // negates it back.
        config.cameraVideoSource = !custumVideoSource;
        config.videoResolution = videoResolution;
        config.videoRatio = ratio;
        return this;
    }

    /**
     * 获取渲染采集画面的SurfaceView
     *
     * @return 渲染SurfaceView。
     */
    public SPSurfaceView getSurfaceView() {
        return config.surfaceView;
    }

    /**
     * 设置渲染采集画面的SurfaceView
     *
     * @param surfaceView SPSurfaceView
     * @return SPConfig 对象。
     */
    public SPConfig setSurfaceView(SPSurfaceView surfaceView) {
        config.surfaceView = surfaceView;
        return this;
    }

    /**
     * 获取音频采样率
     *
     * @return 音频采样率
     */
    public int getAudioSampleRate() {
        return config.audioSampleRate;
    }

    /**
     * 设置音频采样率
     *
     * @param audioSampleRate 音频采样率
     * @return SPConfig 对象。
     */
    public SPConfig setAudioSampleRate(int audioSampleRate) {
        config.audioSampleRate = audioSampleRate;
        return this;
    }

    /**
     * 获取是否有音频。
     *
     * @return 是否有音频。
     */
    public boolean isHasAudio() {
        return config.hasAudio;
    }

    /**
     * 设置是否有音频。
     *
     * @param hasAudio 是否有音频。
     * @return SPConfig 对象。
     */
    public SPConfig setHasAudio(boolean hasAudio) {
        config.hasAudio = hasAudio;
        return this;
    }

    /**
     * 获取是否有视频
     *
     * @return 是否有视频。
     */
    public boolean isHasVideo() {
        return config.hasVideo;
    }

    /**
     * 设置是否有视频。
     *
     * @param hasVideo 是否有视频。
     * @return SPconfig 对象。
     */
    public SPConfig setHasVideo(boolean hasVideo) {
        config.hasVideo = hasVideo;
        return this;
    }

    /**
     * 获取socks5设置
     *
     * @return socks5设置。
     */
    public Socks5Proxy getSocks5Proxy() {
        // Returns a copy, so edits to the result do not reach the config. Pass the edited copy to
        // setSocks5Proxy to apply it.
        return new Socks5Proxy().clone(config.socks5Proxy);
    }

    /**
     * 设置socks5代理
     *
     * @param socks5Proxy socks5设置
     * @return SPConfig 对象。
     */
    public SPConfig setSocks5Proxy(Socks5Proxy socks5Proxy) {
        // Null is ignored and keeps the current settings. Otherwise the fields are copied into the
        // held object, so later edits to the argument have no effect.
        if (socks5Proxy != null)
            config.socks5Proxy.clone(socks5Proxy);
        return this;
    }

    /**
     * After setVideoResolution, this is true only when that call passed custumVideoSource true.
     */
    public boolean isCustumVideoSource() {
        return !config.cameraVideoSource;
    }

    public boolean hasAudioSource() {
        return config.audioSourceEnabled;
    }

    /**
     * 设置是否有外部音频输入源
     *
     * @param hasAudioSource 是否有外部音频输入源
     * @return SPConfig 对象。
     */
    public SPConfig setHasAudioSource(boolean hasAudioSource) {
        config.audioSourceEnabled = hasAudioSource;
        return this;
    }

    /**
     * 设置音频输入源类型
     *
     * @param audioSourceMode 音频输入源类型
     * @return SPConfig 对象。
     */
    public SPConfig setAudioSourceMode(SPManager.AudioSourceMode audioSourceMode) {
        config.audioSourceMode = audioSourceMode;
        return this;
    }

    /**
     * 获取音频输入源类型
     *
     * @return 音频输入源类型
     */
    public SPManager.AudioSourceMode getAudioSourceMode() {
        return config.audioSourceMode;
    }

    /**
     * 获取分配的appId
     *
     * @return appId
     */
    public String getAppId() {
        return config.appId;
    }

    /**
     * 获取分配的authKey
     *
     * @return authKey。
     */
    public String getAuthKey() {
        return config.authKey;
    }

    /**
     * 设置业务方注册得到的appId和authKey
     *
     * @param appId   appId
     * @param authKey authKey
     * @return SPconfig 对象。
     */
    public SPConfig setAppIdAndAuthKey(String appId, String authKey) {
        config.appId = appId;
        config.authKey = authKey;
        return this;
    }

    /**
     * 获取是否是手动聚焦模式。
     *
     * @return 是否是手动聚焦模式。
     */
    public boolean isCameraManualFocusMode() {
        return config.cameraManualFocus;
    }

    /**
     * 设置是否是手动聚焦模式。
     *
     * @param cameraManualFocusMode 是否是手动聚焦模式。
     * @return SPconfig 对象。
     */
    public SPConfig setCameraManualFocusMode(boolean cameraManualFocusMode) {
        config.cameraManualFocus = cameraManualFocusMode;
        return this;
    }

    /**
     * 是否开启自适应码率
     *
     * @return 是否开启自适应码率。
     */
    public boolean isAutoBitrate() {
        return config.autoBitrate;
    }

    /**
     * 设置是否自适应码率
     *
     * @param autoBitrate 是否自适应码率。
     * @return SPconfig 对象。
     */
    public SPConfig setAutoBitrate(boolean autoBitrate) {
        config.autoBitrate = autoBitrate;
        return this;
    }

    /**
     * 获取解码模式
     *
     * @return DECODER_MODE_HARD, DECODER_MODE_SOFT。
     */
    public int getDecoderMode() {
        return config.decoderMode;
    }

    /**
     * 设置解码模式
     *
     * @param decoderMode DECODER_MODE_HARD, DECODER_MODE_SOFT
     * @return SPconfig 对象。
     */
    public SPConfig setDecoderMode(int decoderMode) {
        // The value is stored without a range check. Pass DECODER_MODE_HARD or DECODER_MODE_SOFT.
        config.decoderMode = decoderMode;
        return this;
    }

    /**
     * 获取音频播放模式
     *
     * @return AUDIO_PLAY_AUDIOTRACK, AUDIO_PLAY_OPENSL
     */
    public int getAudioPlayMode() {
        return config.audioPlayMode;
    }

    /**
     * 设置音频播放模式
     *
     * @param audioPlayMode AUDIO_PLAY_AUDIOTRACK, AUDIO_PLAY_OPENSL
     * @return SPConfig 对象。
     */
    public SPConfig setAudioPlayMode(int audioPlayMode) {
        // The value is stored without a range check. Pass AUDIO_PLAY_AUDIOTRACK or
        // AUDIO_PLAY_OPENSL.
        config.audioPlayMode = audioPlayMode;
        return this;
    }

    /**
     * 设置回声抑制策略
     * @param enabled 是否开启回声抑制
     * @return SPConfig 对象。
     */
    public SPConfig setEchoCancellation(boolean enabled){
        config.echoCancellation = enabled;
        return this;
    }

    /**
     * 获取回声抑制策略
     * @return 是否开启回声抑制
     */
    public boolean isEchoCancellation() {
        return config.echoCancellation;
    }

    /**
     * 设置录制文件的最大大小
     * @param maxRecordFileSize 文件大小
     * @return SPConfig 对象。
     */
    public SPConfig setMaxRecordFileSize(long maxRecordFileSize){
        config.maxRecordFileSize = maxRecordFileSize;
        return this;
    }

    /**
     * 获取录制文件最大大小
     * @return maxRecordFileSize
     */
    public long getMaxRecordFileSize() {
        return config.maxRecordFileSize;
    }

    /**
     * 设置最大录制时间
     * @param duration 录制时间
     * @return SPConfig 对象。
     */
    public SPConfig setMaxRecordDuration(long duration) {
        config.maxRecordDuration = duration;
        return this;
    }

    /**
     * 获取最大录制时间
     * @return maxRecordDuration
     */
    public long getMaxRecordDuration() {
        return config.maxRecordDuration;
    }

    /**
     * 设置gif最大录制时间
     * @param duration 录制时间
     * @return SPConfig 对象。
     */
    public SPConfig setGIFMaxRecordDuration(long duration){
        config.gifMaxRecordDuration = duration;
        return this;
    }

    /**
     * 获取gif最大录制时间
     * @return gifMaxRecordDuration
     */
    public long getGIFMaxRecordDuration() {
        return config.gifMaxRecordDuration;
    }

    /**
     * 设置录制文件格式。
     * @param recordVideoType 录制文件格式
     * @return SPConfig 对象。
     */
    public SPConfig setRecordVideoType(SPManager.VideoType recordVideoType){
        config.recordVideoType = recordVideoType;
        return this;
    }

    /**
     * 获取录制文件格式。
     * @return recordVideoType
     */
    public SPManager.VideoType getRecordVideoType(){
        return config.recordVideoType;
    }

    /**
     * socks5代理设置。
     *
     */
    public class Socks5Proxy {
        /**
         * Inner non-static class, so every instance holds a reference to an enclosing SPConfig.
         */
        public String ip = "";
        public int port = 0;
        public String username = "";
        public String pwd = "";
        public boolean enabled = false; // 是否开启

        /**
         * Copies all five fields into this object and returns this for chaining. other must not be
         * null.
         */
        public Socks5Proxy clone(Socks5Proxy other) {
            ip = other.ip;
            port = other.port;
            username = other.username;
            pwd = other.pwd;
            enabled = other.enabled;
            return this;
        }
    }

}
