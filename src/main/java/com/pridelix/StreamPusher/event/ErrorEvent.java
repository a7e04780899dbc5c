/*
 * Event tagged with the name ErrorEvent, so only subscribers registered under that type receive
 * it.
 */
package com.pridelix.StreamPusher.event;

public class ErrorEvent extends Event {
    private ErrorEvent(int eventId) {
        super(eventId);
        this.eventType = ErrorEvent.class.getSimpleName();
    }

    public static ErrorEvent create(int eventId) {
        return new ErrorEvent(eventId);
    }
}
