package com.elveria.platform.client.api;

import com.elveria.platform.client.Table;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

/**
 * One bulk load job. Writers are opened per partition id to load data, then commit submits the
 * job, or cancel abandons it.
 */
public interface BulkLoadStream extends Closeable {

    /**
     * get streamId
     */
    String getStreamId();

    /**
     * get operation
     */
    BulkLoadOperation getOperation();

    /**
     * get bulk load job state
     */
    BulkLoadState getStreamState() throws IOException;

    /**
     * get bulk load running sqlErrorMsg
     */
    String getSqlErrorMsg();

    /**
     * get table for schema
     */
    <T extends Table> T getTable();

    /**
     * get partitionSpecs
     */
    Optional<String> getPartitionSpecs();

    /**
     * get recordKeys
     */
    List<String> getRecordKeys();

    /**
     * open bulk load writer for load data
     */
    BulkLoadWriter openWriter(int partitionId) throws IOException;

    /**
     * write finish, submit bulk load job to commit
     */
    void commit(BulkLoadCommitOptions bulkLoadCommitOptions) throws IOException;

    /**
     * cancel bulkload job
     */
    void cancel() throws IOException;
}
