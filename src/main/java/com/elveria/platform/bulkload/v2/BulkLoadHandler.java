package com.elveria.platform.bulkload.v2;

import com.elveria.platform.client.Table;
import com.elveria.platform.storage.format.StorageHandler;

import java.io.IOException;

/**
 * The storage a bulk load writes to: it describes the target table and makes the writers that
 * stage files and the committer that loads them.
 */
public interface BulkLoadHandler<CommT> extends StorageHandler<CommT> {

    void open(BulkLoadConf conf) throws IOException;

    <T extends Table> T getTargetTable(String schemaName, String tableName) throws IOException;

    <InputT> BulkLoadWriter<InputT, CommT> createWriter(BulkLoadContext context, int partitionId, BulkLoadConf conf)
            throws IOException;

    BulkLoadCommitter<CommT> createCommitter(BulkLoadContext context, BulkLoadConf conf);

    @Override
    void close() throws IOException;
}
