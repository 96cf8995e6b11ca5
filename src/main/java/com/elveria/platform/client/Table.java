package com.elveria.platform.client;

import cz.proto.ingestion.Ingestion;
import cz.proto.ingestion.v2.IngestionV2;

import java.util.List;
import java.util.Map;

/**
 * Description of one table of the lakehouse: identity, type and columns.
 */
public interface Table {

    long getTableId();

    String getOwner();

    String getSchemaName();

    String getTableName();

    Ingestion.IGSTableType getIgsTableType();

    long getBucketsNum();

    String getComment();

    IngestionV2.StreamSchema getStreamSchema();

    List<String> getColumnNames();

    Map<String, Integer> getColumnNamesMap();
}
