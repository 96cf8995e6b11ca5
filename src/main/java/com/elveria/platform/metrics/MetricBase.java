/*
 * Tallies flush outcomes in atomic counters, so flushes on several threads may record at once;
 * toString reports all three counts.
 */
package com.elveria.platform.metrics;

import java.util.concurrent.atomic.AtomicLong;

/** Counts a stream's flushes, the rows they sent and the flushes that failed. */
public class MetricBase {
    private final AtomicLong flushes = new AtomicLong();
    private final AtomicLong rows = new AtomicLong();
    private final AtomicLong failures = new AtomicLong();

    public void recordFlush(int rowCount, Throwable error) {
        flushes.incrementAndGet();
        if (error == null) {
            // Rows of a failed flush are not counted: a flush of 10 rows and a failed one of 5
            // give flushes=2, rows=10, failures=1.
            rows.addAndGet(rowCount);
        } else {
            failures.incrementAndGet();
        }
    }

    @Override
    public String toString() {
        return "flushes=" + flushes + ", rows=" + rows + ", failures=" + failures;
    }
}
