/*
 * Wraps a fixed byte array with two cursors: writes append at limit, reads take from position, and
 * remaining is limit minus position. obtain hands out buffers from a static pool keyed by rounded
 * capacity, holding up to 60 per size. recycle resets both cursors and returns the buffer there.
 * Reused buffers keep their old bytes, so only the range from position to limit is meaningful.
 */
package com.pridelix.StreamPusher.pool;

import java.nio.ByteBuffer;

public class DataBuffer {
    private static PoolArena pool;
    private int capacity;
    private byte[] data;
    private int limit;
    private int position;

    static {
        pool = new PoolArena(60);
    }

    protected DataBuffer(int capacity) {
        this.limit = 0;
        this.position = 0;
        this.capacity = capacity;
        this.data = new byte[capacity];
    }

    public static DataBuffer obtain(int size) {
        // Sizes are rounded up so that requests share buckets: 100 asks for 1024, 1024 for 2048.
        size = PoolArena.roundCapacity(size);
        DataBuffer buffer = (DataBuffer) pool.acquire(size);
        if (buffer == null)
            buffer = new DataBuffer(size);
        return buffer;
    }

    public void recycle() {
        reset();
        pool.release(this.capacity, this);
    }

    public final DataBuffer reset() {
        this.limit = 0;
        this.position = 0;
        return this;
    }

    public final DataBuffer setPosition(int position) {
        this.position = position;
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
     * Reads four bytes big-endian and advances position by 4: 01 02 03 04 gives 0x01020304. The
     * masks stop negative bytes from sign-extending.
     */
    public final int readInt() {
        int b0 = this.data[this.position];
        int b1 = this.data[(this.position + 1)];
        int b2 = this.data[(this.position + 2)];
        int b3 = this.data[(this.position + 3)];
        this.position += 4;
        return b3 & 0xFF | (0xFF & b0) << 24 | (0xFF & b1) << 16 | (0xFF & b2) << 8;
    }

    public final DataBuffer write(byte[] bytes) {
        System.arraycopy(bytes, 0, this.data, this.limit, bytes.length);
        this.limit += bytes.length;
        return this;
    }

    public final DataBuffer write(byte[] bytes, int offset, int length) {
        // Only the source range is checked; a write past capacity throws from System.arraycopy.
        if (bytes.length - offset >= length) {
            System.arraycopy(bytes, offset, this.data, this.limit, length);
            this.limit += length;
            return this;
        }
        throw new IllegalArgumentException("byte array length must greater than copy length");
    }

    public final DataBuffer write(ByteBuffer buffer) {
        int n = buffer.remaining();
        // Drains all of the ByteBuffer's remaining bytes, advancing its position.
        buffer.get(this.data, this.limit, n);
        this.limit += n;
        return this;
    }

    /**
     * Appends a single zero byte at limit; the argument is not used.
     */
    public final DataBuffer putZero(int offset) {
        this.data[this.limit++] = 0;
        return this;
    }
}
