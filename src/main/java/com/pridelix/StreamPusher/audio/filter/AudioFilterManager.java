/*
 * Builds and owns the audio filter graph. Microphone frames enter through feedAudio into the
 * reverb filter, whose output feeds the pipeline's microphone sink, while decoded background music
 * goes through the resampler into the background sink. The pipeline's mixed output reaches
 * OutputListener, which optionally zeroes it and hands it to the AudioDataListener. The pipeline's
 * playback output feeds the ear-monitor filter. initFilter wires the graph and pushes the input
 * format down from the reverb filter; releaseFilter stops any file, ends the chain with release
 * set and clears the init flag.
 */
package com.pridelix.StreamPusher.audio.filter;

import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.utils.ALog;

/**
 * 音频的滤镜、分衍射管理类<br/>
 * 通过该类可将麦克风音频进行混响处理，也可混入背景音频
 * 
 * @see AudioFilter,FilterListener,FilterChain
 */
public final class AudioFilterManager
{
    private AudioFormat inFormat = null;
    
    private int frameSize = 1024;
    
    private AudioFilter activeFilter;
    
    /**
     * 最终的运行管道，管理背景音频和麦克风的混合
     */
    private AudioPipeline pipeline;
    
    /**
     * 音频数据回调接口
     */
    private AudioDataListener dataListener = null;
    
    /**
     * 多通道分发器
     */
    private FilterListener outputListener;
    
    /**
     * 音频文件解析器
     */
    private AudioFileParser fileParser = null;
    
    /**
     * 混响滤镜
     */
    private AudioReverbFilter reverbFilter = null;

    /**
     * 重采样
     */
    private AudioResamplerFilter resamplerFilter = null;
    
    /**
     * 耳返滤镜
     */
    private AudioLoopFilter loopFilter = null;
    
    /**
     * 初始化标志
     */
    private boolean filterInited = false;
    
    /**
     * 是否将输出数据置为静音
     */
    private boolean mute = false;
    
    /**
     * 构造函数，初始化滤镜链
     */
    public AudioFilterManager(AudioFormat format)
    {
        // Microphone input format. initFilter requires it and also makes it the resampler's
        // target, so background music is converted to the microphone's format before mixing.
        this.inFormat = format;
        
        /**
         * 创建各个滤镜
         */
        this.fileParser = new AudioFileParser();
        this.reverbFilter = new AudioReverbFilter();
        
        this.resamplerFilter = new AudioResamplerFilter(null);
        // Both filters ignore the constructor argument. The loop filter learns its format from
        // configure calls, and the resampler gets its target in initFilter.
        this.loopFilter = new AudioLoopFilter(null);
        
        this.pipeline = new AudioPipeline();
        this.outputListener = new OutputListener();
        
        // Head of the microphone branch; feedAudio, initFilter and releaseFilter all go through
        // its callback.
        activeFilter = reverbFilter;
    }
    
    public final void setDataListener(AudioDataListener listener)
    {
    	dataListener = listener;
    }
    
    /**
     * 外部录制的麦克风数据源调用该接口
     * 
     * @param frame
     */
    public final void feedAudio(Frame frame)
    {

        if (frame == null)
        {
            return;
        }
        
        if (frame.remaining() > 0)
        {
            activeFilter.getCallback().onData(frame);
        }
    }

    /**
     * 播放背景音乐文件
     */
    public final void playFile(String path)
    {
        // A second playFile while a file is still parsing is ignored, so the path cannot change
        // mid-play.
        if(this.fileParser.isParsing())
        {
            return;
        }
        pipeline.start();
        AudioFileParser.setFilePath(path);
        fileParser.start();
    }
    
    /**
     * 停止背景音乐
     */
    public final void stopFile()
    {
        // The pipeline is stopped even when no file is parsing.
        pipeline.stop();
        
        if(!this.fileParser.isParsing())
        {
            return;
        }
        
        fileParser.stop();
    }
    
    /**
     * 设置背景音乐音量
     */
    public final void setBgmVolume(float v)
    {
        pipeline.setBgmVolume(v);
    }
    public final void setMicVolume(float v)
    {
        pipeline.setMicVolume(v);
    }

    
    /**
     * 耳返开关
     */
    public final void setLoopEnabled(boolean enabled)
    {
        loopFilter.setLoopEnabled(enabled);
    }
    
