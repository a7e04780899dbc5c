/*
 * Robolectric tests that feed consecutive 10 ms PCM frames into AudioHwEncoder, backed by a fake
 * ShadowMediaCodec AAC encoder, and into AudioSwEncoder. Every sample is a running counter, so the
 * first sample of each 2048-byte block shows where it sits in the stream. That exposes lost,
 * repeated or reordered PCM at block edges and in the tail carried between calls. listen collects
 * each output frame's bytes into coded. The counter field keeps counting across calls within one
 * test.
 */
package com.pridelix.StreamPusher.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.pridelix.StreamPusher.PushManager;
import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.pool.PooledFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** Both AAC encoders cut the PCM stream into blocks, carry the tail over and hand frames on. */
@RunWith(RobolectricTestRunner.class)
public class AudioEncoderTest {

    private final List<byte[]> coded = new ArrayList<>();
    /**
     * Shared by all next10ms calls in a test. It stays below 32767 here: at most 30 × 441 = 13230
     * samples.
     */
    private int counter = 0;

    /** 441 samples (10 ms at 44.1 kHz, what OpenSL delivers) of a running counter. */
    private Frame next10ms() {
        // 882 bytes are 441 little-endian 16-bit samples.
        ByteBuffer b = ByteBuffer.allocate(882).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 441; i++) {
            b.putShort((short) counter++);
        }
        Frame f = PooledFrame.obtainPooled(882);
        f.write(b.array(), 0, 882);
        return f;
    }

    private void listen(com.pridelix.StreamPusher.Encoder encoder) {
        encoder.setListener(f -> {
            assertEquals(10, f.kind);
            // Copies the readable window out of each output frame, because the listener only sees
            // it for the length of the call.
            byte[] c = new byte[f.remaining()];
            System.arraycopy(f.getData(), f.getPosition(), c, 0, c.length);
            coded.add(c);
        });
    }

    private static short at(byte[] b, int i) {
        // Reads the little-endian 16-bit sample that starts at byte offset i.
        return ByteBuffer.wrap(b, i, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    @Test
    public void hwEncoderQueues2048ByteBlocksOf10msFramesAndHandsAacOn() {
        // The fake "AAC" of a block is its first and last sample: a whole block spans 1023 steps.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(2048, 1024, (in, out) -> {
            byte[] block = new byte[in.remaining()];
            in.get(block);
            // Each input block yields 4 output bytes, so one coded frame may hold several such
            // pairs. The loop below steps through them 4 bytes at a time.
            out.put(block, 0, 2).put(block, block.length - 2, 2);
        }));
        AudioHwEncoder encoder = new AudioHwEncoder(new AudioConfig());
        listen(encoder);
        encoder.start();
        for (int i = 0; i < 30; i++) {
            encoder.onAudioData(next10ms());
        }
        encoder.stop();
        int blocks = 0;
        for (byte[] c : coded) {
            for (int i = 0; i < c.length; i += 4, blocks++) {
                // Block k must start at sample k × 1024, since a 2048-byte block holds 1024
                // samples. Block 3, for example, starts at 3072.
                assertEquals(blocks * 1024, at(c, i));
                // The & 0xFFFF compares the difference modulo 16 bits. A last-minus-first of 1023
                // shows the block is contiguous.
                assertEquals(1023, (at(c, i + 2) - at(c, i)) & 0xFFFF);
            }
        }
        // 30 x 882 bytes make 12 blocks; the codec's format change after the first loses no PCM.
        assertEquals(12, blocks);
    }

    @Test
    public void hwEncoderIsNotReadyWhenTheCodecRefusesItsFormat() {
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(2048, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // Fails configuration inside the codec. The constructor must absorb this, since
                // the test builds the encoder without expecting an exception.
                throw new IllegalStateException("AAC refused");
            }
        }));
        assertFalse(new AudioHwEncoder(new AudioConfig()).isReady());
    }

    @Test
    public void swEncoderSlicesPcmIntoNativeInputBlocksInOrder() throws Exception {
        // Loads PushManager so its static initializer has run before the software encoder is
        // built.
        Class.forName(PushManager.class.getName());
        AudioSwEncoder encoder = new AudioSwEncoder(new AudioConfig());
        listen(encoder);
        encoder.start();
        for (int i = 0; i < 10; i++) {
            encoder.onAudioData(next10ms());
        }
        // 8820 bytes: four 2048-byte blocks, 628 bytes kept for the next call.
        assertEquals(4, coded.size());
        for (int k = 0; k < 4; k++) {
            assertEquals(2048, coded.get(k).length);
            for (int i = 0; i < 2048; i += 2) {
                // Sample i/2 of block k must equal k × 1024 + i/2. Block 1, for example, runs from
                // 1024 to 2047.
                assertEquals((short) (k * 1024 + i / 2), at(coded.get(k), i));
            }
        }
        // The 628 carried bytes plus 1764 new bytes make 2392 bytes: one more block, with 344
        // bytes left over.
        for (int i = 0; i < 2; i++) {
            encoder.onAudioData(next10ms());
        }
        assertEquals(5, coded.size());
        // The new block starts at 4096 = 4 × 1024, so the carried tail came first and none of it
        // was dropped.
        assertEquals((short) 4096, at(coded.get(4), 0));
        encoder.stop();
    }
}
