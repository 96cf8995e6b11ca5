/*
 * Builds an in-memory table description for bulk loading from a list of field schemas. It first
 * turns them into a protobuf StreamSchema, then derives from that the column names, a
 * name-to-position map, a FieldSchema list and the primary and partition key names. All of this
 * happens once in the constructor; the getters only return the stored lists and map. The
 * catalog-style properties (id, owner, bucket count, comment) return fixed values.
 */
package com.elveria.platform.bulkload.v2;

import com.elveria.platform.client.Table;
import com.elveria.platform.client.schemachange.SchemaChange;
import com.elveria.platform.storage.format.TableFormat;

import cz.proto.FieldSchema;
import cz.proto.ingestion.Ingestion;
import cz.proto.ingestion.v2.IngestionV2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BulkLoadTable implements TableFormat, Table {
    private final Ingestion.IGSTableType tableType;
    private final String schemaName;
    private final String tableName;
    private final IngestionV2.StreamSchema streamSchema;
    private final List<FieldSchema> fieldSchemas;
    private final List<String> columnNames;
    /**
     * Maps each column name to its 0-based position, in the order of fieldSchemas; if two fields
     * share a name, the later position overwrites the earlier one, while columnNames keeps both
     * entries.
     */
    private final Map<String, Integer> columnNamesMap;
    private final List<String> primaryKeyName;
    private final List<String> partitionKeyName;

    public BulkLoadTable(
            Ingestion.IGSTableType tableType,
            String schemaName,
            String tableName,
            List<FieldSchema> fieldSchemas,
            List<Integer> primaryKey,
            List<Integer> partitionKey) {
        this.tableType = tableType;
        this.schemaName = schemaName;
        this.tableName = tableName;
        int length = fieldSchemas.size();
        this.columnNames = new ArrayList<>(length);
        this.columnNamesMap = new LinkedHashMap<>(length);
        // buildPartial skips protobuf's required-field check, so DataField and StreamSchema
        // messages are accepted here even if a required value is unset.
        IngestionV2.StreamSchema.Builder builder = IngestionV2.StreamSchema.newBuilder();
        for (int index = 0; index < fieldSchemas.size(); index++) {
            FieldSchema fieldSchema = fieldSchemas.get(index);
            columnNames.add(fieldSchema.getName());
            columnNamesMap.put(fieldSchema.getName(), index);
            builder.addDataFields(IngestionV2.DataField.newBuilder()
                                  .setName(fieldSchema.getName())
                                  .setType(fieldSchema.getType())
                                  .buildPartial());
        }
        this.streamSchema = builder.buildPartial();
        // The FieldSchema list is rebuilt from the StreamSchema with build(), so each entry
        // carries only the name and type of its field, whatever else the input FieldSchema objects
        // held.
        this.fieldSchemas = toFieldSchema(streamSchema);
        primaryKeyName = new ArrayList<>();
        partitionKeyName = new ArrayList<>();
        // key positions are 1-based
        for (int index : primaryKey) {
            // Key entries are 1-based column positions: primaryKey [1, 3] yields the names of data
            // fields 0 and 2, and a position of 0 or one beyond the field count makes
            // getDataFields throw.
            primaryKeyName.add(streamSchema.getDataFields(index - 1).getName());
        }
        for (int index : partitionKey) {
            partitionKeyName.add(streamSchema.getDataFields(index - 1).getName());
        }
    }
    private List<FieldSchema> toFieldSchema (IngestionV2.StreamSchema streamSchema) {
        List<FieldSchema> fieldList = new ArrayList<>();
        for (int i = 0; i < streamSchema.getDataFieldsList().size(); i++) {
            FieldSchema.Builder builder = FieldSchema.newBuilder();
            builder.setName(streamSchema.getDataFieldsList().get(i).getName());
            builder.setType(streamSchema.getDataFieldsList().get(i).getType());
            fieldList.add(builder.build());
        }
        return fieldList;
    }

    public long getTableId() {
        // No catalog id is held, so callers always receive -1; getOwner and getComment likewise
        // always return null, and getBucketsNum returns 0.
        return -1L;
    }

    public String getOwner() {
        return null;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public Ingestion.IGSTableType getIgsTableType() {
        return tableType;
    }

    public long getBucketsNum() {
        return 0L;
    }

    public String getComment() {
        return null;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public Map<String, Integer> getColumnNamesMap() {
        return columnNamesMap;
    }

    public List<FieldSchema> getTableSchema() {
        return fieldSchemas;
    }

    public IngestionV2.StreamSchema getStreamSchema() {
        return streamSchema;
    }

    public List<String> getPrimaryKeyName() {
        return primaryKeyName;
    }

    public List<String> getPartitionKeyName() {
        return partitionKeyName;
    }

    @Override
    public void applySchemaChange(String schemaName, String tableName, Table table,
        List<SchemaChange> schemaChanges) {

    }

    @Override
    public String toString() {
        return "BulkLoadTable{" +
            "schemaName='" + schemaName + '\'' +
            ", tableName='" + tableName + '\'' +
            ", streamSchema=" + streamSchema +
            '}';
    }
}
