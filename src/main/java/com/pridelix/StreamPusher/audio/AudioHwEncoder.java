/*
 * Encodes PCM into AAC-LC through an Android MediaCodec encoder for "audio/mp4a-latm". onAudioData
 * cuts incoming PCM into 2048-byte blocks, starting with the tail kept from the previous call, and
 * queues each block. It then drains every output buffer the codec returns into one pooled frame
 * and hands that frame to the record listener and the stream listener. openCodec, closeCodec and
 * the block loop all hold codecLock, so the codec is never created or released while a block is
 * being fed. start opens the codec and stop closes it; encodeFrame does nothing here.
 */
package com.pridelix.StreamPusher.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.pridelix.StreamPusher.Encoder;
import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.pool.PooledFrame;
import com.pridelix.StreamPusher.audio.filter.AudioFilterManager;
import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.event.ProgressEvent;
import com.pridelix.StreamPusher.utils.ALog;

import java.nio.ByteBuffer;

public final class AudioHwEncoder extends Encoder implements AudioFilterManager.AudioDataListener {
    private AudioConfig config = null;
    private MediaCodec codec = null;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private ByteBuffer[] inputBuffers = null;
    private ByteBuffer[] outputBuffers = null;
    private int inputBufferSize = 0;
    /**
     * Holds PCM bytes that did not fill a whole block; the first leftoverSize of them are valid,
     * and that count stays below inputBufferSize.
     */
    private byte[] leftover = null;
    private int leftoverSize = 0;
    private final Object codecLock = new Object();

    public AudioHwEncoder(AudioConfig config) {
        this.config = config;
        // inputBufferSize is still 0 here, so this array is empty until openCodec sizes it to
        // 2048.
        this.leftover = new byte[this.inputBufferSize];
    }

    /**
     * Probes by building and then closing a throwaway codec. Returns false when the MediaCodec
     * class is absent, when creation fails and leaves codec null, or when anything throws.
     */
    @Override
    public final boolean isReady() {
        ALog.d("AudioHwEncoder", "probe ...");
        try {
            Class.forName("android.media.MediaCodec");
        } catch (ClassNotFoundException e1) {
            ALog.i("AudioHwEncoder", "Phone does not support the MediaCodec API");
            return false;
        }
        try {
            openCodec();
            boolean ready = this.codec != null;
            closeCodec();
            return ready;
        } catch (Exception e) {
            ALog.e("AudioHwEncoder", "Exception ", e);
        }
        return false;
    }

    @Override
    public final void start() {
        ALog.d("AudioHwEncoder", "start ...");
        openCodec();
    }

    @Override
    public final void stop() {
        closeCodec();
    }

    @Override
    protected final void encodeFrame() {
    }

    private void openCodec() {
        // The block size is fixed at 2048 bytes, and the carried tail is discarded before the lock
        // is taken.
        this.inputBufferSize = 2048;
        this.leftover = new byte[this.inputBufferSize];
        this.leftoverSize = 0;
        synchronized (this.codecLock) {
            // A second open while a codec exists keeps the existing one.
            if (this.codec != null) {
                return;
            }
            MediaFormat format = new MediaFormat();
            format.setString("mime", "audio/mp4a-latm");
            format.setInteger("bitrate", this.config.bitrate);
            format.setInteger("channel-count", this.config.channelCount);
            format.setInteger("sample-rate", this.config.sampleRate);
            format.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            // Matches the 2048-byte blocks that onAudioData queues.
            format.setInteger("max-input-size", this.inputBufferSize);
            try {
                this.codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
                this.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                this.codec.start();
                this.inputBuffers = this.codec.getInputBuffers();
                this.outputBuffers = this.codec.getOutputBuffers();
            } catch (Exception ex) {
                ALog.e("AudioHwEncoder", "MediaCodec.createEncoderByType Exception ", ex);
                if (this.codec != null) {
                    this.codec.release(); // a later start builds a new codec
                    this.codec = null;
                }
                // With codec left null, onAudioData returns at once and drops its input; the
                // failure is reported as ProgressEvent 3343.
                ProgressEvent pe = ProgressEvent.create(3343);
                pe.description = "create audio encoder exception";
                pe.post();
            }
        }
    }

    private void closeCodec() {
        synchronized (this.codecLock) {
            if (this.codec != null) {
                // A failing stop or release is logged, and the codec is released and dropped anyway.
                try {
                    try {
                        this.codec.stop();
                    } finally {
                        this.codec.release();
                    }
                } catch (Exception e) {
                    ALog.e("AudioHwEncoder", "stop exception ", e);
                }
                // A null codec marks the encoder closed for onAudioData and lets the next
                // openCodec build a fresh one.
                this.codec = null;
            }
            return;
        }
    }

    // The timeout argument is ignored; the call always blocks until a buffer is free.
    private int dequeueInput(long timeout) {
        // An IllegalStateException leaves -1, which onAudioData treats as no free input buffer.
        int index = -1;
        try {
            index = this.codec.dequeueInputBuffer(-1L);
        } catch (IllegalStateException ex) {
            ALog.e("AudioHwEncoder", "dequeueInputBuffer Exception ", ex);
        }
        return index;
    }

