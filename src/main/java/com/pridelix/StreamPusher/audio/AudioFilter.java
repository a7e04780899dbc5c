/*
 * Returns true for every frame. When a listener is set, it also gets a new pooled frame holding a
 * copy of the source's data array, limited to the source's remaining byte count.
 */
package com.pridelix.StreamPusher.audio;

import com.pridelix.StreamPusher.VideoProcessor;
import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.pool.PooledFrame;

public final class AudioFilter extends VideoProcessor {
    private boolean active = false;

    @Override
    public final boolean shouldProcess(Frame frame) {
        if (this.listener != null) {
            PooledFrame copy = PooledFrame.obtainPooled(frame.remaining());
            copy.write(frame.getData());
            copy.setLimit(frame.remaining());
            this.listener.onFrame(copy);
        }
        return true;
    }
}
