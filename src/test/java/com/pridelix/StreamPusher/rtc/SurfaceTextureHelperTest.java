/*
 * Drives SurfaceTextureHelper with a real EGL context and simulated camera frames. It checks three
 * rules: frames reach the listener on the helper's own thread, a second frame waits until the
 * first is returned, and dispose ends the helper thread only after the frame in use comes back.
 * The test leans on the order of calls: deliver, hold, release through VideoRenderer, dispose,
 * then returnFrame.
 */
package com.pridelix.StreamPusher.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;

import com.pridelix.StreamPusher.core.SdkTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SurfaceTextureHelperTest {
    /** The camera's part: what the native side calls when a frame reaches the SurfaceTexture. */
    private static void cameraDrawsAFrame(SurfaceTexture st) throws Exception {
        // Calls SurfaceTexture's hidden static postEventFromNative through reflection, which is
        // how the frame-available path is reached without a real producer.
        Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
        post.setAccessible(true);
        post.invoke(null, new WeakReference<>(st));
    }

    @Test
    public void oneFrameAtATimeAndDisposeWaitsForTheFrameInUse() throws Exception {
        SurfaceTextureHelper helper = SurfaceTextureHelper.create("test helper", EglHelper.create().getContextHandle());
        // The helper's Looper thread is the one frames must arrive on, and its liveness shows when
        // disposal has finished.
        Thread helperThread = helper.getHandler().getLooper().getThread();
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        helper.startListening((texture, matrix, timestampNs) ->
                frames.add(texture + (Thread.currentThread() == helperThread ? " on helper" : " elsewhere")));
        // Reads the private OES texture id so the expected listener output, such as "5 on helper",
        // can be built.
        int texture = (Integer) SdkTestBase.field(helper, "oesTextureId");
        String expected = texture + " on helper";

        cameraDrawsAFrame(helper.getSurfaceTexture());
        assertEquals(expected, frames.poll(5, TimeUnit.SECONDS));
        cameraDrawsAFrame(helper.getSurfaceTexture());
        // While the first frame is unreturned the helper holds back the second, so nothing arrives
        // within 300 ms.
        assertNull("the first frame is still in use", frames.poll(300, TimeUnit.MILLISECONDS));

        VideoRenderer.RendererFrame frame = new VideoRenderer.RendererFrame();
        // A frame whose owner is the helper, so VideoRenderer.releaseFrame hands it back and the
        // held second frame is delivered.
        frame.update(640, 480, 0, texture, new float[16], helper);
        VideoRenderer.releaseFrame(frame);
        assertEquals(expected, frames.poll(5, TimeUnit.SECONDS));

        helper.dispose();
        // Only a short wait here: the second frame is still in use, so the thread must still be
        // alive after it.
        helperThread.join(300);
        assertTrue("released only once the frame in use comes back", helperThread.isAlive());
        // Returning the frame in use lets the pending dispose finish and the Looper thread exit.
        helper.returnFrame();
        helperThread.join(5000);
        assertFalse(helperThread.isAlive());
    }
}
