package com.pridelix.StreamPusher.audio;

import android.media.MediaCodec;

import com.pridelix.StreamPusher.Decoder;
import com.pridelix.StreamPusher.utils.ALog;

public final class AudioHwDecoder extends Decoder {
    private MediaCodec codec;
    private final Object lock3 = new Object();

    public AudioHwDecoder(AudioConfig paramAudioConfig) {
        this.codec = null;
        new MediaCodec.BufferInfo();
    }

    /**
     * Stops the base decoder, then waits until any holder of lock3 has left its block before
     * returning.
     */
    @Override
    public final synchronized void stop() {
        ALog.d("AudioHwDecoder", "stop ...");
        super.stop();
        synchronized (lock3) {
        }
    }
}
