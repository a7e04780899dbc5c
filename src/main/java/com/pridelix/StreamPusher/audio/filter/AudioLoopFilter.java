/*
 * Ear-monitor stage: frames from the pipeline's playback chain are written to an AudioTrack when
 * one exists and are always passed on unchanged. Three flags decide whether the track should
 * exist: loop monitoring enabled, a headset connected and background music playing.
 * HeadsetStateListener sets the headset flag, and createPcmPlayer and releasePcmPlayer re-check
 * all three under mTrackLock. updateDataType turns the same flags into a DataType for the
 * pipeline's mix mode. A format change replaces the device receiver and the track, and release
 * unregisters the receiver and force-releases the track.
 */
package com.pridelix.StreamPusher.audio.filter;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.pridelix.StreamPusher.PushManager;
import com.pridelix.StreamPusher.event.ErrorEvent;
import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.utils.ALog;

public final class AudioLoopFilter extends AudioFilter {

    private AudioTrack mAudioTrack = null;

    /**
     * Guards every read and change of mAudioTrack, so a write never runs on a track that is being
     * released.
     */
    private Object mTrackLock = new Object();

    private AudioFormat inFormat = null;

    private boolean loopActive = false;

    /**
     * Package-private so HeadsetStateListener can update it directly.
     */
    boolean headsetConnected = false;

    boolean bgmPlaying = false;

    private int audioEncoding = android.media.AudioFormat.ENCODING_PCM_16BIT;

    private AudioFileParser.ParseListener parserCallback = null;

    private DataTypeListener dataTypeListener = null;
    
    private AudioDevicesStateReceiver headsetReceiver = null;

    public AudioLoopFilter(AudioFormat format) {
        // The format argument is not used; inFormat stays null until processFormat sees a format.
        this.inFormat = null;
        this.parserCallback = new AudioFileParser.ParseListener(this);
    }
    
    public final AudioFileParser.ParseListener getParserCallback()
    {
        return this.parserCallback;
    }
    
    public final void setDataTypeListener(DataTypeListener listener)
    {
        this.dataTypeListener = listener;
    }

    @Override
    protected final AudioFormat processFormat(AudioFormat format) {
        if (format != null && !format.isSameFormat(this.inFormat)) {
            ALog.i(AudioLoopFilter.class.getSimpleName(),
                    "doFormatChanged sampleRate : " + format.sampleRate + ", channelNum : " + format.channelNum
                            + ", byteWidth: " + format.byteWidth);
            // Drops the old receiver and force-releases the track, since the track was built for
            // the old sample rate and channel count.
            releaseHeadsetReceiver();
            inFormat = format;
            // This gate reads the push state's loop flag, and createPcmPlayer then checks
            // loopActive, headsetConnected and bgmPlaying again itself.
            if (SPManager.getPushState().audioLoopActive && headsetConnected) {
                createPcmPlayer();
            }
            
            // The new receiver gets its listener before register, so register's initial Bluetooth
            // check reaches this filter at once.
            if (this.headsetReceiver == null)
            {
                this.headsetReceiver = new AudioDevicesStateReceiver();
                this.headsetReceiver.setListener(new AudioDevicesStateReceiver.HeadsetStateListener(this));
                this.headsetReceiver.register(PushManager.appContext);
            }
        }
        return format;
    }

    @Override
    protected final Frame processData(Frame frame) {
        if (frame == null || frame.remaining() <= 0) {
            return frame;
        }

        // Writing under the lock keeps the track from being released mid-write. In stream mode the
        // write can block until the track accepts the data, and the lock is held meanwhile.
        synchronized (mTrackLock) {
            if (mAudioTrack != null) {
                mAudioTrack.write(frame.getData(), frame.getPosition(), frame.remaining());
            }
        }

        // The frame is returned for dispatch in every case, so monitoring never consumes the data.
        return frame;
    }

    @Override
    protected final void release() {
        ALog.i(AudioLoopFilter.class.getSimpleName(), "Disconnect releaseFilter ... ");
        
        releaseHeadsetReceiver();
    }
    
    private void releaseHeadsetReceiver()
    {
        if (this.headsetReceiver != null)
        {
            this.headsetReceiver.unregister();
            this.headsetReceiver.setListener(null);
            this.headsetReceiver = null;
        }
        
        releasePcmPlayer(true);
    }

    public final synchronized void setLoopEnabled(boolean enabled) {

        // A repeated state is logged but still handled: the data type is recomputed, the player is
        // rechecked and the event is posted again.
        if (this.loopActive == enabled) {
            ALog.i(AudioLoopFilter.class.getSimpleName(), "the state same as previous state, ignore");
        }

        this.loopActive = enabled;
        updateDataType();

        if(enabled)
        {
            if(headsetConnected)
            {
                createPcmPlayer();
            }
        }
        else
        {
            releasePcmPlayer(false);
        }
        
        // The event payload carries the new loop state.
        Event event = ErrorEvent.create(5005);
        event.payload = enabled;
        event.post();
    }

