/*
 * Exposes a static facade over one PushManager instance taken when the class loads: the control
 * methods forward their arguments to it and return its result, adding a null check, a format check
 * or level clamping in a few places. The class also holds the state and error code constants, the
 * two listener references, and the enums and PushState class that describe resolutions, bitrates,
 * filters and push status. init must get a non-null Context and SPConfig, and its own comment
 * requires it before pushing. Enum constants carry mutable fields, so a changed filter level or
 * custom resolution is seen process-wide.
 */
package com.pridelix.StreamPusher.sdk;

import android.content.Context;
import android.graphics.ImageFormat;

import com.pridelix.StreamPusher.PushManager;

import java.nio.ByteBuffer;
import java.util.List;

public class SPManager {
    /** 
     * open功能开关
     */
    public static final int SWITCH_ON = 1;
    
    /** 
     * close功能开关
     */
    public static final int SWITCH_OFF = 0;
    
    // --------------------------------OnStateListener用到的常量------------------------------------------
    /**
     * 视频推流成功
     */
    public static final int STATE_PUSH_SUCCESS = 5301;
    
    /**
     * 视频推流实时速度
     */
    public static final int STATE_PUSH_SPEED = 5302;
    
    /**
     * 视频采集的实时帧率
     */
    public static final int STATE_FRAME_RATE = 5304;
    
    /**
     * 视频编码的实时帧率
     */
    public static final int STATE_ENCODE_FRAME_RATE = 5305;

    /**
     * 相机打开（采集数据）成功
     */
    public static final int STATE_CAMERA_OPEN_SUCCESS = 5306;
    
    /**
     * 视频录制成功
     */
    public static final int STATE_RECORD_RECORD_SUCCEED = 1002;

    /**
     * 播放音乐结束
     */
    public static final int STATE_BGM_PLAY_COMPLETION = 5309;

    /**
     * 视频录制失败
     */
    public static final int STATE_RECORD_RECORD_FAILED = 1110;

    /**
     * 存储空间不足
     */
    public static final int STATE_RECORD_NO_ENOUGH_SPACE = 1114;

    /**
     * 时间长度超过限制
     */
    public static final int STATE_RECORD_PERIOD_EXCEEDS_LIMIT = 1112;

    /**
     * 没达到最短时间
     */
    public static final int STATE_RECORD_PERIOD_NOT_ENOUGH = 1111;

    /**
     * 停止可能会异常
     */
    public static final int STATE_RECORD_EARLY_TERMINATION_RISK = 1502;

    /**
     * 视频分辨率改变
     */
    public static final int STATE_VIDEO_RESOLUTION_CHANGED = 5310;

    /**
     * 视频码率实时回调
     */
    public static final int STATE_VIDEO_BITRATE = 5308;
    
    
    // --------------------------------OnErrorListener用到的常量------------------------------------------
    /**
     * 鉴权中
     */
    public static final int ERROR_AUTHORIZING = 2001;
    
    /**
     * 鉴权失败
     */
    public static final int ERROR_AUTH_FAILED = 2105;
    
    /**
     * 推流初始化失败
     */
    public static final int ERROR_PUSH_INIT_FAILED = 3302;
    
    /**
     * 断流异常
     */
    public static final int ERROR_PUSH_DISCONN = 3305;
    

    /**
     * 麦克风打开失败
     */
    public static final int ERROR_MIC_OPEN_FAILED = 3372;

    /**
     * camera 打开失败
     */
    public static final int ERROR_CAMERA_OPEN_FAILED = 3342;

    /**
     * 背景音乐播放异常
     */
    public static final int ERROR_BGM_PLAY = 3375;


    /**
     * 视频滤镜异常
     */
    public static final int ERROR_VIDEO_FILTER_FAILED = 3346;

    /**
     * 上次摄像头切换未结束
     */
    public static final int ERROR_CAMERA_SWITCH_PENDING = 3347;

    /**
     * 错误的参数
     */
    public static final int ERROR_PARAM = 1101;

    /**
     * 界面没有蓝牙使用权限
     */
    public static final int ERROR_NO_BLUETOOTH_PERMISSION = 5311;


    // 保存配置项的文件名称
    public static final String CONSTANT_PREF_NAME = "ws_config";

