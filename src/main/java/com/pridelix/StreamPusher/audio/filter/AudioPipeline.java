/*
 * Mic frames drive the timing: music pushed into bgmSink waits in mixQueue until a mic frame pulls
 * an equal length of it. Each mixed or lone mic frame always reaches output, while playback gets
 * mic, music or the mix depending on mixMode. Volumes are clamped to the range 0 to 1, and start
 * and stop reset the queue.
 */
package com.pridelix.StreamPusher.audio.filter;

import com.pridelix.StreamPusher.audio.filter.AudioLoopFilter.DataTypeListener;
import com.pridelix.StreamPusher.audio.filter.AudioLoopFilter.DataTypeListener.DataType;
import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.pool.PooledFrame;
import com.pridelix.StreamPusher.report.StreamConfig;

/**
 * Mixes microphone frames (micSink) with background music queued through bgmSink. The mixed
 * stream goes to output; mixMode picks what goes to playback.
 */
public final class AudioPipeline {

    /**
     * Last format from the mic path. It is null until the first configure, and until then frames
     * pass straight to output unscaled.
     */
    private AudioFormat format;

    private AudioMixer mixer;

    private float bgmVolume = 0.8f;

    private float micVolume = 1;

    private boolean running = false;

    private FilterListener micSink = new MicSinkImpl();

    private FilterListener bgmSink = new BgmSinkImpl();

    private FilterChain output = new FilterChain();

    private DataTypeListener playback = new DataTypeListener(this);

    /**
     * Holds music frames between bgmSink and the mic path; cleared by start, by stop and by an
     * aborted music end.
     */
    private AudioBuffer mixQueue = null;

    public AudioPipeline() {
        mixer = AudioMixer.MixMode.COMPRESS.get();
        mixQueue = new AudioBuffer();
    }

    public final FilterListener getMicSink() {
        return micSink;
    }

    public final FilterListener getBgmSink() {
        return bgmSink;
    }

    public final FilterChain getOutput() {
        return output;
    }

    public final FilterChain getPlayback() {
        return playback;
    }

    /**
     * Defaults to NONE, in which only output gets data and playback gets none.
     */
    DataType mixMode = DataType.NONE;

    /**
     * Clamps to 0..1, so 1.5 becomes 1 and -0.2 becomes 0; a value of 0 makes the mic path drop
     * any pulled music.
     */
    public final void setBgmVolume(float volume) {
        if (volume < 0) {
            bgmVolume = 0;
        } else if (volume > 1) {
            bgmVolume = 1;
        } else {
            bgmVolume = volume;
        }
    }

    public final void setMicVolume(float volume) {
        if (volume < 0) {
            micVolume = 0;
        } else if (volume > 1) {
            micVolume = 1;
        } else {
            micVolume = volume;
        }
    }

    public final void start() {
        mixQueue.clear();
        running = true;
    }

    public final void stop() {
        running = false;
        mixQueue.clear();
    }

    final class MicSinkImpl extends FilterListener {

        private MicSinkImpl() {
        }

        @Override
        public final void onConfigure(Object object) {
            AudioFormat newFormat = (AudioFormat) object;
            // An equal format is ignored, so output and playback are configured only on a real
            // change.
            if (newFormat == null || newFormat.isSameFormat(format)) {
                return;
            }
            format = newFormat;
            output.configure(format);
            playback.configure(format);
        }

        @Override
        public final void onData(Object object) {
            // Trace for MIXED, mic volume 0.5, music volume 0.8: the mic frame and the pulled
            // music are mixed into a new pooled frame, which goes to playback and output, and both
            // inputs are recycled.
            Frame frame = (Frame) object;
            if (frame == null) {
                return;
            }

            if (frame.getLength() <= 0) {
                /**
                 * 0长度数据直接回收后退出
                 */
                frame.recycle();
                return;
            }

            if (format == null) {
                output.dispatchData(frame);
                return;
            }

            // In MIC_ONLY the mic is scaled here, so the branches below skip scaling it again.
            if (mixMode == DataType.MIC_ONLY) {
                //microphone pcm buffer 数据
                StreamConfig.scalePcmVolume(frame.getData(), frame.getOffset(), micVolume, frame.getLength());
                playback.dispatchData(frame);
            }

            //mix frame buffer 数据 background music pcm 数据
            final Frame mixFrame = mixQueue.pull(frame.getLength());
            // Without music or at zero music volume, the mic frame is sent on by itself and not
            // recycled here; pulled music is recycled unused.
            if (mixFrame == null || bgmVolume == 0) {
                if (mixMode != DataType.MIC_ONLY) {
                    StreamConfig.scalePcmVolume(frame.getData(), frame.getOffset(), micVolume, frame.getLength());
                }
                if (mixFrame != null) {
                    mixFrame.recycle();
                }

                // Playback gets the lone mic frame only in MIXED. In BGM_ONLY there is no music to
                // play, and MIC_ONLY already sent the frame above.
                if (mixMode == DataType.MIXED) {
                    playback.dispatchData(frame);
                }
                output.dispatchData(frame);
                return;
            }

            // The mic weight passed below is 1 in MIC_ONLY because the frame was already scaled in
            // place above.
            final boolean isBgmOnly = mixMode == DataType.BGM_ONLY;
            final Frame audioFrame = PooledFrame.obtainPooled(frame.getLength());
            mixer.mixBuffers(frame.getData(), frame.getOffset(), mixMode == DataType.MIC_ONLY ? 1 : micVolume, mixFrame.getData(), mixFrame.getOffset(), bgmVolume, audioFrame.getData(), audioFrame.getOffset(), frame.getLength());
            audioFrame.setLimit(frame.getLength());

            if (isBgmOnly) {
                //仅处理背景音乐数据
                final Frame bgmFrame = PooledFrame.obtainPooled(frame.getLength());
                // A second mix with mic weight 0 yields music alone for playback; it is recycled
                // right after dispatch.
                mixer.mixBuffers(frame.getData(), frame.getOffset(), 0, mixFrame.getData(), mixFrame.getOffset(), bgmVolume, bgmFrame.getData(), bgmFrame.getOffset(), frame.getLength());
                bgmFrame.setLimit(frame.getLength());
                playback.dispatchData(bgmFrame);
                bgmFrame.recycle();
            } else if (mixMode == DataType.MIXED) {
                playback.dispatchData(audioFrame);
            }

            // Both inputs are recycled once mixed; output then takes the mixed frame.
            frame.recycle();
            mixFrame.recycle();
            output.dispatchData(audioFrame);
        }

        @Override
        public final void onEnd(boolean abort) {
            // Only an abort is passed on; a normal mic end leaves output and playback open.
            if (abort) {
                output.finish(true);
                playback.finish(true);
            }
        }
    }

    final class BgmSinkImpl extends FilterListener {

        private BgmSinkImpl() {
        }

        @Override
        public final void onConfigure(Object object) {
        }

        @Override
        public final void onData(Object object) {
            Frame frame = (Frame) object;

            if (frame == null) {
                return;
            }

            // Music arriving while stopped is dropped and recycled. start and stop clear the queue,
            // so stale music is never mixed.
            if (!running) {
                frame.recycle();
                return;
            }

            // Empty music frames are recycled rather than queued.
            if (frame.getLength() > 0) {
                mixQueue.push(frame, false);
            } else {
                frame.recycle();
            }
        }

        @Override
        public final void onEnd(boolean abort) {
            // Queued music is dropped on abort; after a normal end it stays to be mixed.
            if (abort) {
                mixQueue.clear();
            }
        }
    }
}
