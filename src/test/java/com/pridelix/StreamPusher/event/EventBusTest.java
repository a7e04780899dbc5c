/*
 * Tests the process-wide EventBus through its shared default instance. Each test registers
 * anonymous Subscribers for a type string and a thread mode, posts events, and asserts what the
 * callbacks collected. Subscribers are never unregistered, so they stay on the singleton for the
 * rest of the run. Tests therefore route their events through their own type strings via typed,
 * and use codes not used in other tests. Distinct codes keep an entry that one test leaves in
 * UserEvent's static once-per-code table from suppressing a post in another test.
 */
package com.pridelix.StreamPusher.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** The process-wide bus: routing by type string, UserEvent's once-per-code table, stickies, thread modes. */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {
    /**
     * The same singleton that subscribe registers on, so posts made through this field reach those
     * subscribers.
     */
    private final EventBus bus = EventBus.getDefault();

    /**
     * Wraps the Consumer in an anonymous Subscriber and registers it at once. setEventType and
     * setThreadMode are chained, so each returns the subscriber itself. Nothing removes the
     * registration later.
     */
    private static void subscribe(String type, Subscriber.ThreadMode mode, final Consumer<Event> onEvent) {
        EventBus.getDefault().register(new Subscriber() {
            public void onEvent(Event event) {
                onEvent.accept(event);
            }
        }.setEventType(type).setThreadMode(mode));
    }

    /** An event routed to its own type string, so the singleton's other subscribers never see it. */
    private static Event typed(String type, int code) {
        // ErrorEvent.create supplies a concrete event with the code set. Overwriting the public
        // eventType field then makes dispatch go by the given string instead.
        Event e = ErrorEvent.create(code);
        e.eventType = type;
        return e;
    }

    @Test
    public void nonStickyUserEventPostsOncePerCodeUntilRemoved() {
        List<Integer> got = new CopyOnWriteArrayList<>();
        subscribe("UserEvent", Subscriber.ThreadMode.POSTING, e -> got.add(e.code));

        // Trace for code 9001: the first non-sticky post returns true and is delivered. The second
        // is refused (false) and is not delivered. The sticky one bypasses the table and is
        // delivered. After removeFromTable a non-sticky post passes again. That makes three
        // deliveries in all.
        assertTrue(UserEvent.createSticky(9001, false).post());
        assertFalse(UserEvent.createSticky(9001, false).post());
        assertTrue(UserEvent.createSticky(9001, true).post()); // the sticky flag skips the table
        UserEvent.removeFromTable(9001);
        assertTrue(UserEvent.createSticky(9001, false).post());
        assertEquals(List.of(9001, 9001, 9001), got);
    }

    @Test
    public void createdEventsCarryTheirOwnCode() {
        List<Integer> got = new CopyOnWriteArrayList<>();
        subscribe("UserEvent", Subscriber.ThreadMode.POSTING, e -> got.add(e.code));
        subscribe("StatusEvent", Subscriber.ThreadMode.POSTING, e -> got.add(e.code));

        // Both posts return true because their codes differ. The StatusEvent goes to the
        // "StatusEvent" subscriber only. The list order also shows that each POSTING delivery
        // happens before post returns.
        assertTrue(UserEvent.create(9011).post());
        assertTrue(UserEvent.create(9012).post());
        StatusEvent.create(9013).post();
        assertEquals(List.of(9011, 9012, 9013), got);
    }

    @Test
    public void stickyIsReplacedOnlyAfterItsDelay() {
        List<Event> got = new CopyOnWriteArrayList<>();
        subscribe("sticky", Subscriber.ThreadMode.POSTING, got::add);
        // Only first carries a delay (500 ms). second and third share its code 7001, while other
        // uses 7002.
        Event first = typed("sticky", 7001).delayBy(500), second = typed("sticky", 7001), third = typed("sticky", 7001);
        Event other = typed("sticky", 7002);

        assertTrue(bus.postSticky(first));
        // At 499 ms the 500 ms delay of first has not run out, so a sticky of the same code is
        // refused and never delivered.
        ShadowSystemClock.advanceBy(Duration.ofMillis(499));
        assertFalse(bus.postSticky(second));
        assertTrue(bus.postSticky(other)); // another code is not held back
        // This brings the clock to exactly 500 ms, which ends first's hold, so second now replaces
        // it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertTrue(bus.postSticky(second));
        assertTrue(bus.postSticky(third)); // no delay: replaced at once
        // The refused attempt with second at 499 ms does not appear; only the accepted posts are
        // delivered, in acceptance order.
        assertEquals(List.of(first, other, second, third), got);
    }

    @Test
    public void postingRunsOnTheCallerAndQueuesPostsMadeInsideACallback() {
        List<String> log = new CopyOnWriteArrayList<>();
        subscribe("posting", Subscriber.ThreadMode.POSTING, e -> {
            log.add("in" + e.code + Thread.currentThread().getName());
            // The nested post must not run inside this callback. The expected log shows it queued
            // and delivered after out1, on the same caller thread.
            if (e.code == 1) EventBus.getDefault().post(typed("posting", 2));
            log.add("out" + e.code);
        });

        bus.post(typed("posting", 1));
        String me = Thread.currentThread().getName();
        assertEquals(List.of("in1" + me, "out1", "in2" + me, "out2"), log);
    }

    @Test
    public void singleRunsInOrderOnOneThreadAndMultiRunsTwoAtOnce() throws Exception {
        List<String> single = new CopyOnWriteArrayList<>();
        // Counts the 20 deliveries, which arrive on another thread, so the test can wait for them
        // with a bound.
        CountDownLatch singleDone = new CountDownLatch(20);
        subscribe("single", Subscriber.ThreadMode.SINGLE, e -> {
            single.add(e.code + "@" + Thread.currentThread().getName());
            singleDone.countDown();
        });
        for (int i = 0; i < 20; i++) bus.post(typed("single", i));
        assertTrue(singleDone.await(5, TimeUnit.SECONDS));
        // Takes the thread name from the first delivery. The loop below requires every one of the
        // 20 to have run on that thread in posting order.
        String thread = single.get(0).split("@")[1];
        assertNotEquals(Thread.currentThread().getName(), thread);
        for (int i = 0; i < 20; i++) assertEquals(i + "@" + thread, single.get(i));

        // Both MULTI callbacks must be running together to pass the barrier.
        CyclicBarrier together = new CyclicBarrier(2);
        CountDownLatch multiDone = new CountDownLatch(2);
        subscribe("multi", Subscriber.ThreadMode.MULTI, e -> {
            try {
                // With one-at-a-time dispatch the first callback would wait here alone until the 5
                // s timeout. It would throw before counting down, and multiDone would fall short.
                together.await(5, TimeUnit.SECONDS);
                multiDone.countDown();
            } catch (Exception ignored) {
            }
        });
        bus.post(typed("multi", 1));
        bus.post(typed("multi", 2));
        // Six seconds outlasts the barrier's five-second timeout, so serial dispatch shows up as a
        // false result rather than a hang.
        assertTrue(multiDone.await(6, TimeUnit.SECONDS));
    }
}
