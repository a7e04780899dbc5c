/*
 * Exercises DataBuffer's cursor, where writes append at the limit and reads advance the offset.
 * Also checks the obtain/recycle pools of DataBuffer, PooledFrame and Frame, which the tests
 * expect to round sizes up to steps, hand back recycled objects, and stay apart per class.
 */
package com.pridelix.StreamPusher.pool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** DataBuffer reads and writes; the three pools and their limits. */
@RunWith(RobolectricTestRunner.class)
public class PoolTest {

    @Test
    public void writesAppendAtTheLimitAndReadsAdvanceThePosition() {
        DataBuffer buf = DataBuffer.obtain(100);
        // A request for 100 bytes gets the smallest step, 1024.
        assertEquals(1024, buf.getCapacity());
        // Appends 0,0,1,2 and then 5,6,7, taken from offset 2 with length 3.
        buf.write(new byte[] {0, 0, 1, 2}).write(new byte[] {9, 9, 5, 6, 7}, 2, 3);
        ByteBuffer src = ByteBuffer.wrap(new byte[] {-1, -1, 8, 9});
        src.position(2); // a codec output at an offset
        // Copies the source's bytes from its position to its limit (8, 9) and advances it to 4.
        // putZero(0) adds one zero byte, making ten in all.
        buf.write(src).putZero(0);
        assertEquals(4, src.position());

        // Big-endian 0,0,1,2 gives 1*256+2 = 258. The read moves the offset by 4 and leaves 10-4 =
        // 6 bytes.
        assertEquals(258, buf.readInt());
        assertEquals(4, buf.getOffset());
        assertEquals(6, buf.getLength());
        assertArrayEquals(new byte[] {5, 6, 7, 8, 9, 0}, Arrays.copyOfRange(buf.getData(), buf.getOffset(), buf.getOffset() + buf.getLength()));
    }

    @Test
    public void recycledBuffersComeBackResetFromTheirOwnPoolUpToItsLimit() {
        DataBuffer buf = DataBuffer.obtain(1000);
        buf.write(new byte[10]).readInt();
        buf.recycle();
        assertNotSame(buf, DataBuffer.obtain(1024)); // 1024 rounds up to the 2048 step
        assertSame(buf, DataBuffer.obtain(900)); // same 1024 step
        // The reused buffer comes back with its position at 0 and nothing left to read.
        assertEquals(0, buf.getPosition());
        assertEquals(0, buf.remaining());

        PooledFrame pooled = PooledFrame.obtainPooled(3000);
        pooled.recycle();
        Frame frame = Frame.obtainFrame(3000);
        assertNotSame(pooled, frame); // each class keeps its own pool
        assertSame(pooled, PooledFrame.obtainPooled(3000));

        // Frame's pool keeps at most 6 idle frames per size; clearPool drops them.
        Frame[] frames = new Frame[7];
        for (int i = 0; i < 7; i++) frames[i] = Frame.obtainFrame(5000);
        for (Frame f : frames) f.recycle();
        // The first six come back in the order they were recycled. The seventh recycle found the
        // pool full and was dropped.
        for (int i = 0; i < 6; i++) assertSame(frames[i], Frame.obtainFrame(5000));
        assertNotSame(frames[6], Frame.obtainFrame(5000));
        frames[0].recycle();
        Frame.clearPool();
        assertNotSame(frames[0], Frame.obtainFrame(5000));
    }
}
