/*
 * A multi-table write stream: each row is created for a named schema and table whose schema comes
 * from the MultiTable, and apply, flush, heartbeats, metrics and close go to a MultiSession built
 * in the constructor. Rows come from the inherited pool when poolSupport() is true, else as a new
 * ArrowRow, and in both cases they use the no-op memory holder. The table set can change at
 * runtime: dynamicAppendStream records a table in tablesOptions and asks the client to append it,
 * and dynamicRemoveStream drops it from tablesOptions and multiTable.
 */
package com.elveria.platform.client.api.multi;

import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.catalyst.memory.MemoryHolder;
import com.elveria.platform.client.CZClient;
import com.elveria.platform.client.RowCreate;
import com.elveria.platform.client.Table;
import com.elveria.platform.client.api.ArrowRow;
import com.elveria.platform.client.api.Options;
import com.elveria.platform.client.api.ProtocolType;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.client.api.WriteOperation;
import com.elveria.platform.client.pool.AbstractRowPoolSupport;
import com.elveria.platform.client.schemachange.EvolutionManager;
import com.elveria.platform.client.schemachange.EvolutionManagerImpl;
import com.elveria.platform.metrics.MetricBase;

import cz.proto.ingestion.v2.IngestionV2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * MultiStream实现类
 * 支持多表写入，compatible现有的Row pool设计
 */
public class MultiStreamImpl extends AbstractRowPoolSupport implements MultiStream {
    private CZClient czClient;
    private MultiTable multiTable;
    private MultiTablesOptions tablesOptions;
    private ProtocolType protocolType;
    private MultiSession multiSession;
    private boolean complexTypePreCheck;
    private EvolutionManager evolutionManager;

    public MultiStreamImpl(CZClient client, MultiTable multiTable, MultiTablesOptions tablesOptions,
                           Options options) {
        this.czClient = client;
        this.multiTable = multiTable;
        this.tablesOptions = tablesOptions;
        // The protocol comes from options here, while the single-table ArrowStream always reports
        // V2.
        this.protocolType = options.getProtocolType();
        // The session receives this stream before complexTypePreCheck, the row pool and
        // evolutionManager are set. During build it sees those fields unset.
        this.multiSession = MultiSession.build(client, this, options);
        this.complexTypePreCheck = options.getConfigure().getBoolean("arrow.row.format.check", true);

        // Initialize Row pool support
        initRowPool(options);
        this.evolutionManager = new EvolutionManagerImpl(options, client);
    }

    @Override
    public Row createInsertRow(String schemaName, String tableName) {
        // Get table schema from MultiTable

        Table table = multiTable.getTableSchema(schemaName, tableName);
        return getOrCreateRow(table, IngestionV2.OperationType.INSERT);
    }

    @Override
    public Row createInsertIgnoreRow(String schemaName, String tableName) {
        Table table = multiTable.getTableSchema(schemaName, tableName);
        return getOrCreateRow(table, IngestionV2.OperationType.INSERT_IGNORE);
    }

    @Override
    public Row createUpdateRow(String schemaName, String tableName) {
        Table table = multiTable.getTableSchema(schemaName, tableName);
        return getOrCreateRow(table, IngestionV2.OperationType.UPDATE);
    }

    @Override
    public Row createUpsertRow(String schemaName, String tableName) {
        Table table = multiTable.getTableSchema(schemaName, tableName);
        return getOrCreateRow(table, IngestionV2.OperationType.UPSERT);
    }

    @Override
    public Row createDeleteRow(String schemaName, String tableName) {
        Table table = multiTable.getTableSchema(schemaName, tableName);
        return getOrCreateRow(table, IngestionV2.OperationType.DELETE);
    }

    @Override
    public Row createDeleteIgnoreRow(String schemaName, String tableName) {
        Table table = multiTable.getTableSchema(schemaName, tableName);
        return getOrCreateRow(table, IngestionV2.OperationType.DELETE_IGNORE);
    }

    @Override
    protected Row buildEmptyRow() {
        // Pooled blank rows always get the no-op holder, and no on-heap option is read for this
        // stream.
        return ArrowRow.buildReuseRow(complexTypePreCheck, MemoryHolder.NOOP_MEMORY_HOLDER);
    }

    /**
     * The non-pool branch casts the looked-up schema to ArrowTable, so any other Table type from
     * getTableSchema fails with ClassCastException.
     */
    private Row getOrCreateRow(Table table, IngestionV2.OperationType operationType) {
        WriteOperation operation = null;
        if (poolSupport()) {
            operation = getRowInPool().getWriteOperation();
            // Mapping is by name, so each proto operation type needs a RowCreate.Operator constant
            // with the same name.
            RowCreate.Operator operator = RowCreate.Operator.valueOf(operationType.name());
            operation.resetRowMeta(table, operator);
        } else {
            // 非pool模式下直接按ArrowTable创建Row
            operation = new ArrowRow((ArrowTable) table, operationType, complexTypePreCheck, MemoryHolder.NOOP_MEMORY_HOLDER);
        }
        return operation.getRow();
    }

