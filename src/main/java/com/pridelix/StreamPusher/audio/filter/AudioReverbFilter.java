/*
 * Applies the static AudioReverb effect to microphone frames. setReverbLevel turns the effect on
 * with a level clamped to at most 5, or off, and posts an event with the resulting level.
 * processFormat re-initializes the effect for a new format when the push state asks for reverb.
 * While the effect is off or no format is known, frames pass through unchanged; otherwise the
 * processed bytes replace the input in a new pooled frame.
 */
package com.pridelix.StreamPusher.audio.filter;

import com.pridelix.StreamPusher.event.ErrorEvent;
import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.pool.PooledFrame;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.utils.ALog;

/**
 * 混响效果滤镜实现类
 * 
 * @see (AudioFilter,FilterListener,FilterChain)
 */
public final class AudioReverbFilter extends AudioFilter {

    private AudioFormat inFormat = null;

    private byte[] outBuffer = null;

    public final synchronized void setReverbLevel(int level) {

        // Example: 8 enables the effect and is clamped to 5, while 0 or -3 disables it and is
        // reported as 0.
        if (level > 0) {
            // 启用混响
            enableReverb();

            if(level > 5)
            {
                level = 5;
            }
            
            // Before any format is known enableReverb does nothing, but the level is still passed
            // to AudioReverb.
            AudioReverb.setLevel(level);
        } else {
            // 禁用混响
            disableReverb();
            level = 0;
        }
        
        Event event = ErrorEvent.create(5006);
        event.payload = level;
        event.post();
    }

    @Override
    protected final AudioFormat processFormat(AudioFormat format) {
        if (format != null && !format.isSameFormat(this.inFormat)) {

            inFormat = format;

            if (SPManager.getPushState().audioReverbLevel > 0) {

                // Disabling first lets enableReverb, which acts only while the effect is off,
                // rebuild outBuffer and re-init for the new format.
                if (AudioReverb.isEnabled()) {
                    // 先禁用混响
                    disableReverb();
                }

                // 启用混响
                enableReverb();
            }
        }
        return format;
    }

    @Override
    protected final Frame processData(Frame frame) {
        if (!AudioReverb.isEnabled()) {
            return frame;
        }
        if (this.inFormat == null) {
            ALog.e(AudioReverbFilter.class.getSimpleName(), "error , mFormat is null");
            return frame;
        }
        // Example: 4096 bytes of 16-bit stereo give 4096 / 2 / 2 = 1024 samples per channel.
        int samplesPerChannel = frame.remaining() / this.inFormat.byteWidth / this.inFormat.channelNum; // pcm
                                                                                            // 大小除以字节宽度和通道数，得出每声道采样数
        int outSize = AudioReverb.process(frame.getData(), frame.getPosition(), samplesPerChannel, outBuffer);
        // A non-positive result keeps the original frame; on success the input is recycled and a
        // copy of outBuffer is returned.
        if (outSize > 0) {
            Frame rset = PooledFrame.obtainPooled(outSize);
            rset.write(outBuffer, 0, outSize);
            frame.recycle();
            return rset;
        }

        return frame;

    }

    @Override
    protected final void release() {
        disableReverb();
    }

    private void enableReverb() {
        if (this.inFormat != null) {
            if (!AudioReverb.isEnabled()) {
                // Multiplication binds before the shift, so this is (1024 * channelNum *
                // byteWidth) << 1, and 16-bit stereo gives 8192 bytes.
                outBuffer = new byte[1024 * inFormat.channelNum
                        * inFormat.byteWidth << 1];
                // 启用混响,首先要对格式初始化
                AudioReverb.init(inFormat);
            }
        }
    }

    /**
     * Uses only static AudioReverb calls and reads no instance fields.
     */
    private static void disableReverb() {
        if (AudioReverb.isEnabled()) {
            AudioReverb.release();
        }
    }
}
