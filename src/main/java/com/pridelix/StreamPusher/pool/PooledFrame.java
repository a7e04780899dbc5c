package com.pridelix.StreamPusher.pool;

/**
 * Frame subclass with its own pool. At most 20 idle instances are kept per rounded capacity, apart
 * from the Frame and DataBuffer pools.
 */
public final class PooledFrame extends Frame {
    private static PoolArena framePool;

    static {
        framePool = new PoolArena(20);
    }

    private PooledFrame(int paramInt) {
        super(paramInt);
    }

    public static PooledFrame obtainPooled(int paramInt) {
        PoolArena localPoolArena = framePool;
        paramInt = PoolArena.roundCapacity(paramInt);
        Object localObject2 = framePool.acquire(paramInt);
        Object localObject1 = localObject2;
        if (localObject2 == null)
            localObject1 = new PooledFrame(paramInt);
        return (PooledFrame) localObject1;
    }

    @Override
    public final void recycle() {
        reset();
        // Returned under its own capacity, which is already rounded, so any later request in that
        // size step can reuse it.
        framePool.release(getCapacity(), this);
    }
}