    // 支持的视频分辨率列表
    public static final VideoResolution[] VIDEO_RESOLUTION_ALL = new VideoResolution[]{
            VideoResolution.VIDEO_RESOLUTION_360P,
            VideoResolution.VIDEO_RESOLUTION_480P,
            VideoResolution.VIDEO_RESOLUTION_540P,
            VideoResolution.VIDEO_RESOLUTION_720P
    };

    // 支持的滤镜列表
    public static final FilterType[] FILTER_TYPE_ALL = new FilterType[]{
            FilterType.NONE,
            FilterType.BEAUTYG,
            FilterType.BEAUTYG1,
            FilterType.BEAUTYB,
            FilterType.SKINWHITEN,
            FilterType.BEAUTYWHITEN,
            FilterType.CUSTOMIZE,
            FilterType.CUSTOMIZEGROUP
    };

    /**
     * Fetched once during class initialization, so init, push, record and release all act on the
     * same instance and its state.
     */
    private static PushManager sManager = PushManager.getInstance();
    /**
     * Both listeners live in static fields that this class only stores and returns; setting one
     * replaces the previous listener for the whole process, and passing null clears it.
     */
    private static OnErrorListener sOnErrorListener;
    private static OnStateListener sOnStateListener;
    
    /**
     * Chosen by the caller of startRecord and passed through unchanged.
     */
    public enum OutputFormat {
        MUXER_OUTPUT_MPEG_4,
        MUXER_OUTPUT_FLV,
        MUXER_OUTPUT_GIF
    }

    public enum VideoType {
        // 长视频类型
        TYPE_LONG_VIDEO,

        // 短视频类型
        TYPE_SHORT_VIDEO,

        // GIF类型
        TYPE_GIF
    }

    /**
     * Each constant holds a display name that toString returns, a level and an alias. Enum
     * constants are singletons, so setLevel and setAlias change that constant for every caller in
     * the process. Constants created with level -1 keep -1 until setLevel is called; after that
     * the level always lies in 0..10.
     */
    public enum FilterType {
        NONE("原图", -1, "NONE"),
        BEAUTYG("美颜普通1", 6, "BEAUTYG"),
        BEAUTYG1("美颜普通2", 6, "BEAUTYG1"),
        BEAUTYB("美颜平滑", 6, "BEAUTYB"),
        SKINWHITEN("美白", 6, "SKINWHITEN"),
        BEAUTYWHITEN("磨皮美白", 6, "BEAUTYWHITEN"),
        CUSTOMIZE("自定义滤镜", -1, "CUSTOMIZE"),
        CUSTOMIZEGROUP("自定义滤镜组", -1, "CUSTOMIZEGROUP");

        FilterType(String name, int level, String alias) {
            this.name = name;
            this.level = level;
            this.alias = alias;
        }

        @Override
        public final String toString() {
            return name;
        }

        /**
         * 传入美颜效果级别: 等级，范围整型0~10
         */
        public final void setLevel(int level) {
            // Out-of-range values are clamped, not rejected: setLevel(15) stores 10 and
            // setLevel(-2) stores 0.
            if (level > 10 ) {
                level = 10;
            }

            if (level < 0) {
                level = 0;
            }

            this.level = level;
        }

        public final int getLevel() {
            return level;
        }

        /**
         * 设置滤镜别名
         */
        public final void setAlias(String alias) {
            this.alias = alias;
        }

        public final String getAlias() {
            return alias;
        }

        private String name;

        // 美颜的效果级别，0～10
        private int level = -1;

        // 滤镜别名
        private String alias;
    }

    /**
     * 支持的视频分辨率
     */
    public enum VideoResolution {
        /**
         * The constructor takes width first, so every constant starts with height -1. Bitrate
         * bounds are products with 1024; for 360P they are 409600 and 716800.
         */
        VIDEO_RESOLUTION_360P(360, -1, "360P", 400 * 1024, 700 * 1024),
        VIDEO_RESOLUTION_480P(480, -1, "480P", 500 * 1024, 800 * 1024),
        VIDEO_RESOLUTION_540P(540, -1, "540P", 600 * 1024, 1000 * 1024),
        VIDEO_RESOLUTION_720P(720, -1, "720P", 800 * 1024, 1500 * 1024),
        /**
         * The only constant whose width and height can be changed, and both start at -1 until
         * setWidth and setHeight are called.
         */
        VIDEO_RESOLUTION_CUSTOM(-1, -1, "custom", 400 * 1024, 1500 * 1024);

