/*
 * Base event with a numeric code, a type tag that selects subscribers, and optional text and
 * payload; post and postSticky hand it to the shared EventBus.
 */
package com.pridelix.StreamPusher.event;

import android.os.SystemClock;

public class Event {
    public final Integer code;
    public String eventType = "";
    public String description = "";
    public Object payload = null;
    /**
     * -1 means no delay was set, and postSticky treats it as already expired.
     */
    public long expireTime = -1;

    protected Event(int eventId) {
        this.code = eventId;
    }

    public final Event delayBy(long delayMs) {
        this.expireTime = SystemClock.elapsedRealtime() + delayMs;
        return this;
    }

    public boolean post() {
        EventBus.getDefault().post(this);
        return true;
    }

    public final boolean postSticky() {
        return EventBus.getDefault().postSticky(this);
    }
}
