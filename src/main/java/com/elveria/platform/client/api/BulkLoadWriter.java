package com.elveria.platform.client.api;

import com.elveria.platform.client.Table;

import java.io.Closeable;
import java.io.IOException;
import java.util.Optional;

/**
 * Writes the rows of one partition of a bulk load. close finishes the writer's files and reports
 * them for the commit.
 */
public interface BulkLoadWriter extends Closeable {

    String getStreamId();

    BulkLoadOperation getOperation();

    Table getTable();

    Optional<String> getPartitionSpecs();

    long getPartitionId();

    Row createRow();

    void write(Row... rows) throws IOException;
}
