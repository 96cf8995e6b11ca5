/*
 * Choice between committing and aborting a bulk-load stream.
 */
package com.elveria.platform.bulkload;

public enum BulkLoadCommitMode {
    COMMIT_STREAM,
    ABORT_STREAM
}
