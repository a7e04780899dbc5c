/*
 * Pairs an event with its target subscriber while it is queued in an AsyncPoster.
 */
package com.pridelix.StreamPusher.event;

public final class PendingPost {
    Event event;
    Subscriber subscription;

    public PendingPost(Event event, Subscriber subscriber) {
        this.event = event;
        this.subscription = subscriber;
    }
}