    private int queueInput(int index, int offset, int size, long presentationTimeUs, int flags) {
        try {
            // The offset and flags arguments are not used: the block is always queued from offset
            // 0 with no flags. onAudioData does not read the 0 or -1 result.
            this.codec.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
        } catch (IllegalStateException ex) {
            ALog.e("AudioHwEncoder", "queueInputBuffer Exception ", ex);
            return -1;
        }
        return 0;
    }

    /**
     * A timeout of -1 waits without limit and 0 polls once. A negative result is a MediaCodec
     * status; after an IllegalStateException it is -1, the same value as INFO_TRY_AGAIN_LATER, so
     * the drain loop just ends.
     */
    private int dequeueOutput(long timeout) {
        int index = -1;
        try {
            index = this.codec.dequeueOutputBuffer(this.bufferInfo, timeout);
        } catch (IllegalStateException ex) {
            ALog.e("AudioHwEncoder", "dequeueOutputBuffer Exception ", ex);
        }
        return index;
    }

    @Override
    public final void onAudioData(Frame frame) {
        // All codec use runs under codecLock, so closeCodec cannot release the codec in the middle of
        // a block.
        synchronized (this.codecLock) {
            if (this.codec == null) {
                return;
            }
            // Runs once for each whole 2048-byte block available across the carried tail and this
            // frame. With 500 bytes carried and 3000 remaining, one block (500 + 1548) is fed and
            // 1452 bytes are left over.
            while (frame.remaining() + this.leftoverSize >= this.inputBufferSize) {
                int index = dequeueInput(-1L);
                // Without an input buffer nothing is consumed, but the output is still drained
                // below.
                if (index < 0) {
                } else {
                    this.inputBuffers[index].clear();
                    if (this.leftoverSize > 0) {
                        // Tops the carried tail up to a full block; the loop condition guarantees
                        // the frame still holds inputBufferSize - leftoverSize bytes.
                        System.arraycopy(frame.getData(), frame.getPosition(), this.leftover, this.leftoverSize, this.inputBufferSize - this.leftoverSize);
                        frame.setPosition(frame.getPosition() + this.inputBufferSize - this.leftoverSize);
                        this.inputBuffers[index].put(this.leftover, 0, this.inputBufferSize);
                        this.leftoverSize = 0;
                    } else {
                        this.inputBuffers[index].put(frame.getData(), frame.getPosition(), this.inputBufferSize);
                        frame.setPosition(frame.getPosition() + this.inputBufferSize);
                    }
                    // The presentation time is the monotonic clock in microseconds.
                    queueInput(index, 0, this.inputBufferSize, System.nanoTime() / 1000L, 0);
                }
                int count = 0;
                // Output for one block is gathered here, with a capacity of (2048 >>> 10) + 1 <<
                // 10 = 3072 bytes.
                Frame encoded = PooledFrame.obtainPooled(this.inputBufferSize);
                int i;
                // The first wait is unbounded, so each queued block waits until the codec yields
                // output or a status. Later polls use 0 and stop at the first negative index.
                for (i = dequeueOutput(-1L); i >= 0; i = dequeueOutput(0L)) {
                    ByteBuffer outputBuffer = this.outputBuffers[i];
                    // Each output buffer is copied in at offset count, so several outputs for one
                    // block are joined into one frame.
                    outputBuffer.position(this.bufferInfo.offset);
                    outputBuffer.get(encoded.getData(), count, this.bufferInfo.size);
                    count += this.bufferInfo.size;
                    try {
                        this.codec.releaseOutputBuffer(i, false);
                    } catch (IllegalStateException ex) {
                        ALog.e("AudioHwEncoder", "releaseOutputBuffer Exception ", ex);
                    }
                }
                // i is the negative status that ended the drain. A buffers-changed status reloads
                // the cached array that indices point into; a format change is only logged.
                if (i == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    this.outputBuffers = this.codec.getOutputBuffers();
                } else if (i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    ALog.e("AudioHwEncoder", this.codec.getOutputFormat().toString());
                }
                encoded.setLimit(count);
                // No output yet (e.g. a format change): the block is queued, so the rest of the PCM
                // is still fed and its tail kept. Only a failed input dequeue stops here.
                if (count == 0) {
                    ALog.e("AudioHwEncoder", "drop frame");
                    if (index < 0) {
                        return;
                    }
                    continue;
                }


                // Flag 2 is BUFFER_FLAG_CODEC_CONFIG: codec setup data, not forwarded as audio; the
                // rest of the PCM is still fed.
                if (this.bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    continue;
                }

                encoded.kind = 10;
                encoded.timestamp = elapsedMillis();
                // The same frame object goes first to the record listener, then to the stream
                // listener.
                if (this.recordListener != null) {
                    this.recordListener.onFrame(encoded);
                }
                if (this.listener != null) {
                    this.listener.onFrame(encoded);
                }
            }
        }
        // Bytes still short of a block are appended after the current tail, and the loop's exit
        // condition keeps the total below inputBufferSize. This runs outside codecLock and is
        // skipped by the early returns above.
        if (frame.remaining() > 0) {
            System.arraycopy(frame.getData(), frame.getPosition(), this.leftover, this.leftoverSize, frame.remaining());
            this.leftoverSize += frame.remaining();
        }
    }
}
