/*
 * Tests VideoSwEncoder, the encoder used for encoderMode 1. The first test feeds raw frames
 * through a Sink and records each encoded frame's kind; while started is set, output is held back
 * until the next key frame. The second test runs the whole SDK in soft mode, pushes NV21 frames
 * through SPManager.pushYuvFrame and waits until the RTMP pusher has counted ten video frames,
 * with release in finally.
 */
package com.pridelix.StreamPusher.video;

import static com.pridelix.StreamPusher.core.SdkTestBase.drain;
import static com.pridelix.StreamPusher.core.SdkTestBase.field;
import static com.pridelix.StreamPusher.core.SdkTestBase.indeed;
import static com.pridelix.StreamPusher.core.SdkTestBase.setField;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.os.Looper;

import com.pridelix.StreamPusher.PushManager;
import com.pridelix.StreamPusher.VideoProcessor;
import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.sdk.OnErrorListener;
import com.pridelix.StreamPusher.sdk.SPConfig;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.sdk.SPSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The software encoder (encoderMode 1) over the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoSwEncoderTest {
    static class Sink extends VideoProcessor {
        /**
         * Pushes one frame of the given size, filled with 0x55, to the encoder through the
         * processor's listener.
         */
        void push(int size) {
            Frame f = Frame.obtainFrame(size);
            f.setLimit(size);
            Arrays.fill(f.getData(), 0, size, (byte) 0x55);
            listener.onFrame(f);
        }
    }

    @Test
    public void outputWaitsForAKeyFrameWhileStarted() throws Exception {
        Class.forName(PushManager.class.getName()); // loads the native stand-ins
        VideoEncodeConfig c = new VideoEncodeConfig();
        c.width = 64;
        c.height = 48;
        c.frameRate = 5; // a key frame every 5 frames
        c.bitrate = 400000;
        VideoSwEncoder encoder = new VideoSwEncoder(c);
        assertTrue(encoder.isReady());
        // The low five bits of the first byte are the H.264 NAL unit type: 7 for an SPS, 8 for a
        // PPS.
        assertEquals(7, c.spsBytes[0] & 0x1F);
        assertEquals(8, c.ppsBytes[0] & 0x1F);

        Sink sink = new Sink();
        List<Integer> kinds = new CopyOnWriteArrayList<>();
        encoder.setSink(sink);
        // Kind 1 marks a key frame: with a key frame every 5 frames, frames 0 and 5 give 1, and
        // frames 1 and 6 give 0.
        encoder.setListener(frame -> kinds.add(frame.kind));
        encoder.start();
        try {
            Object queue = field(encoder, "mVideoFrames");
            for (int i = 0; i < 7; i++) {
                if (i == 2) setField(encoder, "started", true); // as after a restart: wait for a key frame
                // One 4:2:0 frame of 64x48, 64*48*3/2 = 4608 bytes.
                sink.push(64 * 48 * 3 / 2);
                long end = System.currentTimeMillis() + 5000;
                while (!((java.util.Queue<?>) queue).isEmpty() && System.currentTimeMillis() < end) Thread.sleep(5);
                Thread.sleep(50);
            }
        } finally {
            encoder.stop();
        }
        // frames 2-4 are dropped; frame 5 is the next key frame
        assertEquals(Arrays.asList(1, 0, 1, 0), kinds);
    }

    @Test
    public void liveEncodingInMode1ReachesThePusher() throws Exception {
        List<String> errors = new CopyOnWriteArrayList<>();
        PushManager.appContext = null;
        SPManager.setOnErrorListener((OnErrorListener) (code, msg) -> errors.add(code + " " + msg));
        // 320x240 matches the NV21 buffer built below: 320*240*3/2 = 115200 bytes.
        SPManager.VideoResolution.VIDEO_RESOLUTION_CUSTOM.setWidth(320);
        SPManager.VideoResolution.VIDEO_RESOLUTION_CUSTOM.setHeight(240);
        SPManager.init(RuntimeEnvironment.getApplication(), SPManager.getConfig()
                .setRtmpUrl("rtmp://127.0.0.1/app/stream").setAppIdAndAuthKey("app", "key")
                .setSurfaceView(new SPSurfaceView(RuntimeEnvironment.getApplication()))
                .setEncoderMode(SPConfig.ENCODER_MODE_SOFT).setHasAudioSource(false)
                .setVideoResolution(SPManager.VideoResolution.VIDEO_RESOLUTION_CUSTOM, SPManager.VideoRatio.RATIO_4_3, true));
        // drain and then idling the main looper let the asynchronous parts of init finish before
        // the encoder is checked.
        drain();
        shadowOf(Looper.getMainLooper()).idle();
        try {
            PushManager pm = PushManager.getInstance();
            assertTrue(field(pm, "videoEncoder") instanceof VideoSwEncoder);
            VideoEncodeConfig params = (VideoEncodeConfig) field(pm, "videoParams");
            assertEquals("SPS from the init probe", 7, params.spsBytes[0] & 0x1F);
            indeed("startPushStreamIndeed");
            byte[] nv21 = new byte[320 * 240 * 3 / 2];
            Object pusher = field(pm, "rtmpPusher");
            long end = System.currentTimeMillis() + 10000;
            // Pushes a frame every 33 ms with timestamps i*33 until the pusher has counted 10
            // video frames or 10 s have passed.
            for (int i = 0; (Long) field(pusher, "brVideoFrameCount") < 10
                    && System.currentTimeMillis() < end; i++) {
                SPManager.pushYuvFrame(ImageFormat.NV21, nv21, 0, nv21.length, i * 33L);
                Thread.sleep(33);
            }
            assertTrue(errors.toString(), (Long) field(pusher, "brVideoFrameCount") >= 10);
            indeed("stopPushStreamIndeed");
        } finally {
            // Release runs even when an assertion fails, so SDK state does not carry over into
            // other tests.
            SPManager.release();
            drain();
        }
    }
}
