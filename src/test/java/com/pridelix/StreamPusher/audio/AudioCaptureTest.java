/*
 * Robolectric tests that start the SDK through SPManager.init with audio only, wait until
 * PushManager's private audioFilter chain exists, and check the PCM that reaches it from each
 * capture mode: a shadowed AudioRecord, OpenSL, and frames pushed by the caller. A listener on the
 * chain copies each frame into a blocking queue, and the test thread polls that queue with a
 * timeout. setUp grants permissions and points PushManager.appContext at the new application.
 * tearDown releases the SDK and waits for the chain field to clear, so the next test's init cannot
 * pick up a stale chain. One test builds an AudioSource directly.
 */
package com.pridelix.StreamPusher.audio;

import static com.pridelix.StreamPusher.core.SdkTestBase.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioRecord;
import android.os.Looper;

import com.pridelix.StreamPusher.PushManager;
import com.pridelix.StreamPusher.audio.filter.AudioFilterManager;
import com.pridelix.StreamPusher.sdk.SPConfig;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.sdk.SPSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** SPManager.init builds the capture its config names, and the PCM reaches PushManager's filter chain. */
@RunWith(RobolectricTestRunner.class)
public class AudioCaptureTest {

    /**
     * The chain's listener adds to this queue, and the test thread waits on it with a timeout.
     */
    private final BlockingQueue<byte[]> heard = new LinkedBlockingQueue<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH);
        // PushManager keeps the first init's context; each test brings a new application.
        PushManager.appContext = app;
    }

    @After
    public void tearDown() throws Exception {
        SPManager.release();
        // Polls up to 500 times at 10 ms (about 5 s) until release has cleared audioFilter.
        // Otherwise init's wait in the next test could return the old chain at once.
        for (int i = 0; i < 500 && chain() != null; i++) {
            Thread.sleep(10);
        }
        // Runs any work still posted to the main looper, then removes the AudioRecord source
        // provider that the first test installs.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAudioRecord.clearSource();
    }

    private static AudioFilterManager chain() {
        // Reads the private field by reflection. It stays null until the SDK has built the chain.
        return (AudioFilterManager) field(PushManager.getInstance(), "audioFilter");
    }

    private void init(SPConfig config) throws Exception {
        // Forces an audio-only session, with a surface view attached as the config requires.
        config.setHasVideo(false).setHasAudio(true).setEncoderMode(1).setSurfaceView(new SPSurfaceView(app));
        SPManager.init(app, config);
        AudioFilterManager chain = null;
        // Idles the main looper on each pass because the chain is built through posted work. The
        // wait is bounded at about 5 s.
        for (int i = 0; i < 500 && (chain = chain()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("command 0 built the audio chain", chain);
        // Copies only the readable window of position plus remaining, so what the test checks does
        // not depend on the frame after the listener returns.
        chain.setDataListener(f -> heard.add(Arrays.copyOfRange(f.getData(), f.getPosition(), f.getPosition() + f.remaining())));
    }

    @Test
    public void audioRecordModeReadsThePacedMicIntoTheChain() throws Exception {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Paces the fake mic at one millisecond per 88 bytes, so a 2048-byte read
                    // takes 23 ms.
                    Thread.sleep(size / 88);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Each little-endian pair 0xE8, 0x03 is the sample 0x03E8 = 1000, which the loop
                // below expects at the chain's output. The loop assumes an even size.
                for (int i = offset; i < offset + size; i += 2) {
                    data[i] = (byte) 0xE8;
                    data[i + 1] = 0x03;
                }
                return size;
            }
        });
        init(SPManager.getConfig().setAudioSourceMode(SPManager.AudioSourceMode.AUDIORECORD_MODE));
        byte[] pcm = heard.poll(5, TimeUnit.SECONDS);
        assertNotNull(pcm);
        assertEquals(2048, pcm.length);
        for (short s : AudioFilterChainTest.samples(pcm)) {
            assertEquals(1000, s);
        }
    }

    @Test
    public void micOpensTheAudioSourceItsStateNames() {
        AudioSource source = new AudioSource(new AudioConfig());
        // The state value goes straight through as the AudioRecord's audio source, which the
        // assertion reads back.
        source.setState(6); // MediaRecorder.AudioSource.VOICE_RECOGNITION
        source.start();
        try {
            assertEquals(6, ((AudioRecord) field(source, "audioRecord")).getAudioSource());
        } finally {
            // Stops the source in finally, so the AudioRecord is closed even when the assertion
            // fails.
            source.stop();
        }
    }

    @Test
    public void openSlModeDeliversTenMillisecondBlocksFromTheNativeMic() throws Exception {
        init(SPManager.getConfig().setAudioSourceMode(SPManager.AudioSourceMode.OPENSLES_MODE));
        // Three polls show the OpenSL mic keeps delivering. Each block is 882 zero bytes: 441
        // samples, which is 10 ms at 44.1 kHz.
        for (int i = 0; i < 3; i++) {
            byte[] pcm = heard.poll(5, TimeUnit.SECONDS);
            assertNotNull(pcm);
            assertArrayEquals(new byte[882], pcm);
        }
    }

    @Test
    public void pushAudioFrameFeedsACustomSource() throws Exception {
        // With no built-in source, the only PCM the chain can see is what pushAudioFrame hands it.
        init(SPManager.getConfig().setHasAudioSource(false)
                .setAudioSourceMode(SPManager.AudioSourceMode.AUDIORECORD_MODE));
        byte[] data = {9, 9, 1, 2, 3, 4, 5, 6, 7, 8};
        // The chain exists a moment before command 0 sets the source's listener.
        for (int i = 0; i < 100 && heard.isEmpty(); i++) {
            // Offset 2 and length 8 skip the two leading 9s, so only bytes 1 to 8 may reach the
            // chain.
            assertTrue(SPManager.pushAudioFrame(data, 2, 8, 0));
            Thread.sleep(10);
        }
        assertArrayEquals(Arrays.copyOfRange(data, 2, 10), heard.poll(1, TimeUnit.SECONDS));
    }
}
