/*
 * Presents a v2 writer of Rows through the client API's BulkLoadWriter interface. Stream id, table
 * and partition id come from the v2 writer; operation and partition specs come from the shared
 * BulkLoadConf. close runs prepareCommit and passes the partition id with its committables to the
 * callback, then closes the v2 writer.
 */
package com.elveria.platform.bulkload.adapt.v1;

import com.elveria.platform.bulkload.adapt.Committable;
import com.elveria.platform.bulkload.v2.BulkLoadConf;
import com.elveria.platform.client.Table;
import com.elveria.platform.client.api.BulkLoadOperation;
import com.elveria.platform.client.api.BulkLoadWriter;
import com.elveria.platform.client.api.Row;

import cz.shade.scala.Tuple2;

import java.io.IOException;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * The client API's writer over a v2 writer. close hands the partition's staged files to the
 * callback once.
 */
public class BulkLoadWriterV1Adapt implements BulkLoadWriter {
    private final BulkLoadConf conf;
    private final com.elveria.platform.bulkload.v2.BulkLoadWriter<Row, Committable> writer;
    private final Consumer<Tuple2<Integer, Collection<Committable>>> callback;
    /**
     * Guarded by the synchronized close.
     */
    private boolean closed = false;

    public BulkLoadWriterV1Adapt(BulkLoadConf conf,
                                 com.elveria.platform.bulkload.v2.BulkLoadWriter<Row, Committable> writer,
                                 Consumer<Tuple2<Integer, Collection<Committable>>> callback) {
        this.conf = conf;
        this.writer = writer;
        this.callback = callback;
    }

    @Override
    public String getStreamId() {
        return writer.getContext().getStreamId();
    }

    @Override
    public BulkLoadOperation getOperation() {
        return conf.getOperation();
    }

    @Override
    public Table getTable() {
        return writer.getTable();
    }

    @Override
    public Optional<String> getPartitionSpecs() {
        return conf.getPartitionSpecs();
    }

    @Override
    public long getPartitionId() {
        return writer.getPartitionId();
    }

    @Override
    public Row createRow() {
        return writer.createRow();
    }

    @Override
    public void write(Row... rows) throws IOException {
        // Rows are written in order; if one fails, the rows after it are not written.
        for (Row row : rows) {
            writer.write(row);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        // The flag is set before the callback runs, so if prepareCommit or the callback throws, a
        // later close does not retry.
        closed = true;
        try {
            callback.accept(new Tuple2<>(writer.getPartitionId(), writer.prepareCommit()));
        } finally {
            // Runs even if prepareCommit or the callback fails, so the v2 writer is still closed.
            writer.close();
        }
    }
}
