/*
 * Checks the recording rules of the muxers: clamping in MuxerParameters, the free-space check, the
 * native limit callback, and the start at the first key frame. A static subscriber writes every
 * ErrorEvent into events as "code description", and setUp clears the list. FeedEncoder takes the
 * place of a running encoder: a muxer attaches by setting its recordListener, and emit hands
 * frames straight to that listener. Tests wait on private muxer fields and thread states read via
 * SdkTestBase. Some call FFmpegMuxer.onMaxLimitCallback to signal that the native recorder hit its
 * limit, or invoke writePackets directly.
 */
package com.pridelix.StreamPusher.muxer;

import static com.pridelix.StreamPusher.core.SdkTestBase.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pridelix.StreamPusher.Encoder;
import com.pridelix.StreamPusher.Muxer;
import com.pridelix.StreamPusher.PushManager;
import com.pridelix.StreamPusher.VideoProcessor;
import com.pridelix.StreamPusher.audio.AudioConfig;
import com.pridelix.StreamPusher.core.SdkTestBase;
import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.event.EventBus;
import com.pridelix.StreamPusher.event.Subscriber;
import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.report.StreamConfig;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.utils.AudioEffector;
import com.pridelix.StreamPusher.video.VideoEncodeConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** Recording limits (MuxerParameters, free space, native limit) and the key-frame start. */
@RunWith(RobolectricTestRunner.class)
public class MuxerRulesTest {
    /**
     * Static because the subscriber is registered once, in the static block. The list outlives
     * each test, so setUp clears it.
     */
    private static final List<String> events = new CopyOnWriteArrayList<>();
    private File dir;

    static {
        // Registered once per class load rather than per test, so repeated setUp calls do not
        // stack subscribers on the singleton.
        EventBus.getDefault().register(new Subscriber() {
            @Override
            public void onEvent(Event event) {
                events.add(event.code + " " + event.description);
            }
        }.setEventType("ErrorEvent").setThreadMode(Subscriber.ThreadMode.POSTING));
    }

    /** Stands for a running encoder: the muxer listens on it, the test speaks for it. */
    static final class FeedEncoder extends Encoder {
        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        protected void encodeFrame() {
        }

        boolean attached() {
            // Non-null while a muxer listens. Tests poll for null to see that the muxer has let go
            // of this encoder.
            return recordListener != null;
        }

        void emit(int kind, long ts) {
            // A 64-byte frame whose first byte and kind field carry the same kind. The tests use
            // kind 1 for a key frame.
            Frame f = Frame.obtainFrame(64);
            f.getData()[0] = (byte) kind;
            f.setLimit(64);
            f.kind = kind;
            f.timestamp = ts;
            recordListener.onFrame(f);
        }
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        PushManager.appContext = app;
        // Points the QoS URL property at a local address before any muxer starts.
        System.setProperty("streampusher.qos.url", "http://127.0.0.1:9/");
        dir = new File(AudioEffector.getStorageDir(app), "Recorder");
        // Gives the Recorder directory ample free space. limitsEndTheRecording later lowers it to
        // test the space check.
        ShadowStatFs.registerStats(dir, 200000, 200000, 200000);
        events.clear();
    }

    private static long written(Muxer m) {
        // Read reflectively; tests wait for its value instead of sleeping.
        return (Long) field(m, "videoDurationMs");
    }

    /** A started muxer writing dir/name, fed by these encoders. */
    private FFmpegMuxer muxer(String name, FeedEncoder video, FeedEncoder audio) {
        StreamConfig config = new StreamConfig();
        VideoEncodeConfig v = new VideoEncodeConfig();
        v.width = 320;
        v.height = 240;
        v.frameRate = 15;
        v.bitrate = 500000;
        v.spsBytes = new byte[]{0x67, 0x42, 0, 0x1e};
        v.ppsBytes = new byte[]{0x68, (byte) 0xce, 0x3c, (byte) 0x80};
        // The output path lies in the Recorder directory whose free space setUp controls.
        FFmpegMuxer m = new FFmpegMuxer(new File(dir, name).getPath());
        m.setVideoEncoder(video, v).setAudioEncoder(audio, new AudioConfig(config));
        m.setRecordConfig(new MuxerParameters(config));
        // Started before returning, so frames emitted right after are taken in.
        m.start();
        return m;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls with a 10 s bound.
        SdkTestBase.waitFor(null, 10000, done);
    }

