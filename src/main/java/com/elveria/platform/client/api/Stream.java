/*
 * Declares a real-time stream into one table. Rows come from RowCreate, go to apply, and are sent
 * by flush, whose outcomes a bound Listener is told of. The stream also gives access to heartbeat,
 * metrics and schema evolution.
 */
package com.elveria.platform.client.api;

import com.elveria.platform.client.RowCreate;
import com.elveria.platform.client.Table;
import com.elveria.platform.client.schemachange.EvolutionManager;
import com.elveria.platform.metrics.MetricBase;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

/** A real-time stream into one table: rows are applied, then sent by flush. */
public interface Stream extends RowCreate, Closeable {

    ProtocolType getProtocolType();

    Table getTable();

    EvolutionManager getEvolutionManager();

    void bindListener(Listener listener);

    CompletableFuture<?> heartbeat() throws IOException;

    void apply(Row... rows) throws IOException;

    void flush() throws IOException;

    MetricBase getMetrics();
}
