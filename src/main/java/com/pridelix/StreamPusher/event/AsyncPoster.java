/*
 * Runs subscriber callbacks off the posting thread: enqueue pairs an event with its subscriber in
 * a concurrent queue and submits this runnable to a two-thread pool, and each run polls one pair
 * and calls its onEvent.
 */
package com.pridelix.StreamPusher.event;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncPoster implements Runnable {
    protected ExecutorService executor;
    private Queue queue;

    public AsyncPoster(EventBus eventBus) {
        this.queue = new ConcurrentLinkedQueue();
        this.executor = Executors.newFixedThreadPool(2);
    }

    public final void enqueue(Subscriber subscription, Event event) {
        this.queue.offer(new PendingPost(event, subscription));
        this.executor.execute(this);
    }

    public void run() {
        // With two pool threads, two runs may deliver at the same time and in either order.
        PendingPost pendingPost = (PendingPost) this.queue.poll();
        if (pendingPost != null) {
            pendingPost.subscription.onEvent(pendingPost.event);
            return;
        }
        throw new IllegalStateException("No pending post available");
    }
}
