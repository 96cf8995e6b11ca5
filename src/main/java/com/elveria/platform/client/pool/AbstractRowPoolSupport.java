package com.elveria.platform.client.pool;

import com.elveria.platform.client.api.Options;
import com.elveria.platform.client.api.Row;

import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reuse of rows: with "row.pool.support" on, rows come from the pool and return to it after the
 * flush that sent them.
 */
public abstract class AbstractRowPoolSupport {
    private final Queue<Row> rowPool = new ConcurrentLinkedQueue<>();
    private volatile boolean poolSupport;

    protected void initRowPool(Options options) {
        poolSupport = options.getConfigure().getBoolean("row.pool.support", false);
    }

    protected boolean poolSupport() {
        return poolSupport;
    }

    /** A returned row, or a new empty one when none is free. */
    protected Row getRowInPool() {
        Row row = rowPool.poll();
        return row != null ? row : buildEmptyRow();
    }

    protected abstract Row buildEmptyRow();

    /** Takes back rows a flush has sent. */
    public void returnRows(Collection<? extends Row> rows) {
        if (poolSupport) {
            rowPool.addAll(rows);
        }
    }
}
