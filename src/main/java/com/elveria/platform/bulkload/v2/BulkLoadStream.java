package com.elveria.platform.bulkload.v2;

import java.io.Closeable;
import java.io.IOException;

/**
 * One bulk load into one table: writers are created per partition after open.
 */
public interface BulkLoadStream<InputT, CommT> extends Closeable {

    void open(String streamId, BulkLoadConf conf) throws IOException;

    String getStreamId();

    BulkLoadWriter<InputT, CommT> createWriter(int partitionId) throws IOException;
}
