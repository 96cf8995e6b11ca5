/*
 * Wraps the service's description of one table and indexes the columns of its stream schema. The
 * constructor walks the data fields once, keeping each name in order and mapping it to its
 * position. Every other getter reads straight from the wrapped metadata.
 */
package com.elveria.platform.arrow;

import com.elveria.platform.client.Table;

import cz.proto.ingestion.Ingestion;
import cz.proto.ingestion.v2.IngestionV2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A table as the ingestion service describes it; columns keep the order of its stream schema. */
public class ArrowTable implements Table {
    private final IngestionV2.TableMeta meta;
    private final List<String> columnNames = new ArrayList<>();
    /**
     * Maps a column name to its position. If a name appears twice, the later position wins while
     * the list keeps both.
     */
    private final Map<String, Integer> columnNamesMap = new HashMap<>();

    public ArrowTable(IngestionV2.TableMeta meta) {
        this.meta = meta;
        for (IngestionV2.DataField field : meta.getStreamSchema().getDataFieldsList()) {
            // The name is put in the map before it is added to the list, so its index equals the
            // position it is about to take; the first field gets 0.
            columnNamesMap.put(field.getName(), columnNames.size());
            columnNames.add(field.getName());
        }
    }

    @Override
    public long getTableId() {
        return meta.getTableId();
    }

    @Override
    public String getOwner() {
        return meta.getOwner();
    }

    @Override
    public String getSchemaName() {
        return meta.getTableIdent().getSchemaName();
    }

    @Override
    public String getTableName() {
        return meta.getTableIdent().getTableName();
    }

    @Override
    public Ingestion.IGSTableType getIgsTableType() {
        return meta.getTableType();
    }

    @Override
    public long getBucketsNum() {
        return meta.getBucketsNum();
    }

    @Override
    public String getComment() {
        return meta.getComment();
    }

    @Override
    public IngestionV2.StreamSchema getStreamSchema() {
        return meta.getStreamSchema();
    }

    @Override
    public List<String> getColumnNames() {
        // Returns the internal list itself, not a copy.
        return columnNames;
    }

    @Override
    public Map<String, Integer> getColumnNamesMap() {
        return columnNamesMap;
    }
}
