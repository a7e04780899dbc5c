/*
 * Adds extra, kind and timestamp fields to DataBuffer and keeps frames in their own pool, up to 6
 * per size. recycle sends a frame back there instead of to DataBuffer's pool, and reset leaves the
 * three fields unchanged.
 */
package com.pridelix.StreamPusher.pool;

public class Frame extends DataBuffer {
    private static PoolArena framePool;
    public Object extra;
    public int kind;
    public long timestamp;

    static {
        framePool = new PoolArena(6);
    }

    protected Frame(int capacity) {
        super(capacity);
    }

    public static Frame obtainFrame(int size) {
        size = PoolArena.roundCapacity(size);
        Frame frame = (Frame) framePool.acquire(size);
        if (frame == null)
            frame = new Frame(size);
        return frame;
    }

    public static void clearPool() {
        framePool.clear();
    }

    @Override
    public void recycle() {
        reset();
        framePool.release(getCapacity(), this);
    }
}
