/*
 * Exercises the hardware encoders on Robolectric's ShadowMediaCodec. Each probe test registers a
 * fake encoder that answers any input with one fixed Annex B byte stream. isReady() must split
 * that stream into parameter sets by NAL type and store them in the VideoEncodeConfig, clearing a
 * leftover VPS for AVC and failing when none is found. The SurfaceVideoEncoder tests check a
 * refused HEVC configure that reports 3343 and then starts as AVC without uncaught exceptions, and
 * that stop() empties the frame queue.
 */
package com.pridelix.StreamPusher.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.pridelix.StreamPusher.core.SdkTestBase;
import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.event.EventBus;
import com.pridelix.StreamPusher.event.Subscriber;
import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.rtc.VideoRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The isReady() probe on a fake buffer-mode codec whose output carries no codec-config flag; the surface encoder's failed start and stop. */
@RunWith(RobolectricTestRunner.class)
public class HardwareVideoEncoderTest {
    /**
     * Four-byte and three-byte start codes; the AVC stream mixes both, so the probe has to accept
     * either length.
     */
    private static final byte[] START4 = {0, 0, 0, 1};
    private static final byte[] START3 = {0, 0, 1};

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /**
     * Concatenates start codes and NAL payloads into a single output buffer.
     */
    private static byte[] annexB(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /**
     * A small 64x48 config; the tests pair codecType 0 with video/avc and 2 with video/hevc.
     */
    private static VideoEncodeConfig config(int codecType) {
        VideoEncodeConfig c = new VideoEncodeConfig();
        c.width = 64;
        c.height = 48;
        c.frameRate = 15;
        c.bitrate = 300000;
        c.codecType = codecType;
        return c;
    }

    private static void encoderEmits(String mime, byte[] output) {
        // The input buffer holds one 4:2:0 frame of 64x48 (64*48*3/2 = 4608 bytes) and the output
        // buffer 1024 bytes. The codec consumes every input whole by moving its position to the
        // limit and writes the same fixed stream each time.
        ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(64 * 48 * 3 / 2, 1024, (in, out) -> {
            in.position(in.limit());
            out.put(output);
        }));
    }

    @Test
    public void avcProbeSplitsTheParameterSetsByNalTypeAndDropsAStaleVps() {
        byte[] sps = bytes(0x67, 0x42, 0x00, 0x1e, 0x8d);
        byte[] pps = bytes(0x68, 0xce, 0x3c, 0x80);
        encoderEmits("video/avc", annexB(START4, sps, START3, pps, START4, bytes(0x65, 0x88, 0x84, 0x21)));
        VideoEncodeConfig c = config(0);
        // The AVC probe must set vpsBytes back to null, or a stale HEVC VPS would remain in the
        // config.
        c.vpsBytes = bytes(0x40, 0x01); // left from an HEVC probe before a 3343 fallback

        // isReady() both runs the probe and writes the parameter sets it finds into c.
        assertTrue(new HardwareVideoEncoder(c).isReady());
        assertArrayEquals(sps, c.spsBytes);
        assertArrayEquals(pps, c.ppsBytes);
        assertNull(c.vpsBytes);
    }

    @Test
    public void hevcProbeKeepsVpsSpsAndPps() {
        byte[] vps = bytes(0x40, 0x01, 0x0c, 0x01);
        byte[] sps = bytes(0x42, 0x01, 0x01, 0x01);
        byte[] pps = bytes(0x44, 0x01, 0xc1, 0x72);
        encoderEmits("video/hevc", annexB(START4, vps, START4, sps, START4, pps, START4, bytes(0x26, 0x01, 0xaf, 0x11)));
        VideoEncodeConfig c = config(2);

        assertTrue(new HardwareVideoEncoder(c).isReady());
        assertArrayEquals(vps, c.vpsBytes);
        assertArrayEquals(sps, c.spsBytes);
        assertArrayEquals(pps, c.ppsBytes);
    }

    @Test
    public void probeWithoutParameterSetsFailsAndLeavesTheConfig() {
        // The stream carries a single NAL that is neither an SPS nor a PPS.
        encoderEmits("video/avc", annexB(START4, bytes(0x41, 0x9a, 0x22)));
        VideoEncodeConfig c = config(0);
        byte[] old = bytes(0x67, 0x01);
        c.spsBytes = old;

        assertFalse(new HardwareVideoEncoder(c).isReady()); // gives up after 3 s
        // assertSame shows spsBytes was not even reassigned when the probe finds nothing.
        assertSame(old, c.spsBytes);
        assertNull(c.ppsBytes);
    }

    @Test
    public void surfaceEncoderRefusedHevcStartsAsAvcAfterThe3343Fallback() throws Exception {
        List<String> configured = new CopyOnWriteArrayList<>();
        for (String mime : new String[]{"video/hevc", "video/avc"}) {
            // Both MIME types get a codec that produces nothing; only the HEVC one throws when
            // configured, which drives the start into its failure path.
            ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
                public void process(ByteBuffer in, ByteBuffer out) {
                }

                public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                    configured.add(format.getString(MediaFormat.KEY_MIME));
                    if (mime.equals("video/hevc")) throw new IllegalStateException("HEVC refused");
                }
            }));
        }
        List<Integer> progress = new CopyOnWriteArrayList<>();
        // POSTING mode delivers each event on the thread that posts it, so progress is filled
        // without a looper having to run.
        EventBus.getDefault().register(new Subscriber() {
            public void onEvent(Event event) {
                progress.add(event.code);
            }
        }.setEventType("ProgressEvent").setThreadMode(Subscriber.ThreadMode.POSTING));
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions escaping the encoder thread; the final assertion requires that there
        // were none.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        VideoEncodeConfig c = config(2);
        SurfaceVideoEncoder encoder = new SurfaceVideoEncoder(c, null);
        try {
            encoder.start();
            SdkTestBase.waitFor("3343", 5000, () -> progress.contains(3343));
            Thread.sleep(100); // the encoder thread runs on after the failed start
            encoder.stop();
            c.codecType = 0; // what PushManager's 3343 handler sets
            encoder.start();
            // The codec field is only set once a configure has succeeded, here the AVC one.
            SdkTestBase.waitFor("an H.264 codec", 5000, () -> SdkTestBase.field(encoder, "codec") != null);
            encoder.stop();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(List.of(), uncaught);
        // HEVC is configured exactly once before AVC, so the failed start does not retry HEVC.
        assertEquals(List.of("video/hevc", "video/avc"), configured);
    }

    @Test
    public void surfaceEncoderStopEmptiesTheQueueSoARestartDrawsNoReleasedFrame() {
        SurfaceVideoEncoder encoder = new SurfaceVideoEncoder(config(0), null);
        // A one-byte frame whose extra is a RendererFrame, the shape the surface encoder queues.
        Frame frame = Frame.obtainFrame(1);
        frame.extra = new VideoRenderer.RendererFrame();
        encoder.frameQueue.offer(frame); // queued by the sink, not yet drawn
        encoder.stop();
        // stop() must drop frames left in the queue, so a later start finds nothing already
        // released to draw.
        assertTrue(encoder.frameQueue.isEmpty());
    }
}
