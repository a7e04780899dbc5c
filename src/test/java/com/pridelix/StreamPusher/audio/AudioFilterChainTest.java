/*
 * Robolectric tests for the audio filter classes: AudioFilterManager, AudioPipeline, AudioReverb,
 * AudioResamplerFilter, FilterChain and AudioFileParser. The PCM is little-endian 16-bit, built
 * with pcm and fill and decoded with samples. Most tests call chain(), which makes a manager whose
 * listener writes each output frame into the shared out stream. feed then resets out, pushes one
 * frame and decodes whatever arrived during that call. Pipeline and resampler tests attach
 * Capture, which writes to the same stream. tearDown releases the manager's filters and the static
 * reverb.
 */
package com.pridelix.StreamPusher.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.pridelix.StreamPusher.PushManager;
import com.pridelix.StreamPusher.audio.filter.AudioFileParser;
import com.pridelix.StreamPusher.audio.filter.AudioFilterManager;
import com.pridelix.StreamPusher.audio.filter.AudioFormat;
import com.pridelix.StreamPusher.audio.filter.AudioLoopFilter;
import com.pridelix.StreamPusher.audio.filter.AudioPipeline;
import com.pridelix.StreamPusher.audio.filter.AudioResampler;
import com.pridelix.StreamPusher.audio.filter.AudioResamplerFilter;
import com.pridelix.StreamPusher.audio.filter.AudioReverb;
import com.pridelix.StreamPusher.audio.filter.FilterChain;
import com.pridelix.StreamPusher.audio.filter.FilterListener;
import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.event.EventBus;
import com.pridelix.StreamPusher.event.Subscriber;
import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.pool.PooledFrame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio.filter chain: mute, mic volume, BGM mix, reverb, loop-back, resampling. */
@RunWith(RobolectricTestRunner.class)
public class AudioFilterChainTest {

    private static final AudioFormat MONO = new AudioFormat(44100, 1, 2);