        private String name;
        private int width;
        private int height;
        private int defaultMinBitrate;
        private int defaultMaxBitrate;
        /**
         * These start equal to the defaults and setCustomBitrate may set them to anything; the
         * getters decide whether they apply.
         */
        private int customMinBitrate;
        private int customMaxBitrate;

        VideoResolution(int width, int height, String name, int defaultMinBitrate, int defaultMaxBitrate) {
            this.width = width;
            this.height = height;
            this.name = name;
            this.defaultMinBitrate = defaultMinBitrate;
            this.customMinBitrate  = defaultMinBitrate;
            this.defaultMaxBitrate  = defaultMaxBitrate;
            this.customMaxBitrate = defaultMaxBitrate;
        }

        @Override
        public final String toString() {
            return name;
        }

        public final int getWidth() {
            return width;
        }

        public final int getHeight() {
            return height;
        }

        /**
         * 指定视频的宽度
         * <p>
         * 只有在{@link #VIDEO_RESOLUTION_CUSTOM  }做为视频分辨率才有效
         *
         * @param width 要采集的视频宽度
         */
        public final void setWidth(int width) {
            // Identity comparison is enough for enum constants. Any preset throws, because
            // changing a shared preset would alter it for every user.
            if (this == VIDEO_RESOLUTION_CUSTOM) {
                this.width = width;
            } else {
                throw new UnsupportedOperationException("only VIDEO_RESOLUTION_CUSTOM can set width");
            }
        }

        /**
         * 指定视频的高度
         * <p>
         * 只有在{@link #VIDEO_RESOLUTION_CUSTOM  }做为视频分辨率才有效
         *
         * @param height 要采集的视频高度
         */
        public final void setHeight(int height) {
            if (this == VIDEO_RESOLUTION_CUSTOM) {
                this.height = height;
            } else {
                throw new UnsupportedOperationException("only VIDEO_RESOLUTION_CUSTOM can set height");
            }
        }
        
        /**
         * 获取视频码率下限
         */
        public final int getMinBitrate() {
            // A custom lower bound is used only if it lies within the default min..max range;
            // otherwise the default min is returned. For 360P after setCustomBitrate(300 * 1024,
            // 600 * 1024), 307200 is below 409600, so 409600 is returned.
            if (this.customMinBitrate < this.defaultMinBitrate ||
                    this.customMinBitrate > this.defaultMaxBitrate) {
                return this.defaultMinBitrate;
            } else {
                return this.customMinBitrate;
            }
        }
        
        /**
         * 获取视频码率上限
         */
        public final int getMaxBitrate() {
            // The upper bound gets the same range test. In the example above, 614400 lies within
            // 409600..716800 and is returned, while 800 * 1024 would fall back to 716800.
            if (this.customMaxBitrate < this.defaultMinBitrate ||
                    this.customMaxBitrate > this.defaultMaxBitrate) {
                return this.defaultMaxBitrate;
            } else {
                return this.customMaxBitrate;
            }
        }
        
        /**
         * 自定义视频码率上限和下限
         * <p>
         * 超出默认码率范围的值不生效
         * 
         * @param customMinBitrate 自定义视频码率下限,须小于等于customMaxBitrate
         * @param customMaxBitrate 自定义视频码率上限,须大于等于customMinBitrate
         */
        public final void setCustomBitrate(int customMinBitrate, int customMaxBitrate) {
            // Only the order of the two values is checked, and equal values pass. Range checks
            // happen later in the getters, so out-of-range values are stored but not used.
            if (customMinBitrate > customMaxBitrate) {
                throw new IllegalArgumentException("customMaxBitrate must "
                        + "greater than or equal to customMinBitrate");
            }
            
            this.customMinBitrate = customMinBitrate;
            this.customMaxBitrate = customMaxBitrate;
        }
        
