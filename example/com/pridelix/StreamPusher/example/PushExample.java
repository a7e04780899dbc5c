/*
 * Runs one push session on the Robolectric host, in the order the SDK calls need: grant
 * permissions, size the custom resolution, build the config, register listeners, init, resume,
 * start, send frames, read state, then pause and release. The error listener and the test thread
 * share one latch, so the test waits for the ERROR_AUTH_FAILED callback before it sends frames.
 * SPManager is used through static calls only, so the listeners and the config live in the SDK's
 * own state and not in the test.
 */
package com.pridelix.StreamPusher.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.ImageFormat;
import android.os.Looper;

import com.pridelix.StreamPusher.sdk.OnErrorListener;
import com.pridelix.StreamPusher.sdk.SPConfig;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.sdk.SPSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's part of a live push, run on the Robolectric host: view, config, listeners, init,
 * onResume, startPushStream (refused by the licence stand-in with 2105), a few custom frames,
 * the push state, onPause and release.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void pushWithCustomFrames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What the user grants at the app's permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH);

        // The custom resolution constant is resized before setVideoResolution is given it, so the
        // config is built from 320x240.
        SPSurfaceView view = new SPSurfaceView(app);
        int width = 320, height = 240;
        SPManager.VideoResolution.VIDEO_RESOLUTION_CUSTOM.setWidth(width);
        SPManager.VideoResolution.VIDEO_RESOLUTION_CUSTOM.setHeight(height);

        SPConfig config = SPManager.getConfig();
        config.setRtmpUrl("rtmp://127.0.0.1/live/example")
                .setAppIdAndAuthKey("example-app-id", "example-auth-key")
                .setSurfaceView(view)
                .setEncoderMode(SPConfig.ENCODER_MODE_SOFT)
                .setVideoResolution(SPManager.VideoResolution.VIDEO_RESOLUTION_CUSTOM, SPManager.VideoRatio.RATIO_4_3, true)
                .setHasAudioSource(false);

        // Count 1: the first ERROR_AUTH_FAILED callback opens the latch, and any later ones change
        // nothing.
        final CountDownLatch refused = new CountDownLatch(1);
        SPManager.setOnStateListener(new SPManager.OnStateListener() {
            @Override
            public void onState(int what, String msg) {
                System.out.println("onState " + what + " " + msg);
            }
        });
        SPManager.setOnErrorListener(new OnErrorListener() {
            @Override
            public void onError(int code, String msg) {
                System.out.println("onError " + code + " " + msg);
                // Only this code releases the latch; every other error is printed and the wait
                // goes on.
                if (code == SPManager.ERROR_AUTH_FAILED) {
                    refused.countDown();
                }
            }
        });

        SPManager.init(app, config);
        // Runs the tasks init posted to the main looper before onResume is called.
        shadowOf(Looper.getMainLooper()).idle();
        SPManager.onResume();

        System.out.println("startPushStream posted: " + SPManager.startPushStream());
        // await returns false if 10 seconds pass without the error; the test goes on either way
        // and asserts nothing.
        System.out.println("2105 received: " + refused.await(10, TimeUnit.SECONDS));

        // Custom NV21 frames: a grey picture, one every 66 ms of stream time.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 0x80);
        // Each frame is 320*240*3/2 = 115200 bytes: the 76800-byte Y plane then the interleaved
        // chroma; timestamps run 0, 66, 132, 198, 264.
        for (int i = 0; i < 5; i++) {
            // Offset 0 and the full length hand over the whole array as one frame.
            System.out.println("pushYuvFrame " + i + ": " + SPManager.pushYuvFrame(ImageFormat.NV21, frame, 0, frame.length, i * 66L));
        }

        SPManager.PushState state = SPManager.getPushState();
        System.out.println("push state: isPushing=" + state.isPushing + " hasVideo=" + state.hasVideo
                + " hasAudio=" + state.hasAudio + " video=" + state.videoWidth + "x" + state.videoHeight);

        // onPause comes before release, the reverse of init then onResume.
        SPManager.onPause();
        SPManager.release();
        // The sleep gives other threads time to finish, and idle then runs whatever release posted
        // to the main looper.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("released");
    }
}