    /**
     * Collects output bytes for every test. feed clears it before each frame.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private AudioFilterManager manager;

    @After
    public void tearDown() {
        if (manager != null) {
            // The manager is null in tests that never call chain().
            manager.releaseFilter();
        }
        AudioReverb.release();
    }

    /**
     * Packs shorts as little-endian bytes, two per sample. The samples method reverses this and
     * drops a trailing odd byte.
     */
    static byte[] pcm(short... samples) {
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : samples) {
            b.putShort(s);
        }
        return b.array();
    }

    static short[] samples(byte[] pcm) {
        short[] s = new short[pcm.length / 2];
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    static short[] fill(int n, int value) {
        short[] s = new short[n];
        java.util.Arrays.fill(s, (short) value);
        return s;
    }

    static Frame frame(byte[] data) {
        // Gets a pooled frame of exactly the data length and writes the bytes in.
        Frame f = PooledFrame.obtainPooled(data.length);
        f.write(data, 0, data.length);
        return f;
    }

    private AudioFilterManager chain() {
        // Stored in the field so tearDown can release this manager's filters.
        manager = new AudioFilterManager(MONO);
        manager.initFilter();
        manager.setDataListener(f -> out.write(f.getData(), f.getPosition(), f.remaining()));
        return manager;
    }

    /**
     * Reads out right after feedAudio returns, so it relies on the chain delivering on the calling
     * thread.
     */
    private short[] feed(byte[] data) {
        out.reset();
        manager.feedAudio(frame(data));
        return samples(out.toByteArray());
    }

    @Test
    public void muteMicZeroesEveryByteAtTheOutput() {
        chain();
        short[] mic = {1000, -2000, 32767, -32768};
        manager.setMute(true);
        assertArrayEquals(new short[4], feed(pcm(mic)));
        // Feeding after unmute must return the samples unchanged, so mute does not linger.
        manager.setMute(false);
        assertArrayEquals(mic, feed(pcm(mic)));
    }

    @Test
    public void micVolumeScalesAndClampsToUnity() {
        chain();
        manager.setMicVolume(0.5f);
        // 20000 and -20000 halve exactly. 32767 × 0.5 = 16383.5 comes out as 16383.
        assertArrayEquals(new short[]{10000, -10000, 16383}, feed(pcm((short) 20000, (short) -20000, (short) 32767)));
        manager.setMicVolume(3f);
        // A volume of 3 is clamped to 1, so 20000 and -32768 pass through unchanged. A volume of
        // -1 is clamped to 0 and gives silence.
        assertArrayEquals(new short[]{20000, -32768}, feed(pcm((short) 20000, (short) -32768)));
        manager.setMicVolume(-1f);
        assertArrayEquals(new short[2], feed(pcm((short) 20000, (short) -32768)));
    }

    @Test
    public void bgmIsCompressMixedAndAShortQueueIsPaddedWithSilence() {
        // Dirty the pool, so stale bytes would show in an underrun.
        List<Frame> dirty = new ArrayList<>();
        // Fills 20 pooled 2048-byte frames with 0x55 and recycles them, so any buffer the mixer
        // takes without clearing it would carry nonzero bytes.
        for (int i = 0; i < 20; i++) {
            Frame f = PooledFrame.obtainPooled(2048);
            java.util.Arrays.fill(f.getData(), (byte) 0x55);
            dirty.add(f);
        }
        dirty.forEach(Frame::recycle);
        AudioPipeline pipe = new AudioPipeline();
        pipe.getMicSink().onConfigure(MONO);
        pipe.getOutput().addListener(new Capture());
        pipe.start();
        pipe.setBgmVolume(1f);
        // 30000 + 30000 and -30000 + -30000 stay inside the short range; the music covers 2 samples of 4.
        pipe.getBgmSink().onData(frame(pcm((short) 30000, (short) -30000)));
        pipe.getMicSink().onData(frame(pcm((short) 30000, (short) -30000, (short) 1234, (short) -1234)));
        // The first two samples are mixed and compressed. The last two have no music and pass
        // unchanged.
        assertArrayEquals(new short[]{32534, -32535, 1234, -1234}, samples(out.toByteArray()));

        out.reset();
        pipe.setBgmVolume(0.8f);
        pipe.getBgmSink().onData(frame(pcm(fill(500, 16384))));
        pipe.getMicSink().onData(frame(pcm(fill(1024, 16384))));
        short[] mixed = samples(out.toByteArray());
        assertEquals(1024, mixed.length);
        assertEquals(22938, mixed[0]);
        // Samples 0 to 499 have music mixed in and give 22938. From sample 500 the music queue is
        // empty, and the mic's 16384 comes through exactly. So the shortfall was padded with
        // zeros, not stale pool bytes.
        assertEquals(22938, mixed[499]);
        assertEquals(16384, mixed[500]);
        assertEquals(16384, mixed[1023]);
    }

    @Test
    public void micOnlyMixScalesTheMicOnceAndMutedMusicGoesBackToThePool() throws Exception {
        AudioPipeline pipe = new AudioPipeline();
        pipe.getMicSink().onConfigure(MONO);
        pipe.getOutput().addListener(new Capture());
        // Sets the private mixMode by reflection to the state named in the comment.
        Field mode = AudioPipeline.class.getDeclaredField("mixMode");
        mode.setAccessible(true);
        mode.set(pipe, AudioLoopFilter.DataTypeListener.DataType.MIC_ONLY); // loop-back on, no file playing
        pipe.start();
        pipe.setMicVolume(0.5f);
        pipe.getBgmSink().onData(frame(pcm((short) 0, (short) 0))); // music still queued
        pipe.getMicSink().onData(frame(pcm((short) 20000, (short) -20000)));
        // 20000 halves to 10000, not 5000, so mic volume is applied once even while music is
        // queued.
        assertArrayEquals(new short[]{10000, -10000}, samples(out.toByteArray()));

        pipe.setBgmVolume(0);
        Frame mic = frame(pcm(fill(30000, 20000))); // a size no other test uses
        // Puts a known 60000-byte frame into the pool; 30000 samples are 60000 bytes. The
        // assertSame below shows that the pipeline took it while mixing and returned it to the
        // pool.
        PooledFrame pulled = PooledFrame.obtainPooled(60000);
        pulled.recycle(); // the frame the pull takes
        pipe.getBgmSink().onData(frame(pcm((short) 1, (short) 1)));
        pipe.getMicSink().onData(mic);
        assertSame(pulled, PooledFrame.obtainPooled(60000));
    }

    @Test
    public void bgmFromWavFileIsMixedAndItsEndPosts5309WithThePath() throws Exception {
        File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bgm.wav");
        // 8820 samples at 44.1 kHz are 0.2 s of a constant 8000.
        writeWav(wav, fill(8820, 8000));
        CountDownLatch done = new CountDownLatch(1);
        String[] path = new String[1];
        EventBus.getDefault().register(new Subscriber() {
            @Override
            public void onEvent(Event event) {
                // Keeps only the event code this test waits for, and records its description,
                // which must be the file path.
                if (event.code == 5309) {
                    path[0] = event.description;
                    done.countDown();
                }
            }
        }.setEventType("ProgressEvent").setThreadMode(Subscriber.ThreadMode.POSTING));
        chain();
        manager.setBgmVolume(0.5f);
        manager.playFile(wav.getPath());
        boolean heard = false;
        // Feeds up to 400 silent 1024-sample mic frames, 5 ms apart, until the music has been
        // heard and the end event has arrived.
        for (int i = 0; i < 400 && !(heard && done.getCount() == 0); i++) {
            for (short s : feed(pcm(new short[1024]))) {
                // Over a silent mic, 8000 at volume 0.5 shows as 4000.
                heard |= s == 4000;
            }
            Thread.sleep(5);
        }
        assertTrue("music mixed at half volume", heard);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(wav.getPath(), path[0]);
        manager.stopFile();
        // After stopFile, a silent mic must come out silent, with no music left in the mix.
        assertArrayEquals(new short[3], feed(pcm(new short[3])));
    }

    static void writeWav(File file, short[] samples) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Writes a 44-byte RIFF/WAVE header. The RIFF size is 36 plus the data bytes. Then come a
        // 16-byte fmt chunk with PCM format 1, 1 channel, 44100 Hz, a byte rate of 88200 (44100 ×
        // 2), block align 2 and 16 bits, and finally the data size.
        b.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(44100).putInt(88200)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples.length * 2);
        for (short s : samples) {
            b.putShort(s);
        }
        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(b.array());
        }
    }

    @Test
    public void reverbLevelAddsADecayingTailAndLevelZeroPassesDry() {
        chain();
        manager.setReverbLevel(3);
        short[] impulse = new short[1024];
        impulse[0] = 20000;
        // Collects 8 blocks of 1024 samples, 8192 in all: the impulse block, then 7 silent blocks.
        short[] response = new short[8 * 1024];
        System.arraycopy(feed(pcm(impulse)), 0, response, 0, 1024);
        for (int k = 1; k < 8; k++) {
            System.arraycopy(feed(pcm(new short[1024])), 0, response, k * 1024, 1024);
        }
        // The dry impulse passes at full strength. Samples 1 to 1099 must be silent, so the tail
        // starts after a delay.
        assertEquals(20000, response[0]);
        assertEquals(0, energy(response, 1, 1100));
        long early = energy(response, 1100, 3000);
        long late = energy(response, 6000, 8192);
        // There is energy both early and late, with less late, so the tail decays.
        assertTrue(early > 0 && late > 0 && late < early);

        manager.setReverbLevel(0);
        assertFalse(AudioReverb.isEnabled());
        // Level 0 turns the reverb off, and the impulse then passes through unchanged.
        assertArrayEquals(impulse, feed(pcm(impulse)));
    }

    @Test
    public void reverbLevelPersistsAcrossReleaseAndInit() {
        // The level is set before init.
        AudioReverb.setLevel(5);
        AudioReverb.init(MONO);
        long loud = tail();
        AudioReverb.release();
        // After release, process writes 0 bytes.
        assertEquals(0, AudioReverb.process(new byte[4], 0, 2, new byte[8]));
        AudioReverb.init(MONO);
        // Re-init at the same level gives an identical tail, so the level survived release and no
        // old state carried over.
        assertEquals(loud, tail());
        AudioReverb.setLevel(1);
        AudioReverb.release();
        AudioReverb.init(MONO);
        // Level 1 gives less than half the energy of level 5.
        assertTrue(tail() < loud / 2);
        AudioReverb.release();
    }

    private static long tail() {
        short[] impulse = new short[4096];
        impulse[0] = 20000;
        byte[] result = new byte[impulse.length * 2];
        // process returns the number of bytes written, which must cover all 4096 samples.
        assertEquals(result.length, AudioReverb.process(pcm(impulse), 0, impulse.length, result));
        // Starts at 1, so the dry impulse is not counted.
        return energy(samples(result), 1, impulse.length);
    }

    private static long energy(short[] s, int from, int to) {
        long e = 0;
        for (int i = from; i < to; i++) {
            // The long sum keeps thousands of squared samples, each up to 2^30, from overflowing.
            e += (long) s[i] * s[i];
        }
        return e;
    }

    @Test
    public void audioLoopPlaysTheMicOnATrackWhileAHeadsetIsPlugged() {
        List<byte[]> played = new ArrayList<>();
        // Records each write made to a shadowed AudioTrack.
        ShadowAudioTrack.OnAudioDataWrittenListener track = (t, data, format) -> played.add(data.clone());
        ShadowAudioTrack.addAudioDataListener(track);
        // Sent as sticky, so a receiver registered later by the chain still sees the plugged
        // headset.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        PushManager.appContext = RuntimeEnvironment.getApplication();
        chain();
        // Idles the main looper so the chain's receiver gets the sticky broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        byte[] mic = pcm((short) 1, (short) 2, (short) 3);
        feed(mic);
        // Loop-back is off by default, so nothing is played.
        assertTrue(played.isEmpty());
        manager.setLoopEnabled(true);
        // With loop-back on, the output still equals the mic, and the same bytes are written once
        // to the track.
        assertArrayEquals(samples(mic), feed(mic));
        assertEquals(1, played.size());
        assertArrayEquals(mic, played.get(0));
        manager.setLoopEnabled(false);
        feed(mic);
        // After turning the loop off, feeding again adds no write.
        assertEquals(1, played.size());
        ShadowAudioTrack.removeAudioDataListener(track);
    }

    @Test
    public void audioLoopStopsWhenAnA2dpOnlyDeviceDisconnects() {
        List<byte[]> played = new ArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener track = (t, data, format) -> played.add(data.clone());
        ShadowAudioTrack.addAudioDataListener(track);
        // No headset broadcast is sent, so a connected A2DP device is the only output route.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        PushManager.appContext = RuntimeEnvironment.getApplication();
        chain();
        manager.setLoopEnabled(true);
        feed(pcm((short) 1));
        assertEquals(1, played.size());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        // Idles the main looper so the disconnect broadcast is delivered before the next feed.
        shadowOf(Looper.getMainLooper()).idle();
        feed(pcm((short) 1));
        // The write count stays at 1 after the disconnect.
        assertEquals(1, played.size());
        ShadowAudioTrack.removeAudioDataListener(track);
    }

    @Test
    public void finishHandsItsFlagToEveryListener() {
        List<Boolean> ends = new ArrayList<>();
        FilterChain chain = new FilterChain();
        chain.addListener(new FilterListener() {
            @Override
            public void onData(Object data) {
            }

            @Override
            public void onConfigure(Object data) {
            }

            @Override
            public void onEnd(boolean isError) {
                ends.add(isError);
            }
        });
        // The flag passed to finish must reach the listener's onEnd, exactly once.
        chain.finish(false);
        assertEquals(java.util.Collections.singletonList(false), ends);
    }

    @Test(timeout = 20000)
    public void isParsingStaysFreeWhileStopWaitsForStart() throws Exception {
        AudioFileParser parser = new AudioFileParser();
        // Reads the private monitor by reflection. Holding it blocks stop.
        Field lockField = AudioFileParser.class.getDeclaredField("lock");
        lockField.setAccessible(true);
        Thread stopper = new Thread(parser::stop);
        synchronized (lockField.get(parser)) { // where start stands before it asks isParsing
            stopper.start();
            // Spins until the stopper thread is blocked on the monitor that this thread holds.
            while (stopper.getState() != Thread.State.BLOCKED) {
                Thread.yield();
            }
            // isParsing runs on another thread and must answer false within 2 s while the lock is
            // held, so it does not wait for that lock. The 20 s test timeout catches a deadlock.
            assertFalse(CompletableFuture.supplyAsync(parser::isParsing).get(2, TimeUnit.SECONDS));
        }
        // Joined after the monitor is released, so stop can finish.
        stopper.join();
    }

    @Test
    public void resamplerFilterConvertsWholeChunksOnly() {
        AudioResamplerFilter filter = new AudioResamplerFilter(null);
        filter.setOutFormat(MONO);
        filter.getOutputPipe().addListener(new Capture());
        // Declares the input as 22050 Hz with 2 channels.
        filter.getCallback().onConfigure(new AudioFormat(22050, 2, 2));
        // 1024 interleaved stereo frames, left 1000 and right 3000, make 4096 bytes.
        short[] stereo = new short[2 * 1024];
        for (int i = 0; i < stereo.length; i++) {
            stereo[i] = (short) (i % 2 == 0 ? 1000 : 3000);
        }
        byte[] chunk = pcm(stereo);
        filter.getCallback().onData(frame(java.util.Arrays.copyOf(chunk, 3000)));
        // 3000 bytes are less than a whole chunk, so nothing comes out yet.
        assertEquals(0, out.size());
        filter.getCallback().onData(frame(java.util.Arrays.copyOfRange(chunk, 3000, 4096)));
        short[] mono = samples(out.toByteArray());
        // The remaining 1096 bytes complete the chunk. 1024 frames at 22050 Hz become about 2048
        // samples at 44100 Hz, within ±2.
        assertTrue("22050 Hz doubled: " + mono.length, Math.abs(mono.length - 2048) <= 2);
        for (short s : mono) {
            // Each mono sample is near 2000, the mean of the two channels, within ±1.
            assertEquals(2000, s, 1);
        }
        filter.getCallback().onEnd(true);
        // An error end releases the static resampler.
        assertFalse(AudioResampler.isInitialized());
    }

    /**
     * Writes each frame's readable bytes into out. Configure and end calls are ignored.
     */
    final class Capture extends FilterListener {
        @Override
        public void onData(Object data) {
            Frame f = (Frame) data;
            out.write(f.getData(), f.getPosition(), f.remaining());
        }

        @Override
        public void onEnd(boolean release) {
        }

        @Override
        public void onConfigure(Object format) {
        }
    }
}