        /**
         * 重置为默认的视频码率上限和下限
         */
        public final void resetCustomBitrate() {
            // After this, both getters return the default bounds regardless of what was set
            // before.
            this.customMinBitrate = this.defaultMinBitrate;
            this.customMaxBitrate = this.defaultMaxBitrate;
        }
    }

    /**
     * 视频画面宽高比
     * <p>
     * 16:9 or 4:3
     */
    public enum VideoRatio {
        RATIO_4_3,
        RATIO_16_9
    }

    /**
     * 音频采集模式
     * <p>
     * AudioRecord或OpenSL ES
     */
    public enum AudioSourceMode {
        AUDIORECORD_MODE,
        OPENSLES_MODE
    }

    /**
     * 推流状态
     */
    public static class PushState implements Cloneable {
        /**
         * These public fields are mutable. A clone gives a copy that later changes to this object
         * cannot affect.
         */
        public boolean isPushing;
        public boolean isMute;
        public boolean isFlashing;
        public boolean isSupportFlash;

        // 是否开启了音频Loop
        public boolean audioLoopActive = false;

        // 音频reverb等级
        public int audioReverbLevel = 0;

        // 正在使用的滤镜
        public FilterType filter = FilterType.NONE;

        // 视频是否能够采集
        public boolean hasVideo = true;

        // 音频是否能够采集
        public boolean hasAudio = true;

        // 编码分辨率宽度
        public int videoWidth = 0;

        // 编码分辨率高度
        public int videoHeight = 0;

        // 预览分辨率宽度
        public int previewWidth = 0;

        // 预览分辨率高度
        public int previewHeight = 0;

        /**
         * Restores the flags, filter and audio settings to their initial values. videoWidth,
         * videoHeight, previewWidth and previewHeight are left as they were.
         */
        public void reset() {
            isPushing = false;
            isMute = false;
            isFlashing = false;
            filter = FilterType.NONE;
            audioLoopActive = false;
            audioReverbLevel = 0;
            isSupportFlash = false;
            hasVideo = true;
            hasAudio = true;
        }

        @Override
        public PushState clone() throws CloneNotSupportedException {
            // Object.clone copies each field. All fields are primitives or an enum reference, so
            // the copy shares nothing mutable except the FilterType constant, which is shared
            // anyway.
            return (PushState) super.clone();
        }
    }

    public interface OnStateListener {
        void onState(int what, String msg);
    }

    /**
     * 预处理回调接口, 可在内部对视频每帧进行处理后返回
     */
    public interface PreProcessHandler {
        void handleYuvData(ByteBuffer yPlane, ByteBuffer uPlane, ByteBuffer vPlane, int width, int height, int yRowStride, int uvRowStride, int rotateDegree);
    }

    /**
     * 设置错误回调监听
     */
    public static void setOnErrorListener(OnErrorListener listener) {
        sOnErrorListener = listener;
    }

    /**
     * 获取错误回调监听
     */
    public static OnErrorListener getOnErrorListener() {
        return sOnErrorListener;
    }

    /**
     * 设置状态监听
     */
    public static void setOnStateListener(OnStateListener listener) {
        sOnStateListener = listener;
    }

    /**
     * 获取状态监听
     */
    public static OnStateListener getOnStateListener() {
        return sOnStateListener;
    }

    public static void setPreProcessHandler(PreProcessHandler handler) {
        sManager.setPreProcessHandler(handler);
    }

    /**
     * 初始化SDK环境，推流之前必须调用
     */
    public static void init(Context context, SPConfig config) {
        // Both arguments are checked before anything reaches the manager, so a null Context or
        // config throws IllegalArgumentException and leaves the manager untouched.
        if (context == null || config == null) {
            throw new IllegalArgumentException("Context and SPConfig must not null");
        }
        sManager.init(context, config);
    }

    /**
     * 释放环境
     */
    public static void release() {
        sManager.release();
    }

    /**
     * 开始推流
     */
    public static boolean startPushStream() {
        return sManager.startPush();
    }

    /**
     * 停止推流
     */
    public static boolean stopPushStream() {
        return sManager.stopPush();
    }

