/*
 * Makes one writer per partition and one committer, each bound to the given context and
 * configuration.
 */
package com.elveria.platform.bulkload.v2;

import java.io.IOException;

public interface BulkLoadFactory<InputT, CommT> {

    BulkLoadWriter<InputT, CommT> createWriter(BulkLoadContext context, int partitionId, BulkLoadConf conf)
            throws IOException;

    BulkLoadCommitter<CommT> createCommitter(BulkLoadContext context, BulkLoadConf conf);
}
