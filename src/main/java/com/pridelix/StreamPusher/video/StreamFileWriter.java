/*
 * Decoder subclass holding a file field that the constructor never sets; stop runs the base stop
 * and then clears that field.
 */
package com.pridelix.StreamPusher.video;

import com.pridelix.StreamPusher.Decoder;
import com.pridelix.StreamPusher.sdk.SPSurfaceView;

import java.io.RandomAccessFile;

public final class StreamFileWriter extends Decoder {

    private RandomAccessFile file = null;

    public StreamFileWriter(VideoEncodeConfig config, SPSurfaceView surfaceView) {
    }

    @Override
    public final synchronized void stop() {
        super.stop();
        try {
            file = null;
        } catch (Exception ex) {
        }
    }
}
