/*
 * Encodes PCM through native methods that act on an encoder handle returned by initAudio.
 * openEncoder creates the handle and sizes the input and tail buffers to the block size the native
 * side reports. onAudioData cuts PCM into blocks of that size and carries any remainder to the
 * next call. encodeFrame turns each block into a pooled frame passed to the record listener and
 * then the stream listener. encoderLock guards the handle, so closeEncoder cannot free it during
 * an encode.
 */
package com.pridelix.StreamPusher.audio;

import com.pridelix.StreamPusher.Encoder;
import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.pool.PooledFrame;
import com.pridelix.StreamPusher.audio.filter.AudioFilterManager;
import com.pridelix.StreamPusher.utils.ALog;

public class AudioSwEncoder extends Encoder implements AudioFilterManager.AudioDataListener {
    private AudioConfig config;
    private byte[] inputBuffer;
    private int inputSize;
    private byte[] leftover;
    private int leftoverSize;
    private final Object encoderLock;
    private long mHandle;

    public AudioSwEncoder(AudioConfig config) {
        this.config = null;
        this.inputSize = 0;
        // inputSize is still 0 here, so this array stays empty until openEncoder.
        this.leftover = new byte[this.inputSize];
        this.leftoverSize = 0;
        this.mHandle = 0L;
        this.inputBuffer = null;
        this.encoderLock = new Object();
        this.threadName = "AudioSwEncoder";
        this.config = config;
    }

    public native long initAudio(int sampleRate, int channelCount, int bitrate);

    public native int getInputSize(long handle);

    public native int encodeAudio(long handle, byte[] input, int inputSize, byte[] output);

    public native void uninitAudio(long handle);

    @Override
    public final boolean isReady() {

        // Returns true whenever opening and closing do not throw; the handle value is not checked.
        try {
            openEncoder();
            closeEncoder();
            return true;
        } catch (Exception e) {
            ALog.e("AudioSwEncoder", "Exception ", e);
        }
        return false;
    }

    @Override
    public final void start() {
        ALog.i("AudioSwEncoder", "start ...");
        openEncoder();
    }

    @Override
    public final void stop() {
        closeEncoder();
    }

    @Override
    protected final void encodeFrame() {
        // Output capacity is inputSize rounded up past the next 1024 boundary, e.g. 2048 gives
        // 3072.
        Frame encoded = PooledFrame.obtainPooled(this.inputSize);
        int encodedSize = 0;
        synchronized (encoderLock) {
            // A zero handle from a closed encoder leaves encodedSize at 0, so the frame is dropped
            // below.
            if (this.mHandle != 0L) {
                encodedSize = encodeAudio(this.mHandle, this.inputBuffer, this.inputSize, encoded.getData());
            }
        }
        encoded.setLimit(encodedSize);
        if (encodedSize == 0) {
            ALog.e("AudioSwEncoder", "drop frame");
            return;
        }
        encoded.kind = 10;
        encoded.timestamp = elapsedMillis();
        if (this.recordListener != null) {
            this.recordListener.onFrame(encoded);
        }
        if (this.listener != null) {
            this.listener.onFrame(encoded);
        }
    }

    private void openEncoder() {
        synchronized (this.encoderLock) {
            this.mHandle = initAudio(this.config.sampleRate, this.config.channelCount, this.config.bitrate);
            // The native side decides the block size; both buffers are reallocated and any carried
            // tail is dropped.
            int size = getInputSize(this.mHandle);
            ALog.i("AudioSwEncoder", "mHandle:" + this.mHandle + ", inputSize:" + size + ", sample:" + this.config.sampleRate + ", channel:" + this.config.channelCount);
            this.inputSize = size;
            this.inputBuffer = new byte[this.inputSize];
            this.leftover = new byte[this.inputSize];
            this.leftoverSize = 0;
        }
    }

    private void closeEncoder() {
        synchronized (this.encoderLock) {
            if (this.mHandle != 0L) {
                uninitAudio(this.mHandle);
                this.mHandle = 0L;
            }
        }
    }

    @Override
    public final void onAudioData(Frame frame) {
        // Needs openEncoder to have set inputSize; the copies here run outside encoderLock. With a
        // 2048 block, 500 bytes carried and 3000 remaining, 500 + 1548 are encoded and 1452 become
        // the new tail.
        while (frame.remaining() + this.leftoverSize >= this.inputSize) {
            if (this.leftoverSize > 0) {
                System.arraycopy(this.leftover, 0, this.inputBuffer, 0, this.leftoverSize);
            }
            System.arraycopy(frame.getData(), frame.getPosition(), this.inputBuffer, this.leftoverSize, this.inputSize - this.leftoverSize);
            frame.setPosition(frame.getPosition() + this.inputSize - this.leftoverSize);
            this.leftoverSize = 0;
            encodeFrame();
        }
        if (frame.remaining() > 0) {
            System.arraycopy(frame.getData(), frame.getPosition(), this.leftover, this.leftoverSize, frame.remaining());
            this.leftoverSize += frame.remaining();
        }
    }
}
