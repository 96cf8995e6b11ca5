/*
 * The states a bulk load can take, from CREATED through commit, cancellation or abort.
 */
package com.elveria.platform.client.api;

public enum BulkLoadState {
    CREATED,
    SEALED,
    COMMIT_SUBMITTED,
    COMMIT_SUCCESS,
    COMMIT_FAILED,
    CANCELLED,
    ABORTED
}