    /**
     * 传入自定义的YUV数据
     *
     * @param format    传入数据的格式，目前支持两种ImageFormat.NV21和ImageFormat.YUV_420_888
     * @param data      传入的byte数组
     * @param off       从传入的数组的哪个下标传入数据
     * @param len       传入的数组的长度
     * @param timestamp 时间戳
     * @return 是否传入成功
     */
    public static boolean pushYuvFrame(int format, byte[] data, int off, int len, long timestamp) {
        // Any format other than these two ImageFormat constants throws before the manager is
        // called. data, off and len are passed on without bounds checks here.
        if (format != ImageFormat.NV21 && format != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("only support format NV21 and YUV_420_888");
        }
        return sManager.pushVideoFrame(format, data, off, len, timestamp);
    }

    /**
     * 传入自定义处理好的H264码流
     *
     * @param data      传入的byte数组
     * @param off       从传入的数组的哪个下标传入数据
     * @param len       传入的数组的长度
     * @param timestamp 时间戳
     * @return 是否传入成功
     */
    public static boolean pushH264Frame(byte[] data, int off, int len, long timestamp) {
        // Unlike pushYuvFrame, no argument is checked here; the boolean comes straight from the
        // manager.
        return sManager.pushStreamData(data, off, len, timestamp);
    }

    /**
     * 传入自定义的音频数据
     *
     * @param data      传入的byte数组
     * @param off       从传入的数组的哪个下标传入数据
     * @param len       传入的数组的长度
     * @param timestamp 时间戳
     * @return 是否传入成功
     */
    public static boolean pushAudioFrame(byte[] data, int off, int len, long timestamp) {
        return sManager.pushCustomAudioData(data, off, len, timestamp);
    }

    /**
     * 开始录制视频
     *
     * @return 是否可以开启了录制流程
     */
    public static boolean startRecord(OutputFormat format) {
        return sManager.startRecord(format);
    }

    /**
     * 停止录制
     *
     * @return 是否可以停止录制流程
     */
    public static boolean stopRecord() {
        return sManager.stopRecord();
    }

    /**
     * 获取SDK配置项
     */
    public static SPConfig getConfig() {
        // A new SPConfig is created on every call and passed to the manager, and the manager's
        // return value is handed back.
        return sManager.getConfig(new SPConfig());
    }

    /**
     * 设置SDK配置项
     *
     * @return 设置生效返回true
     */
    public static boolean setConfig(final SPConfig config) {
        return sManager.setConfig(config);
    }

    /**
     * 切换后置和前置摄像头
     * <p>
     * 摄像头切换成功返回true，失败false
     */
    public static boolean switchCamera() {
        return sManager.switchCamera();
    }

    /**
     * 前置和后置摄像头的闪光灯
     *
     * @param flashMode 闪光灯开关
     */
    public static boolean flashCamera(int flashMode) {
        return sManager.setFlashMode(flashMode);
    }

    /**
     * 关闭或开启麦克风
     *
     * @param muteMic 麦克风静音开关
     */
    public static boolean muteMic(int muteMic) {
        return sManager.muteMic(muteMic);
    }

    /**
     * 翻转相机
     */
    public static boolean flipCamera() {
        return sManager.flipCamera();
    }

    /**
     * 切换滤镜
     * <p>
     * 可选滤镜见此类的FILTER_TYPE_ALL
     *
     * @param filterType 查看{@link FilterType}类型
     */
    public static boolean switchFilter(FilterType filterType) {
        // Selects one of the FilterType constants. The two setFilter overloads instead pass
        // SPVideoFilter objects to different manager methods.
        return sManager.setFilter(filterType);
    }

    /**
     * 指定摄像头聚焦模式
     *
     * @param focusMode 聚焦模式
     * @return 是否支持这种模式聚焦
     */
    public static boolean cameraManualFocusMode(int focusMode) {
        return sManager.setCameraFocusMode(focusMode);
    }

    /**
     * 推流，采集，回放的一些状态数据
     */
    public static PushState getPushState() {
        return sManager.getPushState();
    }

    /**
     * 生命周期方法，在Activity.onResume()中调用
     */
    public static boolean onResume() {
        return sManager.onResume();
    }

    /**
     * 生命周期方法，在Activity.onPause()中调用
     */
    public static boolean onPause() {
        return sManager.onPause();
    }

