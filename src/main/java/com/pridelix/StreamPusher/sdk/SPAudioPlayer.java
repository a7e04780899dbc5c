package com.pridelix.StreamPusher.sdk;

/**
 * 音频播放器
 *
 */
public interface SPAudioPlayer {
    /** 解析错误 */
    int ERROR_PARSE_FILE = 3375;

    /** 音频播放器回调监听 */
    interface SPAudioPlayerListener {
        /**
         * 播放器Prepared完成时的回调
         */
        void onPrepared(SPAudioPlayer player);

        /**
         * 音频播放完成
         */
        void onCompletion(SPAudioPlayer player);

        /**
         * 音频播放进度更新
         *
         * @param currentTime 当前播放时间
         */
        void onProgressChanged(SPAudioPlayer player, long currentTime);

        /**
         * 音频播放和解析时的错误事件
         *
         * @param errorCode 错误码
         * @param errorMsg 错误描述
         */
        void onError(SPAudioPlayer player, int errorCode, String errorMsg);
    }

    /** 获取音频文件地址 */
    String getFilePath();

    /**
     * 获取文件总时长
     */
    long getDuration();

    /** 获取当前播放的时间 */
    long getCurrentPosition();

    /**
     * 跳转至指定进度
     *
     * @param milliSeconds 毫秒
     */
    void seekTo(long milliSeconds);

    /**
     * 设置循环播放
     *
     * @param looping true 打开循环
     */
    void setLooping(boolean looping);

    /**
     * 设置音频播放监听器
     */
    void setPlayerListener(SPAudioPlayerListener l);

    /**
     * 开始播放
     */
    void start();

    /**
     * 暂停播放, 可通过 调用{@link #start()} 继续播放
     */
    void pause();

    /**
     * 停止播放
     */
    void stop();

    /**
     * 释放播放器资源
     */
    void release();
}
