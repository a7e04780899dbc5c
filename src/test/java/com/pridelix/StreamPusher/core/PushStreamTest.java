/*
 * Tests of pushing, custom frames, recording and setConfig with a 320x240 (W x H) custom video
 * source. Public SPManager calls are queued and then refused by the licence with error 2105. The
 * other tests call PushManager's private "...Indeed" methods by reflection to run the work behind
 * that check. Frames go in through pushFrames or pushYuvFrame. Results are observed in the state
 * and error lists and in private fields of videoSource and rtmpPusher.
 */
package com.pridelix.StreamPusher.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.ImageFormat;

import com.pridelix.StreamPusher.PushManager;
import com.pridelix.StreamPusher.VideoProcessor;
import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.sdk.SPConfig;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.sdk.SPStreamPlayer;
import com.pridelix.StreamPusher.utils.AudioEffector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Push, custom frames, recording and setConfig: refused by the licence, then run behind it. */
@RunWith(RobolectricTestRunner.class)
public class PushStreamTest extends SdkTestBase {
    static final String URL = "rtmp://127.0.0.1/app/stream";

    @Test
    public void licenceRefusesGatedCommandsAndThePlayer() throws Exception {
        init(customConfig(URL));

        // Each call returns true because it is only queued; the refusal arrives later as a 2105
        // error.
        assertTrue(SPManager.startPushStream());
        assertTrue(SPManager.startRecord(SPManager.OutputFormat.MUXER_OUTPUT_MPEG_4));
        assertTrue(SPManager.setConfig(SPManager.getConfig()));
        // The player is refused too, making four refusals in all.
        SPStreamPlayer player = new SPStreamPlayer();
        player.setDataSource(URL);
        player.start();
        drain();

        // awaitCount waits 200 ms past the fourth entry, so a fifth 2105 would make this fail.
        assertEquals(4, awaitCount(errors, 2105, 4));
        assertFalse(SPManager.getPushState().isPushing);
    }

