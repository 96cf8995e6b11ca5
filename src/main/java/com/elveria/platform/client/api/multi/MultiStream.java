package com.elveria.platform.client.api.multi;

import com.elveria.platform.client.api.ProtocolType;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.client.schemachange.EvolutionManager;
import com.elveria.platform.metrics.MetricBase;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** A real-time stream into many tables; rows name their table when created. */
public interface MultiStream extends Closeable {

    Row createInsertRow(String schemaName, String tableName);

    Row createInsertIgnoreRow(String schemaName, String tableName);

    Row createUpdateRow(String schemaName, String tableName);

    Row createUpsertRow(String schemaName, String tableName);

    Row createDeleteRow(String schemaName, String tableName);

    Row createDeleteIgnoreRow(String schemaName, String tableName);

    ProtocolType getProtocolType();

    MultiTablesOptions getMultiTablesOptions();

    MultiTable getTable();

    EvolutionManager getEvolutionManager();

    MultiSession getSession();

    /** Adds a table; false when it is already in the stream. */
    boolean dynamicAppendStream(String schemaName, String tableName, Integer tabletNum) throws IOException;

    /** Removes a table; false when it is not in the stream. */
    boolean dynamicRemoveStream(String schemaName, String tableName) throws IOException;

    void dynamicBatchAppendStream(MultiTablesOptions newTableOptions) throws IOException;

    CompletableFuture<?> heartbeat() throws IOException;

    List<CompletableFuture<?>> heartbeat(List<String> schemaName, List<String> tableName) throws IOException;

    void apply(Row... rows) throws IOException;

    void flush() throws IOException;

    MetricBase getMetrics();
}
