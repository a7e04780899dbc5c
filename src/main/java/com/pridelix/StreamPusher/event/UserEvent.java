/*
 * Event with an optional once-only guard: a non-sticky UserEvent records its code in a shared
 * table when posted, and a later post of the same code is refused until removeFromTable clears it.
 * Events built with sticky true skip the table and always post; they are not stored as bus sticky
 * events.
 */
package com.pridelix.StreamPusher.event;

import android.util.SparseArray;

import com.pridelix.StreamPusher.utils.ALog;

public class UserEvent extends Event {
    private static SparseArray eventTable;
    private boolean sticky = false;

    static {
        eventTable = new SparseArray();
    }

    private UserEvent(int eventId) {
        super(eventId);
        this.eventType = UserEvent.class.getSimpleName();
    }

    private UserEvent(int eventId, boolean sticky) {
        super(eventId);
        this.eventType = UserEvent.class.getSimpleName();
        this.sticky = sticky;
    }

    public static UserEvent create(int eventId) {
        return new UserEvent(eventId);
    }

    public static UserEvent createSticky(int eventId, boolean sticky) {
        return new UserEvent(eventId, sticky);
    }

    public static void removeFromTable(int eventId) {
        synchronized (eventTable) {
            eventTable.remove(eventId);
        }
    }

    /**
     * Check and insert happen under one lock, so two threads posting the same code cannot both
     * pass; delivery itself runs outside the lock.
     */
    public final boolean post() {
        if (!this.sticky) {
            synchronized (eventTable) {
                Event existedEvent = (Event) eventTable.get(this.code);
                if (existedEvent != null) {
                    ALog.e("UserEvent", new StringBuilder("excessive, event id : ").append(existedEvent.code).toString());
                    return false;
                }
                eventTable.put(this.code, this);
            }
        }
        EventBus.getDefault().post(this);
        return true;
    }
}
