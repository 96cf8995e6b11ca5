package com.elveria.platform.bulkload.v2;

import com.elveria.platform.client.Table;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;

/**
 * Writes the rows of one partition into staged files. prepareCommit finishes the current file and
 * gives what was staged since the last call.
 */
public interface BulkLoadWriter<InputT, CommT> extends Closeable {

    BulkLoadContext getContext();

    int getPartitionId();

    Table getTable();

    InputT createRow();

    void write(InputT row) throws IOException;

    Collection<CommT> prepareCommit() throws IOException;
}
