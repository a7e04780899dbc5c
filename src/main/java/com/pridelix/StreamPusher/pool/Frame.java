package com.pridelix.StreamPusher.pool;

/**
 * DataBuffer with a kind tag, a timestamp and a free extra slot. Its pool keeps at most 6 idle
 * frames per capacity.
 */
public class Frame extends DataBuffer {
    private static PoolArena pool2;
    public Object extra;
    public int kind;
    public long timestamp;

    static {
        pool2 = new PoolArena(6);
    }

    protected Frame(int paramInt) {
        super(paramInt);
    }

    public static Frame obtainFrame(int paramInt) {
        PoolArena localPoolArena = pool2;
        paramInt = PoolArena.roundCapacity(paramInt);
        Object localObject2 = pool2.acquire(paramInt);
        Object localObject1 = localObject2;
        if (localObject2 == null)
            localObject1 = new Frame(paramInt);
        return (Frame) localObject1;
    }

    /**
     * Drops idle frames only; frames in use still go back to the pool when recycled.
     */
    public static void clearPool() {
        pool2.clear();
    }

    @Override
    public void recycle() {
        reset();
        pool2.release(getCapacity(), this);
    }
}
