/*
 * Process-wide publish-subscribe hub: subscribers register under a type-name string, and a posted
 * event goes to every subscriber listed under its eventType. Each thread drains its own queue, so
 * an event posted from inside a POSTING callback runs after the current delivery instead of
 * recursively. A subscriber's thread mode picks direct delivery, a single-thread executor or a
 * two-thread pool. Sticky posting keeps one event per code and refuses a replacement until the
 * stored one expires.
 */
package com.pridelix.StreamPusher.event;

import android.os.SystemClock;

import com.pridelix.StreamPusher.utils.ALog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {
    /**
     * volatile lets the double-checked locking in getDefault hand other threads a fully built bus.
     */
    private static volatile EventBus instance = null;
    private final AsyncPoster asyncPoster;
    private final ThreadLocal currentPostingState = new ThreadLocal<PostingState>() {
        protected final PostingState initialValue() {
            return new PostingState();
        }
    };
    private final AsyncPoster singleThreadPoster;
    private final Map stickyEvents;
    /**
     * Maps a type name to a copy-on-write subscriber list; reads and writes lock on the map
     * itself.
     */
    private final Map subscriptionsByType;

    static final class PostingState {
        final List eventQueue = new ArrayList();
        boolean posting;

        PostingState() {
        }
    }

    private EventBus() {
        this.subscriptionsByType = new HashMap();
        this.asyncPoster = new AsyncPoster(this);
        this.singleThreadPoster = new SingleThreadPoster(this);
        this.stickyEvents = new ConcurrentHashMap();
    }

    public static EventBus getDefault() {
        if (instance == null) {
            synchronized (EventBus.class) {
                if (instance == null) {
                    instance = new EventBus();
                }
            }
        }
        return instance;
    }

    public final void register(Subscriber subscriber) {
        CopyOnWriteArrayList familySubscriberList;
        synchronized (this.subscriptionsByType) {
            if (subscriber != null) {
                // Subscribers of one type share a list; registering an object twice lists it
                // twice, so it gets each event twice.
                familySubscriberList = (CopyOnWriteArrayList) this.subscriptionsByType.get(subscriber.getEventType());
                if (familySubscriberList == null) {
                    familySubscriberList = new CopyOnWriteArrayList();
                    this.subscriptionsByType.put(subscriber.getEventType(), familySubscriberList);
                }
                ALog.d("EventBus", new StringBuilder("register ").append(subscriber).append(", list size ").append(familySubscriberList.size()).toString());
                familySubscriberList.add(subscriber);
            }
        }
    }

    public final void post(Event event) {
        PostingState postingState = (PostingState) this.currentPostingState.get();
        List eventQueue = postingState.eventQueue;
        eventQueue.add(event);
        // On a nested post from this thread's own callback, the event just waits in the queue for
        // the loop already running.
        if (!postingState.posting) {
            postingState.posting = true;
            try {
                while (!eventQueue.isEmpty()) {
                    dispatch((Event) eventQueue.remove(0), postingState);
                }
            } finally {
                postingState.posting = false;
            }
        }
    }

    public final boolean postSticky(Event event) {
        synchronized (this.stickyEvents) {
            Event sticky = getSticky(event.code);
            // Example: the stored event expires at 5000 ms and the clock reads 4000, so the new
            // one is refused; from 5000 on it replaces the stored one. An event never delayed has
            // expireTime -1 and is always replaceable.
            if (sticky == null || sticky.expireTime <= SystemClock.elapsedRealtime()) {
                this.stickyEvents.put(event.code, event);
            } else {
                return false;
            }
        }
        post(event);
        return true;
    }

    private Event getSticky(Object code) {
        Event event;
        synchronized (this.stickyEvents) {
            event = (Event) this.stickyEvents.get(code);
        }
        return event;
    }

    private boolean dispatch(Event event, PostingState postingState) {
        CopyOnWriteArrayList familySubscriberList;
        synchronized (this.subscriptionsByType) {
            familySubscriberList = (CopyOnWriteArrayList) this.subscriptionsByType.get(event.eventType);
        }
        if (familySubscriberList == null || familySubscriberList.isEmpty()) {
            ALog.d("EventBus", new StringBuilder("No subscribers registered for event ").append(event.eventType).toString());
        } else {
            // The copy-on-write iterator is a snapshot, so subscribers added mid-delivery miss
            // this event.
            Iterator it = familySubscriberList.iterator();
            while (it.hasNext()) {
                Subscriber subscriber = (Subscriber) it.next();
                switch (subscriber.getThreadMode()) {
                    case MULTI:
                        this.asyncPoster.enqueue(subscriber, event);
                        break;
                    case POSTING:
                        subscriber.onEvent(event);
                        break;
                    case SINGLE:
                        this.singleThreadPoster.enqueue(subscriber, event);
                        break;
                    default:
                        continue;
                }
            }
            return true;
        }
        return false;
    }
}
