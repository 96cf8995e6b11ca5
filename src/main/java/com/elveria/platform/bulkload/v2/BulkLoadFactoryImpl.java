/*
 * Passes each creation request, unchanged, to the handler given at construction. The kinds of
 * writer and committer therefore come from that storage handler.
 */
package com.elveria.platform.bulkload.v2;

import java.io.IOException;

/**
 * Makes writers and committers through the handler of the target storage.
 */
public class BulkLoadFactoryImpl<InputT, CommT> implements BulkLoadFactory<InputT, CommT> {
    private final BulkLoadHandler<CommT> handler;

    public BulkLoadFactoryImpl(BulkLoadHandler<CommT> handler) {
        this.handler = handler;
    }

    @Override
    public BulkLoadWriter<InputT, CommT> createWriter(BulkLoadContext context, int partitionId, BulkLoadConf conf)
            throws IOException {
        // The handler's createWriter is generic in its input type, so InputT here is inferred from
        // this method's return type.
        return handler.createWriter(context, partitionId, conf);
    }

    @Override
    public BulkLoadCommitter<CommT> createCommitter(BulkLoadContext context, BulkLoadConf conf) {
        return handler.createCommitter(context, conf);
    }
}
