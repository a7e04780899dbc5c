/*
 * Exercises RtmpPusher without a network connection by reading and writing its private fields
 * through SdkTestBase. Frames enter either through processFrame or through the pusher's frame
 * callback, and land in the private frameQueue. Each test first sets bRunning, as start() would,
 * so frames are queued but never drained, and the queue's contents can then be checked directly.
 */
package com.pridelix.StreamPusher.rtmp;

import static com.pridelix.StreamPusher.core.SdkTestBase.field;
import static com.pridelix.StreamPusher.core.SdkTestBase.setField;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pridelix.StreamPusher.Encoder;
import com.pridelix.StreamPusher.PushManager;
import com.pridelix.StreamPusher.pool.Frame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/** RtmpPusher's own rules: parameter sets parsed from Annex-B input, and the send-queue drops. */
@RunWith(RobolectricTestRunner.class)
public class RtmpPusherTest {
    private RtmpPusher pusher;

    @Before
    public void setUp() throws Exception {
        PushManager.getInstance(); // loads the native libraries
        // Queue contents carry over unless cleared, so each test starts from an empty frameQueue.
        pusher = new RtmpPusher().prepareCallback();
        queue().clear();
    }

    @SuppressWarnings("unchecked")
    private Queue<Frame> queue() throws Exception {
        return (Queue<Frame>) field(pusher, "frameQueue");
    }

    private void running() {
        setField(pusher, "bRunning", true); // as start() sets it, without a connection draining the queue
    }

    private static Frame frame(byte[] bytes) {
        Frame f = Frame.obtainFrame(bytes.length);
        f.write(bytes);
        return f;
    }

    /**
     * Builds an Annex-B NAL unit: the start code 00 00 00 01, then the header byte, then zeros.
     * The header bytes used are 0x67 (SPS), 0x68 (PPS), 0x65 (IDR slice) and 0x41 (non-IDR slice).
     */
    private static byte[] nal(int type, int size) {
        byte[] b = new byte[size];
        b[3] = 1;
        b[4] = (byte) type;
        return b;
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    @Test
    public void parameterSetsAreCutFromTheFrameAndTheRestGoesOnAsAKeyFrame() throws Exception {
        running();
        byte[] sps = nal(0x67, 12), pps = nal(0x68, 8), idr = nal(0x65, 120);
        // The input is 12 + 8 + 120 = 140 bytes, at least 128, so it is searched. The SPS and PPS
        // are kept with their start codes, and only the 120-byte IDR is queued.
        pusher.processFrame(frame(join(sps, pps, idr)));
        assertArrayEquals(sps, (byte[]) field(pusher, "sps"));
        assertArrayEquals(pps, (byte[]) field(pusher, "pps"));
        Frame sent = queue().poll();
        assertEquals(1, sent.kind);
        assertEquals(idr.length, sent.remaining());
        // The byte after the 4-byte start code is the NAL header, so 0x65 shows the queued frame
        // begins at the IDR.
        assertEquals(0x65, sent.getData()[sent.getPosition() + 4]);

        // Frames under 128 bytes are not searched, and a frame without parameter sets goes on as is.
        pusher.processFrame(frame(join(nal(0x67, 12), nal(0x68, 8), nal(0x65, 20))));
        assertArrayEquals(sps, (byte[]) field(pusher, "sps"));
        assertEquals(0, queue().poll().kind);
        pusher.processFrame(frame(nal(0x41, 200)));
        assertEquals(0, queue().poll().kind);
    }

    @Test
    public void aParameterSetEndingTheFrameRunsToItsEnd() throws Exception {
        running();
        // 140 bytes in total: the PPS has no start code after it, so its extent is taken to the
        // end of the frame.
        byte[] sps = nal(0x67, 100), pps = nal(0x68, 40); // a codec-config frame: nothing after the PPS
        pusher.processFrame(frame(join(sps, pps)));
        assertArrayEquals(sps, (byte[]) field(pusher, "sps"));
        assertArrayEquals(pps, (byte[]) field(pusher, "pps"));
    }

    @Test
    public void onlyARunningPusherQueuesAndALateQueueDropsFrames() throws Exception {
        // bRunning is still false here, so the frame is not queued.
        pusher.processFrame(frame(nal(0x41, 200)));
        assertNull("queued before start", queue().poll());

        running();
        List<Frame> in = new ArrayList<>();
        // Each pair is {kind, timestamp in ms}: a key frame at 0, video at 500, audio (kind 10) at
        // 600 and video at 2500.
        for (long[] kt : new long[][]{{1, 0}, {0, 500}, {10, 600}, {0, 2500}}) {
            Frame f = frame(new byte[16]);
            f.kind = (int) kt[0];
            f.timestamp = kt[1];
            in.add(f);
        }
        // Frames fed through the frame callback go through its lateness check before queueing,
        // unlike processFrame above.
        Encoder.Listener callback = (Encoder.Listener) field(pusher, "frameCallback");
        for (Frame f : in) callback.onFrame(f);
        // 2.5 s behind: video after the key frame is dropped, the key frame and audio stay.
        assertEquals(List.of(in.get(0), in.get(2)), new ArrayList<>(queue()));

        Frame late = frame(new byte[16]);
        // 21000 ms after the first frame's timestamp of 0.
        late.timestamp = 21000;
        callback.onFrame(late);
        assertTrue("over 20 s behind: everything goes", queue().isEmpty());
    }
}
