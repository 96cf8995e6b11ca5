package com.elveria.platform.catalyst.memory;

/** Counts the bytes rows hold on the heap against a share of the maximum heap. */
public final class HeapMemorySegmentPool {
    public static final HeapMemorySegmentPool ON_HEAP = new HeapMemorySegmentPool();

    private long capacity = Runtime.getRuntime().maxMemory();
    private long used;

    private HeapMemorySegmentPool() {
    }

    /** Sizes the pool to factor times the maximum heap. */
    public synchronized void init(double factor) {
        capacity = (long) (Runtime.getRuntime().maxMemory() * factor);
    }

    /** Takes the bytes; false when the pool is then past its size. */
    public synchronized boolean allocate(long bytes) {
        used += bytes;
        return used <= capacity;
    }

    public synchronized void release(long bytes) {
        used -= bytes;
    }
}
