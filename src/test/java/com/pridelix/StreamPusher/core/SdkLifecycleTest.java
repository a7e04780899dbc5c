/*
 * Lifecycle tests through the public SPManager calls that do not need the licence. They cover init
 * with a camera and getConfig, permission and encoder-mode errors, and onResume/onPause/release
 * with a custom source. Results are read from the state and error lists filled by SdkTestBase's
 * listeners.
 */
package com.pridelix.StreamPusher.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;

import com.pridelix.StreamPusher.sdk.SPConfig;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.sdk.SPSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** getConfig/init, onResume/onPause/release and getPushState through SPManager (no licence). */
@RunWith(RobolectricTestRunner.class)
public class SdkLifecycleTest extends SdkTestBase {

    @Test
    public void initOpensCameraAndGetConfigReturnsWhatWasSet() throws Exception {
        // These three grants avoid the errors the next test expects when they are denied: 3342,
        // 3372 and 5311.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        // Both cameras exist, and init opens id 1, as the 5306 check shows.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 90);
        SPConfig config = SPManager.getConfig().setRtmpUrl("rtmp://127.0.0.1/app/stream")
                .setVideoResolution(SPManager.VideoResolution.VIDEO_RESOLUTION_360P, SPManager.VideoRatio.RATIO_16_9)
                .setSurfaceView(new SPSurfaceView(app)).setEncoderMode(SPConfig.ENCODER_MODE_SOFT)
                .setFps(20).setAutoBitrate(true).setVideoBitrate(600 * 1024);

        init(config);

        // 5310 carries a JSON size such as {"w":640,"h":360}.
        assertTrue(await(states, 5310).matches("\\{\"w\":\\d+,\"h\":\\d+\\}"));
        assertEquals("1", await(states, 5306)); // front camera (SPConfig's default id)
        assertTrue(errors.isEmpty());
        SPConfig back = SPManager.getConfig();
        assertEquals("rtmp://127.0.0.1/app/stream", back.getRtmpUrl());
        assertEquals(SPConfig.ENCODER_MODE_SOFT, back.getEncoderMode());
        assertEquals(20, back.getFps());
        assertEquals(600 * 1024, back.getVideoBitrate());
        assertTrue(back.isAutoBitrate()); // kept through StreamConfig.currentAutoBitrate
        assertFalse(back.isCustumVideoSource());
    }

    @Test
    public void initReportsDeniedPermissionsAndBadEncoderMode() throws Exception {
        // No permissions are granted, and 7 is not one of the encoder-mode constants, so init
        // reports one error for each problem.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 90);
        SPConfig config = SPManager.getConfig().setSurfaceView(new SPSurfaceView(app)).setEncoderMode(7)
                .setVideoResolution(SPManager.VideoResolution.VIDEO_RESOLUTION_360P, SPManager.VideoRatio.RATIO_16_9);

        init(config);

        await(errors, 3342); // CAMERA
        await(errors, 3372); // RECORD_AUDIO
        await(errors, 5311); // BLUETOOTH
        assertTrue(await(errors, 1101).contains("encoderMode =7"));
        // With CAMERA denied, no video is marked as present.
        assertFalse(SPManager.getPushState().hasVideo);
    }

    @Test
    public void resumePauseAndReleaseDriveTheSources() throws Exception {
        init(customConfig("rtmp://127.0.0.1/app/stream"));
        byte[] pcm = new byte[2048];
        // Audio is accepted before release; the same call is refused afterwards.
        assertTrue(SPManager.pushAudioFrame(pcm, 0, pcm.length, 0));

        SPManager.onResume();
        drain();
        SPManager.PushState state = SPManager.getPushState();
        // The push state reports the custom W x H set by customConfig.
        assertEquals(W, state.videoWidth);
        assertEquals(H, state.videoHeight);
        state.isPushing = true; // a copy
        assertFalse(SPManager.getPushState().isPushing);

        SPManager.onPause();
        // Release is queued after pause, and drain waits until both have run.
        SPManager.release();
        drain();
        assertFalse(SPManager.pushAudioFrame(pcm, 0, pcm.length, 0)); // audio chain released
        assertTrue(errors.isEmpty());
    }
}
