package com.elveria.platform.storage.format;

import com.elveria.platform.client.Table;
import com.elveria.platform.client.schemachange.SchemaChange;

import cz.proto.FieldSchema;

import java.util.List;
import java.util.Map;

/**
 * The columns a storage format writes: names with their positions, and their schemas in order.
 */
public interface TableFormat {

    Map<String, Integer> getColumnNamesMap();

    List<FieldSchema> getTableSchema();

    void applySchemaChange(String schemaName, String tableName, Table table, List<SchemaChange> schemaChanges);
}