    @Override
    public ProtocolType getProtocolType() {
        return protocolType;
    }

    @Override
    public MultiTablesOptions getMultiTablesOptions() {
        return tablesOptions;
    }

    @Override
    public MultiTable getTable() {
        return multiTable;
    }

    @Override
    public EvolutionManager getEvolutionManager() {
        return evolutionManager;
    }

    @Override
    public MultiSession getSession() {
        return multiSession;
    }

    @Override
    public boolean dynamicAppendStream(String schemaName, String tableName, Integer tabletNum) throws IOException {
        // Any Throwable from the check is swallowed, so a failing lookup falls through and the
        // table is added as if it were new.
        try {
            if (tablesOptions.containsTable(schemaName, tableName)) {
                return false;
            }
        } catch (Throwable ignore) {
        }
        // Tablet counts below one become one; for example 0 or -3 gives 1, and a null count throws
        // NullPointerException when unboxed.
        tablesOptions.addTable(schemaName, tableName, Math.max(tabletNum, 1));
        // The table is in tablesOptions before the client appends it, so if appendStream throws,
        // the entry stays registered.
        czClient.appendStream(this, schemaName, tableName);

        return true;
    }

    @Override
    public boolean dynamicRemoveStream(String schemaName, String tableName) throws IOException {
        // A failing check is likewise swallowed, so removal goes ahead.
        try {
            if (!tablesOptions.containsTable(schemaName, tableName)) {
                return false;
            }
        } catch (Throwable ignore) {
        }
        tablesOptions.removeTable(schemaName, tableName);
        // Removal only updates the options and the schema holder; unlike the append path, no
        // client call is made here.
        multiTable.removeTableSchema(schemaName, tableName);
        return true;
    }

    @Override
    public void dynamicBatchAppendStream(MultiTablesOptions newTableOptions) throws IOException {
        // The new options go to the client unchecked against tablesOptions.
        czClient.batchAppendStream(this, newTableOptions);
    }

    @Override
    public CompletableFuture<?> heartbeat() throws IOException {
        // Builds one request with one MutateRequest per table in multiTable, each holding only the
        // schema and table name; an empty multiTable yields a request with no entries.
        IngestionV2.MultiMutateRequest.Builder builder = IngestionV2.MultiMutateRequest.newBuilder();
        Iterator<TableIdentifier> tableIdentifierIterator = multiTable.tableIdentifierIterator();
        while (tableIdentifierIterator.hasNext()) {
            TableIdentifier tableIdentifier = tableIdentifierIterator.next();
            builder.addMutateRequests(
                    IngestionV2.MutateRequest.newBuilder()
                            .setTableIdent(IngestionV2.TableIdentifier.newBuilder()
                                    .setSchemaName(tableIdentifier.schemaName)
                                    .setTableName(tableIdentifier.tableName)
                                    .build())
                            .build()
            );
        }
        return multiSession.heartbeat(builder.build());
    }

    @Override
    public List<CompletableFuture<?>> heartbeat(List<String> schemaName, List<String> tableName) throws IOException {
        List<CompletableFuture<?>> finalList = new ArrayList<>();
        // The two lists pair by position, one request and one future per index; schemas [a, b]
        // with tables [x, y] give two futures, for a.x and b.y. A shorter tableName list throws
        // IndexOutOfBoundsException, and extra table names are ignored.
        for (int i = 0; i < schemaName.size(); i++) {
            IngestionV2.MultiMutateRequest.Builder builder = IngestionV2.MultiMutateRequest.newBuilder();
            String schema = schemaName.get(i);
            String table = tableName.get(i);
            builder.addMutateRequests(
                    IngestionV2.MutateRequest.newBuilder()
                            .setTableIdent(IngestionV2.TableIdentifier.newBuilder()
                                    .setSchemaName(schema)
                                    .setTableName(table)
                                    .build())
                            .build()
            );
            finalList.add(multiSession.heartbeat(builder.build()));
        }
        return finalList;
    }

    @Override
    public void apply(Row... rows) throws IOException {
        multiSession.apply(rows);
    }

    @Override
    public void flush() throws IOException {
        multiSession.flush();
    }

    @Override
    public MetricBase getMetrics() {
        return multiSession.getMetrics();
    }

    @Override
    public void close() throws IOException {
        if (multiSession != null) {
            multiSession.close();
        }
    }
}
