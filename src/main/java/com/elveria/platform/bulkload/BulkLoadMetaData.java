/*
 * Read-only view of one bulk-load stream's info as last received from the service. Plain fields
 * are read straight from the message, operation and state are turned into enums by name, and table
 * details come from an ArrowTable built once.
 */
package com.elveria.platform.bulkload;

import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.client.api.BulkLoadOperation;
import com.elveria.platform.client.api.BulkLoadState;

import cz.proto.ingestion.v2.IngestionV2;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A bulk-load stream as the service last described it.
 */
public class BulkLoadMetaData {
    private final IngestionV2.BulkLoadStreamInfo info;
    private final ArrowTable table;

    public BulkLoadMetaData(IngestionV2.BulkLoadStreamInfo info) {
        this.info = info;
        // The table wrapper is built once, so the schema and table getters share one column index.
        this.table = new ArrowTable(info.getTable());
    }

    public String getStreamId() {
        return info.getStreamId();
    }

    public long getInstanceId() {
        return info.getInstanceId();
    }

    public String getWorkspace() {
        return info.getWorkspace();
    }

    public String getSchemaName() {
        return table.getSchemaName();
    }

    public String getTableName() {
        return table.getTableName();
    }

    public ArrowTable getArrowTable() {
        return table;
    }

    public BulkLoadOperation getOperation() {
        // valueOf throws IllegalArgumentException if the service sends a name the enum lacks.
        return BulkLoadOperation.valueOf(info.getOperation());
    }

    public BulkLoadState getState() {
        return BulkLoadState.valueOf(info.getState());
    }

    public String getSqlErrorMsg() {
        return info.getSqlErrorMsg();
    }

    public Optional<String> getPartitionSpecs() {
        // An empty partition spec string is reported as no spec at all.
        return info.getPartitionSpec().isEmpty() ? Optional.empty() : Optional.of(info.getPartitionSpec());
    }

    public List<String> getRecordKeys() {
        return info.getRecordKeysList();
    }

    public Map<String, String> getEncryptionOptions() {
        return info.getEncryptionOptionsMap();
    }

    public boolean preferInternalEndpoint() {
        return info.getPreferInternalEndpoint();
    }
}