    @Test
    public void pushBehindTheLicenceConnectsAndReportsSpeed() throws Exception {
        init(customConfig(URL));

        // Called directly, the start returns true and sets isPushing before any frame is sent.
        assertEquals(true, indeed("startPushStreamIndeed"));
        assertTrue(SPManager.getPushState().isPushing);
        // Frames are pushed before checking for 5301 (connected) and a positive number in 5302.
        pushFrames(60);
        assertEquals("Pushstream succeed", await(states, 5301));
        assertTrue(Integer.parseInt(await(states, 5302)) > 0);

        indeed("stopPushStreamIndeed");
        assertFalse(SPManager.getPushState().isPushing);
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void badUrlFailsToConnectAndStopsThePush() throws Exception {
        // A URL with no stream name is expected to fail with 3303 and then 3305, and the push then
        // stops.
        init(customConfig("rtmp://127.0.0.1/no-stream-name"));

        indeed("startPushStreamIndeed");
        await(errors, 3303);
        await(errors, 3305);
        waitFor("push stopped", 5000, () -> !SPManager.getPushState().isPushing);
    }

    @Test
    public void pushYuvFrameConvertsNv21AtItsOffsetAndPassesYuv420() throws Exception {
        init(customConfig(URL));
        List<byte[]> got = new CopyOnWriteArrayList<>();
        // The listener copies only each frame's live region, from position for remaining bytes.
        VideoProcessor source = (VideoProcessor) field(PushManager.getInstance(), "videoSource");
        source.setRenderListener(new VideoProcessor.FrameListener() {
            @Override
            public void onFrame(Frame frame) {
                got.add(Arrays.copyOfRange(frame.getData(), frame.getPosition(), frame.getPosition() + frame.remaining()));
            }
        });
        // With W x H = 76800 luma bytes, the NV21 frame is 115200 bytes. It is placed at offset 5
        // to check that the offset is honoured.
        int ySize = W * H, off = 5;
        byte[] nv21 = new byte[off + ySize * 3 / 2];
        for (int i = 0; i < ySize; i++) nv21[off + i] = (byte) i;
        // NV21 chroma is interleaved V,U pairs over ySize/2 = 38400 bytes, here V = 200 and U =
        // 50.
        for (int i = 0; i < ySize / 2; i += 2) {
            nv21[off + ySize + i] = (byte) 200; // V
            nv21[off + ySize + i + 1] = (byte) 50; // U
        }

        assertTrue(SPManager.pushYuvFrame(ImageFormat.NV21, nv21, off, ySize * 3 / 2, 0));
        byte[] i420 = got.get(0);
        // The luma plane passes through unchanged.
        assertArrayEquals(Arrays.copyOfRange(nv21, off, off + ySize), Arrays.copyOf(i420, ySize));
        // In I420, the U plane (ySize/4 = 19200 bytes) starts at ySize, and the V plane starts at
        // ySize + 19200.
        assertEquals(50, i420[ySize]); // U plane first
        assertEquals((byte) 200, i420[ySize + ySize / 4]);

        byte[] yuv = new byte[3 + ySize * 3 / 2];
        yuv[3] = 7;
        // A YUV_420_888 frame is passed on as is from offset 3; yuv[3] = 7 marks its first byte.
        assertTrue(SPManager.pushYuvFrame(ImageFormat.YUV_420_888, yuv, 3, ySize * 3 / 2, 33));
        assertArrayEquals(Arrays.copyOfRange(yuv, 3, yuv.length), got.get(1));
        try {
            // An unsupported format throws synchronously instead of returning false.
            SPManager.pushYuvFrame(ImageFormat.JPEG, yuv, 0, yuv.length, 66);
            fail("JPEG accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void pushH264FrameKeepsItsParameterSets() throws Exception {
        init(customConfig(URL));
        // Annex B units with 4-byte start codes: SPS has NAL header 0x67 and PPS has 0x68. The
        // 150-byte idr array starts with 0,0,0,1 and header 0x65.
        byte[] sps = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 1, 2, 3};
        byte[] pps = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
        byte[] idr = new byte[150];
        idr[3] = 1;
        idr[4] = 0x65;
        byte[] annexB = new byte[sps.length + pps.length + idr.length];
        System.arraycopy(sps, 0, annexB, 0, sps.length);
        System.arraycopy(pps, 0, annexB, sps.length, pps.length);
        System.arraycopy(idr, 0, annexB, sps.length + pps.length, idr.length);

        assertTrue(SPManager.pushH264Frame(annexB, 0, annexB.length, 0));
        Object pusher = field(PushManager.getInstance(), "rtmpPusher");
        // The pusher keeps the SPS and PPS with their start codes, exactly as given.
        assertArrayEquals(sps, (byte[]) field(pusher, "sps"));
        assertArrayEquals(pps, (byte[]) field(pusher, "pps"));
    }

    @Test
    public void recordsMp4FlvAndGif() throws Exception {
        init(customConfig(URL));
        File dir = new File(AudioEffector.getStorageDir(app), "Recorder");
        // Registers block counts for the Recorder directory with Robolectric's StatFs shadow.
        ShadowStatFs.registerStats(dir, 200000, 200000, 200000);
        indeed("startPushStreamIndeed");

        String[] ends = {".mp4", ".flv", ".gif"};
        // Formats 0, 1 and 2 are expected to produce .mp4, .flv and .gif files; the GIF round
        // pushes only 10 frames.
        for (int format = 0; format < 3; format++) {
            // Cleared so that await(states, 1002) sees only this round's finished-recording
            // message.
            states.clear();
            assertEquals(true, indeed("startRecordIndeed", format));
            pushFrames(format == 2 ? 10 : 60);
            assertEquals(true, indeed("stopRecordIndeed"));
            String msg = await(states, 1002);
            assertTrue(msg, msg.matches("path:.*" + ends[format] + " size:\\d+ duration:\\d+"));
            // substring(5) skips "path:", and the path ends just before " size:".
            File out = new File(msg.substring(5, msg.indexOf(" size:")));
            assertTrue(out.length() > 0);
            assertEquals(dir, out.getParentFile());
        }
        indeed("stopPushStreamIndeed");
    }

    @Test
    public void setConfigBehindTheLicenceAppliesItsSettings() throws Exception {
        init(customConfig(URL));
        // setConfig is given a new URL, a bitrate of 921600, 15 fps, a 20000 record limit and an
        // enabled SOCKS5 proxy.
        SPConfig config = SPManager.getConfig().setRtmpUrl("rtmp://127.0.0.1/app/other")
                .setVideoBitrate(900 * 1024).setFps(15).setMaxRecordDuration(20000);
        SPConfig.Socks5Proxy proxy = config.getSocks5Proxy();
        proxy.enabled = true;
        proxy.ip = "127.0.0.1";
        config.setSocks5Proxy(proxy);

        indeed("setConfigIndeed", config);

        // 5308 reports the applied bitrate, 900 * 1024 = 921600.
        assertEquals(String.valueOf(900 * 1024), await(states, 5308));
        SPConfig now = SPManager.getConfig();
        assertEquals("rtmp://127.0.0.1/app/other", now.getRtmpUrl());
        assertEquals(15, now.getFps());
        assertEquals(20000, now.getMaxRecordDuration());
        assertTrue(now.getSocks5Proxy().enabled);
        // The new URL must also reach the pusher, not only the config.
        assertEquals("rtmp://127.0.0.1/app/other", field(field(PushManager.getInstance(), "rtmpPusher"), "url"));
    }
}