    /**
     * 混响开关 (level <= 0 : disable ; others : enbale)
     * 
     * @param level 混响等级
     */
    public final void setReverbLevel(int level)
    {
        reverbFilter.setReverbLevel(level);
    }

    
    /**
     * 开启后输出的音频数据全部置零（静音）
     * 
     * @param enabled true 则开启
     */
    public final void setMute(boolean enabled)
    {
        // Read by OutputListener on each frame, so the change takes effect from the next frame.
        this.mute = enabled;
    }

    /**
     * 初始化滤镜链路
     */
    public final void initFilter()
    {
        ALog.i(AudioFilterManager.class.getSimpleName(), "initFilter , mIsFilterInited : " + this.filterInited);
        
        // Repeated calls return at once, so the listeners below are added only once per init.
        if (this.filterInited)
        {
            return;
        }
        
        if (this.inFormat == null)
        {
            throw new IllegalArgumentException("mFormat must not be null");
        }

        this.resamplerFilter.setOutFormat(this.inFormat);
        
        // 建立滤镜链路
        //1：麦克风  -> 混响 -> 混音 -> 声道处理 -> 外部回调
        //2：背景音频解码 -> 重采样 -> 混音
        //3：混音  -> 耳返 -> 耳返播放器
        
        fileParser.setListener(this.loopFilter.getParserCallback());//背景音频解码 -> 耳返 加入到链路
        
        // The pipeline's playback chain is used as the DataTypeListener. The loop filter calls it
        // without a null check to switch the mix mode, so this link must exist before any
        // updateDataType call.
        this.loopFilter.setDataTypeListener((AudioLoopFilter.DataTypeListener) this.pipeline.getPlayback());
        this.reverbFilter.getOutputPipe().addListener(this.pipeline.getMicSink());//滤镜 -> 混音器
        
        //背景音频解码 -> 重采样 -> 混音器
        this.fileParser.getOutput().addListener(this.resamplerFilter.getCallback());
        this.resamplerFilter.getOutputPipe().addListener(this.pipeline.getBgmSink());

        //混音器 -> 声道处理 -> 外部回调
        this.pipeline.getOutput().addListener(this.outputListener);
        
        //混音器 -> 播放
        this.pipeline.getPlayback().addListener(this.loopFilter.getCallback());

        // Sends the format through the reverb filter's processFormat and on into its output pipe,
        // after all the links above exist.
        activeFilter.getCallback().onConfigure(inFormat);
        
        this.filterInited = true;
    }
    
    /**
     * 释放滤镜链路
     */
    public final void releaseFilter()
    {
        ALog.i(AudioFilterManager.class.getSimpleName(), "releaseFilter , mIsFilterInited : " + this.filterInited);
        
        if (!this.filterInited)
        {
            return;
        }
        
        // Background playback is stopped before the chain is ended.
        stopFile();
        
        // An end with release set makes the reverb filter release itself and finish its output
        // pipe.
        activeFilter.getCallback().onEnd(true);

        this.fileParser.setListener(null);
        this.filterInited = false;
    }
    
    final class OutputListener extends FilterListener {
        
        private AudioFilterManager filterManager = AudioFilterManager.this;
        
        @Override
        public final void onData(Object data)
        {
            Frame frame = (Frame) data;
            if (frame == null)
            {
                return;
            }
            
            //判断输入帧可用性
            if (frame.remaining() <= 0)
            {
                return;
            }
            
            // Read once into a local, so a single frame is handled by a single listener even if
            // setDataListener runs meanwhile.
            AudioDataListener dataListener = filterManager.dataListener;
            if (dataListener != null)
            {
                if (filterManager.mute)
                {
                    // len is taken before the limit is reset to pos, so the number of zero puts
                    // equals the frame's original readable length.
                    int i, pos = frame.getPosition(), len = frame.remaining();
                    frame.setLimit(pos);
                    for (i = 0; i < len; i++)
                    {
                        frame.putZero(0);
                    }
                }
                
                dataListener.onAudioData(frame);
                // The frame is recycled right after the callback returns, so the listener must
                // copy any data it needs to keep.
                frame.recycle();
            }
        }
        
        @Override
        public final void onEnd(boolean release)
        {
            return;
        }
        
        @Override
        public final void onConfigure(Object format)
        {
            return;
        }
    }
    
    /**
     * 音频数据回调接口
     */
    public interface AudioDataListener
    {
        public void onAudioData(Frame frame);
    }
}