    @Test
    public void parametersReplaceOutOfRangeLimits() {
        StreamConfig config = new StreamConfig();
        // 50000 lies outside the accepted size range, so the constructor is expected to put 5 MiB
        // in its place. The duration comes out as 10000.
        config.maxRecordFileSize = 50000;
        config.gifMaxRecordDuration = 3000;
        MuxerParameters p = new MuxerParameters(config);
        assertEquals(10000, p.getMaxRecordDuration());
        assertEquals(5 * 1024 * 1024, p.getMaxFileSize());
        assertEquals(3000, p.getGifMaxRecordDuration()); // copied from the config
        // Out-of-range values in the constructor are replaced silently, unlike the setters below.
        assertTrue(events.isEmpty());

        // 2000 is too short and 90000 too long. Each is refused with event 1111 or 1112, and the
        // duration stays 10000.
        p.setMaxRecordDuration(2000);
        p.setMaxRecordDuration(90000);
        assertEquals(10000, p.getMaxRecordDuration());
        p.setMaxRecordDuration(60000);
        assertEquals(60000, p.getMaxRecordDuration());
        p.setMaxFileSize(200000);
        assertEquals(200000, p.getMaxFileSize());
        // The GIF setter clamps instead of refusing: 500 becomes 1000 and 8000 becomes 5000, with
        // no event, as the final event list shows.
        p.setGifMaxRecordDuration(500);
        assertEquals(1000, p.getGifMaxRecordDuration());
        p.setGifMaxRecordDuration(8000);
        assertEquals(5000, p.getGifMaxRecordDuration());
        assertEquals("[1111 Record period not enough, 1112 Record period exceeds limit]", events.toString());

        PushManager.appContext = null; // no storage directory to be found
        assertEquals(3000, new MuxerParameters(config).getGifMaxRecordDuration());
        PushManager.appContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void recordingStartsAtTheFirstKeyFrameWithAudioNearIt() throws Exception {
        FeedEncoder video = new FeedEncoder(), audio = new FeedEncoder();
        FFmpegMuxer m = muxer("keyframe.mp4", video, audio);
        audio.emit(10, 900);   // 100 before the key frame: dropped
        audio.emit(10, 980);   // 20 before it: kept
        video.emit(0, 500);    // before any key frame: dropped
        video.emit(1, 1000);
        video.emit(0, 1033);
        // Trace: the key frame at 1000 opens the recording, and the frame at 1033 follows, giving
        // 2 video. Audio at 980 is within reach of 1000 but 900 is not, giving 1 audio.
        waitFor(() -> written(m) == 2 && (Long) field(m, "audioDurationMs") == 1);
        m.stop();
        assertTrue(new File(dir, "keyframe.mp4").exists());
        // Once stop returns, the last event must be 1002 naming the written file.
        assertTrue(events.toString(), events.get(events.size() - 1).startsWith("1002 path:" + new File(dir, "keyframe.mp4")));
    }

    @Test
    public void limitsEndTheRecording() throws Exception {
        FeedEncoder video = new FeedEncoder(), audio = new FeedEncoder();
        FFmpegMuxer m = muxer("limit.flv", video, audio);
        video.emit(1, 1000);
        waitFor(() -> written(m) == 1);
        FFmpegMuxer.onMaxLimitCallback(1);   // the native recorder reached its size/duration limit
        // After the limit is signalled, this next frame ends the recording. The muxer detaches
        // from the encoder and reports 1002.
        video.emit(0, 1033);
        waitFor(() -> !video.attached());
        waitFor(() -> events.toString().contains("1002 path:"));

        ShadowStatFs.registerStats(dir, 1000, 10, 10); // under the 100 MiB reserve
        // Cleared so that the first event seen comes from this second recording.
        events.clear();
        muxer("low.flv", video, audio);
        // The first key frame of the new recording triggers the free-space check. With too little
        // space the muxer reports 1114 and detaches.
        video.emit(1, 2000);
        waitFor(() -> !video.attached());
        assertEquals("1114 No enough space", events.get(0));
    }

    @Test
    public void stopWaitingForVideoOutlastsTheWriterMeetingTheLimit() throws Exception {
        // Never started. Its state is set by reflection, and the test thread calls writePackets
        // itself in place of a writer thread.
        FFmpegMuxer m = new FFmpegMuxer(new File(dir, "race.mp4").getPath());
        m.setRecordConfig(new MuxerParameters(new StreamConfig()));
        SdkTestBase.setField(m, "recording", true); // audio waits for the first key frame
        // The audio frame and the key frame share timestamp 1000, so the audio is within reach of
        // the key frame.
        Frame audio = Frame.obtainFrame(64), key = Frame.obtainFrame(64);
        audio.setLimit(64);
        audio.timestamp = 1000;
        key.setLimit(64);
        key.kind = 1;
        key.timestamp = 1000;
        ((Queue<Frame>) field(m, "audioQueue")).add(audio);
        ((Queue<Frame>) field(m, "videoQueue")).add(key);
        AtomicReference<Throwable> failed = new AtomicReference<>();
        Thread stopper = new Thread(() -> {
            try {
                m.stop();
            } catch (Throwable t) {
                failed.set(t);
            }
        });
        stopper.start();
        waitFor(() -> stopper.getState() == Thread.State.TIMED_WAITING); // waits for the video to drain
        FFmpegMuxer.onMaxLimitCallback(1);
        Method write = FFmpegMuxer.class.getDeclaredMethod("writePackets");
        write.setAccessible(true);
        write.invoke(m); // the writer's turn: audio opens at the key frame, then the limit is met
        stopper.join(10000);
        assertFalse(stopper.isAlive());
        // stop must return within the 10 s join and throw nothing, after the writer met the limit
        // while stop was waiting.
        assertNull(failed.get());
    }

    @Test
    public void gifStoppedAsItsWriterMeetsTheLimitEnds() throws Exception {
        VideoEncodeConfig v = new VideoEncodeConfig();
        v.width = 16;
        v.height = 16;
        v.frameRate = 15;
        VideoProcessor source = new VideoProcessor();
        // The processor feeds frames through its renderListener, which the muxer installs when
        // given the processor.
        GIFMuxer m = new GIFMuxer(new File(dir, "limit").getPath());
        m.setProcessor(source).setVideoEncoder(new FeedEncoder(), v);
        StreamConfig config = new StreamConfig();
        config.recordVideoType = SPManager.VideoType.TYPE_GIF; // at most 1 s
        m.setRecordConfig(new MuxerParameters(config));
        m.start();
        // The muxer's writer thread, taken so its state can be polled.
        Thread writer = (Thread) field(m, "thread");
        Thread stopper = new Thread(m::stop);
        Frame frame = Frame.obtainFrame(384);
        frame.setLimit(384);
        synchronized (Muxer.class) { // holds the writer at its clock, with a frame in hand
            // Moves the start 10 s into the past, so once released the writer sees elapsed time
            // far beyond the GIF limit.
            SdkTestBase.setField(m, "startTimeUs", System.nanoTime() / 1000 - 10000000); // 10 s in
            ((VideoProcessor.FrameListener) field(source, "renderListener")).onFrame(frame);
            waitFor(() -> writer.getState() == Thread.State.BLOCKED);
            stopper.start();
            waitFor(() -> stopper.getState() == Thread.State.WAITING); // joining the writer
        }
        stopper.join(5000);
        assertFalse(stopper.isAlive());
    }
}
