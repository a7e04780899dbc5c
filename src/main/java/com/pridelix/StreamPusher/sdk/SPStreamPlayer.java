/*
 * Wraps an RtmpPlayer that pulls and displays an RTMP stream, forwarding the URL, display view,
 * decoder options and start/stop to it. The constructor registers one decoder callback that turns
 * video and audio start events into calls on the caller's OnStreamStartListener, which can be set
 * or replaced at any time. start applies the last view given to setDisplayView again before
 * starting.
 */
package com.pridelix.StreamPusher.sdk;

import com.pridelix.StreamPusher.Decoder;
import com.pridelix.StreamPusher.rtmp.RtmpPlayer;

public class SPStreamPlayer {
    
    /**
     * RTMP连接成功
     */
    public static final int PLAY_CONNECT_SUCCESS = 7002;
    
    /**
     * RTMP连接失败
     */
    public static final int PLAY_CONNECT_FAILED = 7003;
    
    /**
     * Socket断开
     */
    public static final int PLAY_SOCKET_CLOSE = 7004;
    
    /**
     * 播放时的帧率
     */
    public static final int PLAY_FRAMERATE = 7005;
    
    /**
     * 视频流的码率
     */
    public static final int PLAY_BITRATE = 7006;
    
    /**
     * Created in the constructor and never replaced, so every method acts on the same player.
     */
    private RtmpPlayer mInternalPlayer = null;
    private OnStreamStartListener mOnStreamStartListener;
    private SPSurfaceView mSurfaceView = null;
    public interface OnStreamStartListener {
        void onVideoStreamStart(int width, int height);
        void onAudioStreamStart(int sampleRate, int channels);
    }
    
    public SPStreamPlayer() {
        mInternalPlayer = new RtmpPlayer();
        mInternalPlayer.setOnStartListener(new Decoder.Callback() {
            
            @Override
            public void onVideoStart(int width, int height) {
                // The field is read once into a local so the null check and the call use the same
                // listener even if it is replaced in between.
                OnStreamStartListener listener = mOnStreamStartListener;
                if (listener != null) {
                    listener.onVideoStreamStart(width, height);
                }
            }
            
            @Override
            public void onAudioStart(int sampleRate, int channels) {
                // Same single read as for video, so replacing or clearing the listener cannot
                // split the check from the call.
                OnStreamStartListener listener = mOnStreamStartListener;
                if (listener != null) {
                    listener.onAudioStreamStart(sampleRate, channels);
                }
            }
            
        });
    }
    
    /**
     * 设置rtmp播放地址
     * @param url 播放rtmp的地址
     */
    public void setDataSource(String url) {
        mInternalPlayer.setRtmpUrl(url);
    }
    
    public void setDisplayView(SPSurfaceView surfaceView) {
        mSurfaceView = surfaceView;
        mInternalPlayer.setDisplayView(surfaceView);
    }
    
    public SPSurfaceView getDisplayView() {
        // Returns the internal player's view, not the mSurfaceView field kept here.
        return mInternalPlayer.getDisplayView();
    }
    
    /**
     * 只使用软解码
     */
    public void enableSwDecoder() {
        mInternalPlayer.enableSwDecoder();
    }
    
    /**
     * 使用内部OpenSL ES播放声音
     */
    public void enableOpenSL() {
        mInternalPlayer.enableOpenSL();
    }
    
    /**
     * 开启rtmp的连接，准备拉流
     */
    public void start() {
        // The stored view is passed again so a view set before start, or after a stop, is in place
        // when the player starts.
        mInternalPlayer.setDisplayView(mSurfaceView);
        mInternalPlayer.start();
    }

    /**
     * 停止拉流
     */
    public void stop() {
        mInternalPlayer.stop();
    }

    /**
     * 流启动监听
     * @param listener 监听器
     */
    public void setOnStartListener(OnStreamStartListener listener) {
        mOnStreamStartListener = listener;
    }

}
