/*
 * AsyncPoster switched to one worker thread, so its callbacks run one at a time, in order.
 */
package com.pridelix.StreamPusher.event;

import java.util.concurrent.Executors;

public final class SingleThreadPoster extends AsyncPoster {
    public SingleThreadPoster(EventBus eventBus) {
        super(eventBus);
        this.executor = Executors.newSingleThreadExecutor();
    }
}
