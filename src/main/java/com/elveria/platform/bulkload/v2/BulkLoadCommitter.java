/*
 * The commit side of a bulk load. The caller builds one CommitRequest per partition of a stream
 * and gets an id from prepareCommit. It then passes the ids and requests to commit, or to
 * abortCommit to drop the staged data. commit reports its outcome through the future in
 * CommitResult; the JDBC committer turns every failure into a failed future instead of throwing.
 */
package com.elveria.platform.bulkload.v2;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Loads what the writers staged into the target table, or drops it.
 */
public interface BulkLoadCommitter<CommT> extends Closeable {

    void open();

    /** Checks the requests and gives the id of the transaction that commit will run. */
    String prepareCommit(Collection<CommitRequest<CommT>> requests) throws IOException;

    /**
     * The result's future completes when the load finishes, or fails with the cause.
     */
    CommitResult commit(List<String> transactionIds, Collection<CommitRequest<CommT>> requests);

    /**
     * Given the same ids and requests as commit; the JDBC committer deletes the staged files here.
     */
    void abortCommit(List<String> transactionIds, Collection<CommitRequest<CommT>> requests) throws IOException;

    /** What one partition staged in one stream. */
    class CommitRequest<CommT> implements Serializable {
        private final String streamId;
        private final int partitionId;
        private final Collection<CommT> committables;

        /**
         * Private, so a request can only be made through Builder.build.
         */
        private CommitRequest(String streamId, int partitionId, Collection<CommT> committables) {
            this.streamId = streamId;
            this.partitionId = partitionId;
            this.committables = committables;
        }

        public String getStreamId() {
            return streamId;
        }

        public int getPartitionId() {
            return partitionId;
        }

        public Collection<CommT> getCommittables() {
            return committables;
        }

        public static class Builder<CommT> {
            public CommitRequest<CommT> build(String streamId, int partitionId, Collection<CommT> committables) {
                return new CommitRequest<>(streamId, partitionId, committables);
            }
        }
    }

    class CommitResult {
        private final CompletableFuture<Void> future;

        public CommitResult(CompletableFuture<Void> future) {
            this.future = future;
        }

        public CompletableFuture<Void> getFuture() {
            return future;
        }
    }
}
