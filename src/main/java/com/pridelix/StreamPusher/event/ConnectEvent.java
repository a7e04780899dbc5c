/*
 * Event whose type tag, its simple class name, selects the subscribers EventBus dispatches it to.
 */
package com.pridelix.StreamPusher.event;

public class ConnectEvent extends Event {
    private ConnectEvent(int eventId) {
        super(eventId);
        this.eventType = getClass().getSimpleName();
    }

    public static ConnectEvent create(int eventId) {
        return new ConnectEvent(eventId);
    }
}
