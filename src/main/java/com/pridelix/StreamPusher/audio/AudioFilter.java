package com.pridelix.StreamPusher.audio;

import com.pridelix.StreamPusher.VideoProcessor;
import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.pool.PooledFrame;

public final class AudioFilter extends VideoProcessor {
    private boolean active = false;

    @Override
    public final boolean shouldProcess(Frame paramFrame) {
        if (this.listener != null) {
            PooledFrame localPooledFrame = PooledFrame.obtainPooled(paramFrame.remaining());
            localPooledFrame.write(paramFrame.getData());
            localPooledFrame.setLimit(paramFrame.remaining());
            this.listener.onFrame(localPooledFrame);
        }
        return true;
    }
}
