package com.pridelix.StreamPusher.pool;

import java.nio.ByteBuffer;

/**
 * Byte array with a read position and a write limit; the bytes between them are unread. Instances
 * come from obtain and go back through recycle.
 */
public class DataBuffer {
    private static PoolArena pool;
    private int capacity;
    private byte[] data;
    private int limit;
    private int position;

    static {
        // At most 60 idle buffers are kept per rounded capacity; further released buffers are
        // dropped.
        pool = new PoolArena(60);
    }

    protected DataBuffer(int paramInt) {
        this.limit = 0;
        this.position = 0;
        this.capacity = paramInt;
        this.data = new byte[paramInt];
    }

    public static DataBuffer obtain(int paramInt) {
        PoolArena localPoolArena = pool;
        // Sizes are rounded to a 1024-byte step so that requests of nearby sizes share one bucket.
        paramInt = PoolArena.roundCapacity(paramInt);
        Object localObject2 = pool.acquire(paramInt);
        Object localObject1 = localObject2;
        if (localObject2 == null)
            localObject1 = new DataBuffer(paramInt);
        return (DataBuffer) localObject1;
    }

    /**
     * Only position and limit are cleared; old bytes stay in data. The caller must not keep using
     * this instance after recycle.
     */
    public void recycle() {
        reset();
        pool.release(this.capacity, this);
    }

    public final DataBuffer reset() {
        this.limit = 0;
        this.position = 0;
        return this;
    }

    public final DataBuffer setPosition(int paramInt) {
        this.position = paramInt;
        return this;
    }

    public final int getCapacity() {
        return this.capacity;
    }

    public final int getPosition() {
        return this.position;
    }

    public final int getOffset() {
        return this.position;
    }

    public final int getLength() {
        return remaining();
    }

    public final int remaining() {
        return this.limit - this.position;
    }

    public final DataBuffer setLimit(int newSize) {
        this.limit = newSize;
        return this;
    }

    public final byte[] getData() {
        return this.data;
    }

    /**
     * Reads four bytes big-endian from position and advances it by 4, with no check against limit.
     * E.g. 00 00 01 02 gives 258.
     */
    public final int readInt() {
        int i = this.data[this.position];
        int j = this.data[(this.position + 1)];
        int k = this.data[(this.position + 2)];
        int m = this.data[(this.position + 3)];
        this.position += 4;
        return m & 0xFF | (0xFF & i) << 24 | (0xFF & j) << 16 | (0xFF & k) << 8;
    }

    public final DataBuffer write(byte[] paramArrayOfByte) {
        // Appends at limit; the copy throws if data has no room left.
        System.arraycopy(paramArrayOfByte, 0, this.data, this.limit, paramArrayOfByte.length);
        this.limit += paramArrayOfByte.length;
        return this;
    }

    public final DataBuffer write(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
        if (paramArrayOfByte.length - paramInt1 >= paramInt2) {
            System.arraycopy(paramArrayOfByte, paramInt1, this.data, this.limit, paramInt2);
            this.limit += paramInt2;
            return this;
        }
        throw new IllegalArgumentException("byte array length must greater than copy length");
    }

    public final DataBuffer write(ByteBuffer paramByteBuffer) {
        int n = paramByteBuffer.remaining();
        paramByteBuffer.get(this.data, this.limit, n);
        this.limit += n;
        return this;
    }

    public final DataBuffer putZero(int offset) {
        byte[] arrayOfByte = this.data;
        int i = this.limit;
        this.limit = (i + 1);
        arrayOfByte[i] = 0;
        return this;
    }
}
