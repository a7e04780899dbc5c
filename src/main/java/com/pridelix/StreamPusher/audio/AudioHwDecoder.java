package com.pridelix.StreamPusher.audio;

import android.media.MediaCodec;

import com.pridelix.StreamPusher.Decoder;
import com.pridelix.StreamPusher.utils.ALog;

public final class AudioHwDecoder extends Decoder {
    private MediaCodec codec;
    private final Object codecLock = new Object();

    public AudioHwDecoder(AudioConfig config) {
        this.codec = null;
    }

    /**
     * Stops the base decoder, then waits until any holder of codecLock has left its block before
     * returning.
     */
    @Override
    public final synchronized void stop() {
        ALog.d("AudioHwDecoder", "stop ...");
        super.stop();
        synchronized (codecLock) {
        }
    }
}
