package com.pridelix.StreamPusher.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pridelix.StreamPusher.PushManager;
import com.pridelix.StreamPusher.sdk.SPManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PushManager's command rules: one pending command per code, sticky commands, authentication. */
@RunWith(RobolectricTestRunner.class)
public class CommandRulesTest extends SdkTestBase {

    @Test
    public void aPendingCommandCodeIsRefusedUntilItRunsButStickyOnesAreNot() throws Exception {
        init(customConfig("rtmp://127.0.0.1/app/stream"));

        // authenticate() shares the manager's monitor: holding it stops the command thread at
        // its first gated command (2) while the next ones wait in the queue.
        synchronized (PushManager.getInstance()) {
            assertTrue(SPManager.stopPushStream());
            assertTrue(SPManager.startPushStream());
            assertFalse(SPManager.startPushStream());
            assertTrue(PushManager.getInstance().release());
            assertTrue(PushManager.getInstance().release());
        }
        drain();
        assertTrue(SPManager.startPushStream()); // ran, so accepted again
        drain();
        assertEquals(3, awaitCount(errors, 2105, 3));
    }

    @Test
    public void authenticateNeedsAppIdAndKeyThenTheLicence() throws Exception {
        setField(PushManager.getInstance(), "validParam", null);
        init(customConfig("rtmp://127.0.0.1/app/stream").setAppIdAndAuthKey("app", ""));

        SPManager.startPushStream();
        drain();
        assertEquals("appId or authKey is empty", await(errors, 1101));
        assertEquals(0, count(errors, 2105));

        init(customConfig("rtmp://127.0.0.1/app/stream"));
        SPManager.startPushStream();
        drain();
        assertEquals("authenticate error", await(errors, 2105));
        assertFalse(SPManager.getPushState().isPushing);
    }
}
