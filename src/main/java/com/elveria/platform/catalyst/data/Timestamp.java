/*
 * Immutable timestamp, split into epoch milliseconds and a nanosecond remainder below one
 * millisecond. It is built from an Instant or from plain milliseconds.
 */
package com.elveria.platform.catalyst.data;

import java.io.Serializable;
import java.time.Instant;

/**
 * A point in time as milliseconds since the epoch plus the nanoseconds within that millisecond.
 */
public final class Timestamp implements Serializable {
    private final long millisecond;
    private final int nanoOfMillisecond;

    private Timestamp(long millisecond, int nanoOfMillisecond) {
        this.millisecond = millisecond;
        this.nanoOfMillisecond = nanoOfMillisecond;
    }

    public static Timestamp fromEpochMillis(long millisecond) {
        return new Timestamp(millisecond, 0);
    }

    public static Timestamp fromInstant(Instant instant) {
        long seconds = instant.getEpochSecond();
        int nanos = instant.getNano();
        // For an Instant of second 1 and nano 2,500,000, this gives millisecond 1002 and a
        // remainder of 500,000.
        return new Timestamp(seconds * 1000 + nanos / 1_000_000, nanos % 1_000_000);
    }

    public long toMicros() {
        // Nanoseconds below one microsecond are dropped: 1002 ms with 500,000 ns gives 1,002,500
        // micros.
        return millisecond * 1000 + nanoOfMillisecond / 1000;
    }

    public Instant toInstant() {
        return Instant.ofEpochMilli(millisecond).plusNanos(nanoOfMillisecond);
    }

    @Override
    public String toString() {
        return toInstant().toString();
    }
}