    /**
     * 打开或关闭音频回环
     *
     * @param audioLoop 0关闭，1打开
     */
    public static boolean switchAudioLoop(int audioLoop) {
        // The documented values 0 and 1 match SWITCH_OFF and SWITCH_ON, but the value is passed on
        // without checking.
        return sManager.switchAudioLoop(audioLoop);
    }

    /**
     * 设置音频混响效果
     *
     * @param level 混响等级
     */
    public static boolean setAudioReverbLevel(int level) {
        return sManager.switchAudioReverb(level);
    }

    /**
     * 在录制画面上显示当前时间
     *
     * @param x          时间框左上角的x坐标百分比
     * @param y          时间框左上角的y坐标百分比
     * @param textSize   时间的文字大小
     * @param textColor  时间的文字颜色
     * @param background 时间的背景
     */
    public static boolean showWaterMarkTime(float x, float y, float textSize, int textColor, float background) {
        return sManager.showWaterMarkTime(x, y, textSize, textColor, background);
    }

    /**
     * 关闭当前时间的显示
     */
    public static boolean hideWaterMarkTime() {
        return sManager.hideWaterMarkTime();
    }

    /**
     * 显示一张水印图片
     * <p>
     * 此水印图片一直存在画面中，直到调用{@link #hideWaterMarkLogo  }移除为止 <br/>
     *
     * @param path    水印图片路径
     * @param x       水印代表的框的x坐标百分比
     * @param y       水印代表的框的y坐标百分比
     * @param scaleW  水印代表框宽度百分比
     * @param scaleH  水印框的高度百分比
     * @param bgAlpha 水印框透明度设置
     */
    public static boolean showWaterMarkLogo(String path, float x, float y, float scaleW, float scaleH, float bgAlpha) {
        return sManager.showWaterMarkLogo(path, x, y, scaleW, scaleH, bgAlpha);
    }

    /**
     * 关闭水印图片
     */
    public static boolean hideWaterMarkLogo() {
        return sManager.hideWaterMarkLogo();
    }

    /**
     * 播放背景音乐
     *
     * @param bgmPath 播放背景的绝对路径
     */
    public static boolean startBgm(String bgmPath) {
        // The path goes to the manager's audio mix setter. stopBgm and setBgmVolume use the
        // matching mix methods.
        return sManager.setAudioMixPath(bgmPath);
    }

    /**
     * 停止播放背景音乐
     */
    public static boolean stopBgm() {
        return sManager.stopAudioMix();
    }

    /**
     * 设置背景音乐音量
     *
     * @param volume 背景音乐音量
     */
    public static boolean setBgmVolume(float volume) {
        return sManager.setAudioMixVolume(volume);
    }

    /**
     * 设置麦克风的大小
     *
     * @param volume 设置麦克风的音量
     */
    public static boolean setMicVolume(float volume) {
        return sManager.setMicVolume(volume);
    }

    /**
     * 设置视频滤镜
     */
    public static boolean setFilter(SPVideoFilter videoFilter) {
        return sManager.setVideoFilter(videoFilter);
    }

    /**
     * 设置视频滤镜列表
     */
    public static boolean setFilter(List videoFilterList) {
        // The parameter is a raw List, so the compiler does not check its element type.
        return sManager.setVideoFilters(videoFilterList);
    }

    /**
     * 设置风格模板滤镜
     *
     * @param filePath 风格模板滤镜的文件路径
     *
     * @param level    风格模板滤镜的强度 范围 0～10
     */
    public static boolean setStyleFilterModel(String filePath, int level) {
        // Clamped to 0..10 like FilterType.setLevel: a level of 12 becomes 10 and -1 becomes 0.
        // The file path is passed on unchecked.
        if (level > 10) {
            level = 10;
        }
        if (level < 0) {
            level = 0;
        }
        return sManager.setStyleFilterModel(filePath, level);
    }

    /**
     * 对当前视频设置镜像
     *
     * @param horizontal 水平镜像
     * @param vertical   垂直镜像
     */
    public static boolean setMirror(boolean horizontal, boolean vertical) {
        return sManager.setMirror(horizontal, vertical);
    }

}
