/*
 * TimeBase keeps a per-instance offset that setOffset() or update() sets. reset() delegates to
 * resetClock(), whose body is empty.
 */
package com.pridelix.StreamPusher;

import android.os.SystemClock;

public abstract class TimeBase {

    private long offset;

    static {
        // Runs once when the class loads; both the ClockSource and the clock reading are
        // discarded.
        new ClockSource("external");
        SystemClock.elapsedRealtime();
    }

    public static void resetClock() {
    }

    public final TimeBase setOffset(long offset) {
        this.offset = offset;
        return this;
    }

    public void update(long ts) {
        setOffset(ts);
    }

    public static void reset() {
        resetClock();
    }

    public static final class ClockSource {


        private double timestamp;

        public ClockSource(String name) {
            synchronized (this) {
                timestamp = SystemClock.elapsedRealtime() + Double.NaN;
            }
        }

    }
}
