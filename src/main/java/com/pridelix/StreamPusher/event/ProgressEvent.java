/*
 * Event tagged with its simple class name, so EventBus delivers it to subscribers of that type.
 */
package com.pridelix.StreamPusher.event;

public class ProgressEvent extends Event {
    private ProgressEvent(int eventId) {
        super(eventId);
        this.eventType = getClass().getSimpleName();
    }

    public static ProgressEvent create(int eventId) {
        return new ProgressEvent(eventId);
    }
}
