/*
 * Mutable, serializable holder of the schema, table and stream id. BulkLoadStreamImpl sets all
 * three before passing it to a factory for each new writer. Fields left unset stay null.
 */
package com.elveria.platform.bulkload.v2;

import java.io.Serializable;

/**
 * Names the table and stream that a writer or committer works for.
 */
public class BulkLoadContext implements Serializable {
    private String schemaName;
    private String tableName;
    private String streamId;

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }
}
