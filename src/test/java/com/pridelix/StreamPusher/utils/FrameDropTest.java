/*
 * Tests FrameAbandoner's rate-based dropping and NetworkEstimator's drop levels and queue pruning.
 * FrameAbandoner first counts frames without dropping any, then uses the rate over the Robolectric
 * clock's elapsed time to choose a drop pattern. NetworkEstimator is a singleton whose level
 * depends on earlier calls, so the calls within each test must keep their order.
 */
package com.pridelix.StreamPusher.utils;

import static org.junit.Assert.assertEquals;

import com.pridelix.StreamPusher.pool.Frame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/** FrameAbandoner's probe-then-drop rules and NetworkEstimator's drop levels. */
@RunWith(RobolectricTestRunner.class)
public class FrameDropTest {

    /** 50 frames over spanMs, then the drop pattern of the next 6 ("X" = dropped). */
    private static String pattern(int targetFps, long spanMs) {
        // The first 50 calls never drop; advancing the clock by spanMs then sets the probed rate
        // to 50 frames over that span.
        FrameAbandoner abandoner = new FrameAbandoner(targetFps);
        for (int i = 0; i < 50; i++) assertEquals(false, abandoner.shouldDropFrame());
        ShadowSystemClock.advanceBy(Duration.ofMillis(spanMs));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 6; i++) out.append(abandoner.shouldDropFrame() ? 'X' : '-');
        return out.toString();
    }

    @Test
    public void abandonerDropsWhatTheProbedRateExceedsTheTarget() {
        // 50 frames in 4 s is 12.5 fps, under the target of 15.
        assertEquals("------", pattern(15, 4000)); // 12.5 fps: nothing to drop
        // 50 frames in 2 s is 25 fps; dropping one frame in three leaves about 16.7 fps.
        assertEquals("--X--X", pattern(15, 2000)); // 25 fps: drop 1 in every 3
        // 50 frames in 1 s is 50 fps; keeping one frame in three leaves about 16.7 fps.
        assertEquals("XX-XX-", pattern(15, 1000)); // 50 fps: keep 1 in every 3
    }

    @Test
    public void dropLevelFollowsTheFrameDelayAndHoldsBetweenOneAndTwoSeconds() {
        NetworkEstimator estimator = NetworkEstimator.getInstance();
        assertEquals(0, estimator.estimateDropLevel(500));
        // 1500 ms from level 0 stays at 0: the level only rises above 2000 ms.
        assertEquals(0, estimator.estimateDropLevel(1500));
        assertEquals(32, estimator.estimateDropLevel(2001));
        // 1500 ms after reaching level 32 keeps 32, so between one and two seconds the level
        // holds.
        assertEquals(32, estimator.estimateDropLevel(1500));
        assertEquals(128, estimator.estimateDropLevel(20001));
        // 1000 ms brings the level back to 0.
        assertEquals(0, estimator.estimateDropLevel(1000));
    }

    private static Frame frame(int kind) {
        Frame f = Frame.obtainFrame(16);
        f.kind = kind;
        return f;
    }

    @Test
    public void dropFramesRemovesMoreAsTheLevelRises() {
        NetworkEstimator estimator = NetworkEstimator.getInstance();
        Frame p0 = frame(0), key = frame(1), p1 = frame(0), audio = frame(10);
        Queue<Frame> queue = new LinkedList<>(List.of(p0, key, p1, audio));

        // Level 31 is below the first threshold of 32, so nothing is removed.
        estimator.dropFrames(31, queue);
        assertEquals(List.of(p0, key, p1, audio), queue);
        estimator.dropFrames(32, queue); // non-key video after a key frame
        // The P frame before the key frame stays; only p1, after it, goes.
        assertEquals(List.of(p0, key, audio), queue);
        estimator.dropFrames(64, queue); // all video
        assertEquals(List.of(audio), queue);
        estimator.dropFrames(128, queue); // everything
        assertEquals(0, queue.size());
    }
}
