/*
 * A Frame kept in its own pool of up to 20 per rounded size. The private constructor makes
 * obtainPooled, which reuses or allocates, the only way to get one.
 */
package com.pridelix.StreamPusher.pool;

public final class PooledFrame extends Frame {
    private static PoolArena framePool;

    static {
        framePool = new PoolArena(20);
    }

    private PooledFrame(int capacity) {
        super(capacity);
    }

    public static PooledFrame obtainPooled(int size) {
        size = PoolArena.roundCapacity(size);
        PooledFrame frame = (PooledFrame) framePool.acquire(size);
        if (frame == null)
            frame = new PooledFrame(size);
        return frame;
    }

    @Override
    public final void recycle() {
        reset();
        framePool.release(getCapacity(), this);
    }
}