    /**
     * Background playing with loop and headset gives MIXED, and background alone gives BGM_ONLY.
     * Loop and headset without background give MIC_ONLY, and anything else gives NONE.
     * dataTypeListener must be set first, since it is called without a null check.
     */
    final void updateDataType()
    {
        DataTypeListener.DataType dataType = DataTypeListener.DataType.NONE;
        if (bgmPlaying)
        {
            if(loopActive && headsetConnected)
            {
                //有背景音频，开耳返,仅有耳机连着时，才有麦克风声音
                dataType = DataTypeListener.DataType.MIXED;
            }
            else
            {
                //有背景音频,无耳返,仅有背景音频
                dataType = DataTypeListener.DataType.BGM_ONLY;
            }
        }
        else
        {
            if(loopActive && headsetConnected )
            {
                //无背景音频，开耳返,仅有耳机连着时，才有麦克风声音
                dataType = DataTypeListener.DataType.MIC_ONLY;
            }
        }

        this.dataTypeListener.changeDataType(dataType);
    }
    
    final void createPcmPlayer()
    {
        int bufferSize, channelConfig;
        synchronized (mTrackLock)
        {
            // An existing track is kept, so repeated calls never create a second one.
            if (mAudioTrack != null)
            {
                return;
            }
            
            // A track is made only when something will play and the format is known.
            if ((loopActive && headsetConnected) || bgmPlaying)
            {
                if (inFormat != null) {
                    // Any channel count other than 1 is played as stereo, and the encoding is
                    // always 16-bit PCM whatever byteWidth is.
                    channelConfig = (inFormat.channelNum == 1) ? android.media.AudioFormat.CHANNEL_OUT_MONO
                                                               : android.media.AudioFormat.CHANNEL_OUT_STEREO;
                    bufferSize = AudioTrack.getMinBufferSize(inFormat.sampleRate, channelConfig,
                                                                           audioEncoding);

                    ALog.i(AudioLoopFilter.class.getSimpleName(), "createPcmPlayer mAudioLoopActive : " + this.loopActive +
                                            ",mHeadsetConnected : " + this.headsetConnected + ", mBgmPlaying : " + this.bgmPlaying);
                    ALog.i(AudioLoopFilter.class.getSimpleName(),
                                        "bufferSize:" + bufferSize + ", mSampleRate:" + inFormat.sampleRate
                                                + ", channelConfig:" + channelConfig + ", mAudioFormat:"
                                                + audioEncoding);

                    mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, inFormat.sampleRate,
                                                          channelConfig, audioEncoding, bufferSize,
                                                          AudioTrack.MODE_STREAM);
                    mAudioTrack.play();
                }
            }
        }
        
        return;
    }
    
    final void releasePcmPlayer(boolean force)
    {
        synchronized (mTrackLock)
        {
            // A non-forced release keeps the track while monitoring with a headset or background
            // music still needs it. Forced release is used when the format or the receiver is torn
            // down.
            if(!force)
            {
                if ((loopActive && headsetConnected) || bgmPlaying)
                {
                    return;
                }
            }
            
            if (mAudioTrack != null)
            {
                // Flushing after pause drops the queued audio, so stop does not play it out.
                mAudioTrack.pause();
                mAudioTrack.flush();
                mAudioTrack.stop();
                mAudioTrack.release();
                mAudioTrack = null;
                
                ALog.i(AudioLoopFilter.class.getSimpleName(),
                        "releasePcmPlayer force : " + force + ", mAudioLoopActive : " + this.loopActive +
                        ",mHeadsetConnected : " + this.headsetConnected + ", mBgmPlaying : " + this.bgmPlaying);
            }
        }
    }
    
    /**
     * Base class of the pipeline's playback chain. changeDataType stores the mode in the
     * pipeline's mixMode, so pipeline must have been set through the package-private constructor.
     */
    public static class DataTypeListener extends FilterChain {
        
        AudioPipeline pipeline;
        
        public DataTypeListener()
        {
        }
        
        DataTypeListener(AudioPipeline pipeline)
        {
            this();
            this.pipeline = pipeline;
        }
        
        /**
         * 可发送的数据类型集合
         */
        public enum DataType
        {
            NONE, MIC_ONLY, BGM_ONLY, MIXED;
        }
        
        /**
         * 切换数据类型接口<br/>
         * 耳返滤镜切换数据类型时，通知混音器
         */
        void changeDataType(DataType dataType) {
            ALog.i("AudioBgmMixFilter", "requestChangeDataType dataType :" + dataType);
            pipeline.mixMode = dataType;
        }
        
    }
}
