/*
 * Staged file formats, matched by name to the service's format string.
 */
package com.elveria.platform.bulkload;

public enum FileFormatType {
    PARQUET,
    TEXT,
    JSON
}
