/*
 * Base for event handlers: a subscriber names the event type it wants and a thread mode, and
 * EventBus calls onEvent for each matching event.
 */
package com.pridelix.StreamPusher.event;

public abstract class Subscriber {
    private String eventType = "";
    private ThreadMode threadMode = ThreadMode.MULTI;

    /**
     * Set this before register, because EventBus files the subscriber under the value it reads
     * then.
     */
    public final Subscriber setEventType(String eventType) {
        this.eventType = eventType;
        return this;
    }

    public final String getEventType() {
        return this.eventType;
    }

    public final Subscriber setThreadMode(ThreadMode threadMode) {
        this.threadMode = threadMode;
        return this;
    }

    public final ThreadMode getThreadMode() {
        return this.threadMode;
    }

    public abstract void onEvent(Event event);

    public enum ThreadMode {
        POSTING,
        SINGLE,
        MULTI
    }
}
