/*
 * Keeps free objects in Buckets keyed by capacity, each backed by a concurrent queue. acquire
 * returns a pooled object, or null when its bucket is empty, and callers then allocate. release
 * adds an object unless its bucket already holds maxPerBucket; -1 means no cap.
 */
package com.pridelix.StreamPusher.pool;

import android.util.Log;
import android.util.SparseArray;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class PoolArena {
    private SparseArray buckets;
    private int maxPerBucket;


    public PoolArena() {
        this.maxPerBucket = -1;
        this.buckets = new SparseArray();
    }

    public PoolArena(int maxPerBucket) {
        this.maxPerBucket = maxPerBucket;
        this.buckets = new SparseArray();
    }

    public static int roundCapacity(int size) {
        // Rounds to the multiple of 1024 strictly above size: 0 and 1023 give 1024, 1024 gives
        // 2048, and 2048 gives 3072.
        return (size >>> 10) + 1 << 10;
    }

    public final Object acquire(int capacity) {
        Bucket bucket = (Bucket) this.buckets.get(capacity);
        if (bucket == null) {
            bucket = new Bucket();
            this.buckets.put(capacity, bucket);
        }
        return bucket.poll();
    }

    public final void release(int capacity, Object object) {
        Bucket bucket = (Bucket) this.buckets.get(capacity);
        if (bucket == null) {
            bucket = new Bucket();
            this.buckets.put(capacity, bucket);
        }
        bucket.offer(object);
    }

    public final void clear() {
        Log.d("PoolArena", "clear ...");
        // The cap is held at 0 while the queues are emptied, so offer rejects any object released
        // meanwhile; iteration runs over a clone of the map.
        int savedMax = this.maxPerBucket;
        this.maxPerBucket = 0;
        SparseArray snapshot = this.buckets.clone();
        for (int i = 0; i < snapshot.size(); i++) {
            ((Bucket) snapshot.valueAt(i)).clearQueue();
        }
        this.maxPerBucket = savedMax;
    }

    final class Bucket {
        private Queue queue;
        final PoolArena poolArena;

        public Bucket() {
            super();
            this.poolArena = PoolArena.this;
            this.queue = new ConcurrentLinkedQueue();
        }

        public final Object poll() {
            return this.queue.poll();
        }

        public final void offer(Object object) {
            long queued = this.queue.size();
            if ((this.poolArena.maxPerBucket == -1) || (queued < this.poolArena.maxPerBucket))
                this.queue.offer(object);
        }

        public final void clearQueue() {
            this.queue.clear();
        }
    }


}
