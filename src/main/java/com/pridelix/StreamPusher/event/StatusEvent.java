/*
 * Event tagged with its simple class name; subscribers registered under that name receive it.
 */
package com.pridelix.StreamPusher.event;

public class StatusEvent extends Event {
    private StatusEvent(int eventId) {
        super(eventId);
        this.eventType = getClass().getSimpleName();
    }

    public static StatusEvent create(int eventId) {
        return new StatusEvent(eventId);
    }
}
