/*
 * A single-table write stream: it hands out rows tagged with an ingestion operation and forwards
 * apply, flush, heartbeat, metrics and close to a CZArrowSession built in the constructor. Rows
 * come from the inherited reuse pool when poolSupport() is true, and buildEmptyRow supplies that
 * pool's blank rows; otherwise each call builds a fresh ArrowRow. The stream also keeps a
 * ServerTokenMap for the table's schema and table name, which the token methods reset and update;
 * the field is volatile, so other threads see its reference.
 */
package com.elveria.platform.client.api;

import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.arrow.CZArrowSession;
import com.elveria.platform.catalyst.memory.HeapMemorySegmentPool;
import com.elveria.platform.catalyst.memory.MemoryHolder;
import com.elveria.platform.client.CZClient;
import com.elveria.platform.client.RowCreate;
import com.elveria.platform.client.pool.AbstractRowPoolSupport;
import com.elveria.platform.client.schemachange.EvolutionManager;
import com.elveria.platform.client.schemachange.EvolutionManagerImpl;
import com.elveria.platform.common.ServerTokenMap;
import com.elveria.platform.metrics.MetricBase;

import cz.proto.ingestion.v2.IngestionV2;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public final class ArrowStream extends AbstractRowPoolSupport implements Stream {

    ArrowTable table;
    CZClient client;
    CZArrowSession czArrowSession;
    private boolean complexTypePreCheck;
    volatile ServerTokenMap serverTokenMap;
    private EvolutionManager evolutionManager;
    private MemoryHolder memoryHolder;


    public ArrowStream(CZClient client, ArrowTable table, Options options) {
        this.client = client;
        this.table = table;
        // The session gets this stream before complexTypePreCheck, the row pool, evolutionManager
        // and memoryHolder are set, so during build it sees them unset.
        this.czArrowSession = CZArrowSession.build(client, this, options);
        this.serverTokenMap = new ServerTokenMap(table.getSchemaName(), table.getTableName());
        // The flag defaults to true and goes to every ArrowRow this stream builds, whether pooled
        // or fresh.
        complexTypePreCheck = options.getConfigure().getBoolean("arrow.row.format.check", true);
        // This decides what poolSupport() returns, and so which branch getOrCreateRow takes.
        initRowPool(options);
        evolutionManager = new EvolutionManagerImpl(options, client);
        double memoryFactor = options.getConfigure().getDouble("onHeap.memory.factor", 0.4);
        // Tracking is off unless "onHeap.memory.support" is true; then rows share a
        // TrackMemoryHolder bound to the session.
        memoryHolder = options.getConfigure().getBoolean("onHeap.memory.support", false) ? new MemoryHolder.TrackMemoryHolder(czArrowSession) : MemoryHolder.NOOP_MEMORY_HOLDER;
        // ON_HEAP is a static pool, so each new stream calls init again with its own factor
        // (default 0.4).
        HeapMemorySegmentPool.ON_HEAP.init(memoryFactor);
    }

    @Override
    public Row createInsertRow() {
        return getOrCreateRow(IngestionV2.OperationType.INSERT);
    }

    @Override
    public Row createInsertIgnoreRow() {
        return getOrCreateRow(IngestionV2.OperationType.INSERT_IGNORE);
    }

    @Override
    public Row createUpdateRow() {
        return getOrCreateRow(IngestionV2.OperationType.UPDATE);
    }

    @Override
    public Row createUpsertRow() {
        return getOrCreateRow(IngestionV2.OperationType.UPSERT);
    }

    @Override
    public Row createDeleteRow() {
        return getOrCreateRow(IngestionV2.OperationType.DELETE);
    }

    @Override
    public Row createDeleteIgnoreRow() {
        return getOrCreateRow(IngestionV2.OperationType.DELETE_IGNORE);
    }

    @Override
    protected Row buildEmptyRow() {
        return ArrowRow.buildReuseRow(complexTypePreCheck, memoryHolder);
    }

    private Row getOrCreateRow(IngestionV2.OperationType operationType) {
        WriteOperation operation = null;
        if (poolSupport()) {
            operation = getRowInPool().getWriteOperation();
            // The proto enum is mapped by name, so RowCreate.Operator needs a constant with the
            // same name, such as INSERT_IGNORE, or valueOf throws IllegalArgumentException.
            operation.resetRowMeta(table, RowCreate.Operator.valueOf(operationType.name()));
        } else {
            operation = new ArrowRow(table, operationType, complexTypePreCheck, memoryHolder);
        }
        return operation.getRow();
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.V2;
    }

    @Override
    public ArrowTable getTable() {
        return this.table;
    }

    @Override
    public EvolutionManager getEvolutionManager() {
        return evolutionManager;
    }

    public CZArrowSession getSession() {
        return this.czArrowSession;
    }

    @Override
    public void bindListener(Listener listener) {
        this.czArrowSession.bindListener(listener);
    }

    @Override
    public CompletableFuture<?> heartbeat() throws IOException {
        return this.czArrowSession.heartbeat(null);
    }

    @Override
    public void apply(Row... rows) throws IOException {
        czArrowSession.apply(rows);
    }

    @Override
    public void flush() throws IOException {
        czArrowSession.flush();
    }

    @Override
    public MetricBase getMetrics() {
        return czArrowSession.getMetrics();
    }

    @Override
    public void close() throws IOException {
        if (czArrowSession != null) {
            czArrowSession.close();
        }
    }

    public ServerTokenMap getServerTokenMap() {
        return serverTokenMap;
    }

    public void resetServerToken() {
        if (serverTokenMap != null) {
            serverTokenMap.reset();
        }
    }

    public String getServerToken() {
        return serverTokenMap.getLegacyServerToken();
    }

    public void safeSetServerToken(String newServerToken) {
        safeSetServerToken(newServerToken, false);
    }

    /**
     * With forceReset the map is cleared first, and a null or empty token leaves it cleared;
     * without it, any token, even null or empty, goes straight to update.
     */
    public void safeSetServerToken(String newServerToken, boolean forceReset) {
        if (forceReset) {
            this.serverTokenMap.reset();
            if (newServerToken != null && !newServerToken.isEmpty()) {
                serverTokenMap.update(newServerToken);
            }
        } else {
            serverTokenMap.update(newServerToken);
        }
    }
}
