/*
 * The three ways a bulk load writes its rows into the table.
 */
package com.elveria.platform.client.api;

public enum BulkLoadOperation {
    APPEND,
    OVERWRITE,
    UPSERT
}
