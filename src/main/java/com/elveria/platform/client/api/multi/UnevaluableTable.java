/*
 * A Table whose identity and schema accessors all throw UnsupportedOperationException by default.
 * An implementer overrides only what it can answer, and a call to any of the ten accessors left in
 * place fails at once rather than returning a placeholder value. Callers holding such a table must
 * therefore not assume that a table id, names, bucket count or column list are available.
 */
package com.elveria.platform.client.api.multi;

import com.elveria.platform.client.Table;

import cz.proto.ingestion.Ingestion;
import cz.proto.ingestion.v2.IngestionV2;

import java.util.List;
import java.util.Map;

public interface UnevaluableTable extends Table {
    @Override
    default long getTableId() {
        throw new UnsupportedOperationException();
    }

    @Override
    default String getOwner() {
        throw new UnsupportedOperationException();
    }

    @Override
    default String getSchemaName() {
        throw new UnsupportedOperationException();
    }

    @Override
    default String getTableName() {
        throw new UnsupportedOperationException();
    }

    @Override
    default Ingestion.IGSTableType getIgsTableType() {
        throw new UnsupportedOperationException();
    }

    @Override
    default long getBucketsNum() {
        throw new UnsupportedOperationException();
    }

    @Override
    default String getComment() {
        throw new UnsupportedOperationException();
    }

    @Override
    default IngestionV2.StreamSchema getStreamSchema() {
        throw new UnsupportedOperationException();
    }

    @Override
    default List<String> getColumnNames() {
        throw new UnsupportedOperationException();
    }

    @Override
    default Map<String, Integer> getColumnNamesMap() {
        throw new UnsupportedOperationException();
    }
}
