/*
 * Binds one schema and table to a factory. open records the stream id and configuration. Each
 * createWriter then builds a fresh context from those values and asks the factory for a writer of
 * the given partition.
 */
package com.elveria.platform.bulkload.v2;

import java.io.IOException;

public class BulkLoadStreamImpl<InputT, CommT> implements BulkLoadStream<InputT, CommT> {
    private final String schemaName;
    private final String tableName;
    private final BulkLoadFactory<InputT, CommT> factory;
    private String streamId;
    private BulkLoadConf conf;

    public BulkLoadStreamImpl(String schemaName, String tableName, BulkLoadFactory<InputT, CommT> factory) {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.factory = factory;
    }

    @Override
    public void open(String streamId, BulkLoadConf conf) {
        this.streamId = streamId;
        this.conf = conf;
    }

    @Override
    public String getStreamId() {
        return streamId;
    }

    @Override
    public BulkLoadWriter<InputT, CommT> createWriter(int partitionId) throws IOException {
        // Each writer gets a new context, so writers never share one mutable holder. Before open,
        // the stream id and configuration passed on are both null.
        BulkLoadContext context = new BulkLoadContext();
        context.setSchemaName(schemaName);
        context.setTableName(tableName);
        context.setStreamId(streamId);
        return factory.createWriter(context, partitionId, conf);
    }

    /**
     * Holds nothing to release: writers, the committer and the handler are closed by their owners.
     */
    @Override
    public void close() {
    }
}
