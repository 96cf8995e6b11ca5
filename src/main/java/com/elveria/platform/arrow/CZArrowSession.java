/*
 * Collects rows applied to a stream and, on flush, groups them by table into one multi-table
 * mutate call. Each table gets a server token: with a bound single stream the token is read from
 * and written back to that stream, otherwise to a per-table map. The token is attached to each
 * request and updated from each reply. After every non-empty flush, whether it succeeds or fails,
 * the session records metrics, notifies the listener, and releases the rows back to the pool.
 */
package com.elveria.platform.arrow;

import com.elveria.platform.catalyst.data.GenericData;
import com.elveria.platform.catalyst.data.InternalArray;
import com.elveria.platform.catalyst.data.InternalMap;
import com.elveria.platform.catalyst.data.InternalRow;
import com.elveria.platform.client.CZClient;
import com.elveria.platform.client.Table;
import com.elveria.platform.client.api.ArrowRow;
import com.elveria.platform.client.api.ArrowStream;
import com.elveria.platform.client.api.Listener;
import com.elveria.platform.client.api.Options;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.client.api.multi.TableIdentifier;
import com.elveria.platform.client.pool.AbstractRowPoolSupport;
import com.elveria.platform.common.ServerTokenMap;
import com.elveria.platform.metrics.MetricBase;

import cz.proto.DataType;
import cz.proto.FieldSchema;
import cz.proto.ingestion.v2.IngestionV2;
import cz.shade.com.google.gson.JsonArray;
import cz.shade.com.google.gson.JsonElement;
import cz.shade.com.google.gson.JsonNull;
import cz.shade.com.google.gson.JsonObject;
import cz.shade.com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Buffers a stream's rows and sends them to the ingestion service on flush: one
 * MultiMutateRequest with one MutateRequest per table, each row's values as a JSON array in column
 * order. The stream is read only when rows are sent, never while it is being built.
 */
public class CZArrowSession {
    private final CZClient client;
    /** The single-table stream whose server token the session uses, or null for many tables. */
    private final ArrowStream stream;
    /**
     * Flushed rows are handed back to this pool once their request is done.
     */
    private final AbstractRowPoolSupport pool;
    private final ServerTokenMap serverTokenMap = new ServerTokenMap();
    private final MetricBase metrics = new MetricBase();
    /**
     * The buffer is guarded by the synchronized apply and flush.
     */
    private final List<ArrowRow> buffer = new ArrayList<>();
    /**
     * volatile lets flush see a listener bound from another thread without taking the lock.
     */
    private volatile Listener listener;

    protected CZArrowSession(CZClient client, ArrowStream stream, AbstractRowPoolSupport pool) {
        this.client = client;
        this.stream = stream;
        this.pool = pool;
    }

    public static CZArrowSession build(CZClient client, ArrowStream stream, Options options) {
        // The stream itself serves as the row pool.
        return new CZArrowSession(client, stream, stream);
    }

    public void bindListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized void apply(Row... rows) {
        for (Row row : rows) {
            // A Row that is not an ArrowRow fails the cast here; rows earlier in the same call are
            // already buffered.
            buffer.add((ArrowRow) row);
        }
    }

    public synchronized void flush() throws IOException {
        // An empty buffer sends nothing and leaves metrics and the listener untouched.
        if (buffer.isEmpty()) {
            return;
        }
        List<ArrowRow> rows = new ArrayList<>(buffer);
        // The buffer is copied, then cleared, before sending, so rows from a failed send are not
        // kept for a retry.
        buffer.clear();
        // LinkedHashMap keeps tables in first-seen order, and all rows of a table join one request
        // even when interleaved. For example, rows for orders, events and orders give two
        // requests, orders first with 2 rows.
        Map<TableIdentifier, IngestionV2.MutateRequest.Builder> requests = new LinkedHashMap<>();
        for (ArrowRow row : rows) {
            TableIdentifier id = new TableIdentifier(row.getTable().getSchemaName(), row.getTable().getTableName());
            requests.computeIfAbsent(id, this::newRequest).addRows(IngestionV2.MutateRow.newBuilder()
                    .setOperationType(row.getOperationType()).setValues(values(row)));
        }
        IngestionV2.MultiMutateRequest.Builder request = IngestionV2.MultiMutateRequest.newBuilder();
        requests.values().forEach(request::addMutateRequests);
        Throwable error = null;
        try {
            for (IngestionV2.MutateResponse reply : client.mutate(request.build()).getMutateResponsesList()) {
                setServerToken(reply.getTableIdent(), reply.getServerToken());
            }
        } catch (IOException | RuntimeException e) {
            // The error is kept for the finally block and then rethrown to the caller.
            error = e;
            throw e;
        } finally {
            // Rows are released only here, after the request was built, because values(row) reads
            // them while building it.
            metrics.recordFlush(rows.size(), error);
            // The volatile field is read once, so a concurrent rebind cannot change it between the
            // null check and the call.
            Listener current = listener;
            if (current != null) {
                current.onFlush(rows.size(), error);
            }
            rows.forEach(ArrowRow::releaseMemory);
            pool.returnRows(rows);
        }
    }

    /** Sends the request, or with null one for the stream's table, and completes with the reply. */
    public CompletableFuture<IngestionV2.MultiMutateResponse> heartbeat(IngestionV2.MultiMutateRequest request) {
        // The default request has one entry for the stream's table, carrying its current token and
        // no rows.
        IngestionV2.MultiMutateRequest toSend = request != null ? request : IngestionV2.MultiMutateRequest.newBuilder()
                .addMutateRequests(newRequest(new TableIdentifier(stream.getTable().getSchemaName(),
                        stream.getTable().getTableName()))).build();
        // supplyAsync with no executor runs on the common ForkJoinPool. The IOException is wrapped
        // so that get() throws an ExecutionException with it as the cause.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return client.heartbeat(toSend);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }

    public MetricBase getMetrics() {
        return metrics;
    }

    public void close() throws IOException {
        // Close only sends what is still buffered.
        flush();
    }

    private IngestionV2.MutateRequest.Builder newRequest(TableIdentifier id) {
        IngestionV2.MutateRequest.Builder builder = IngestionV2.MutateRequest.newBuilder().setTableIdent(
                IngestionV2.TableIdentifier.newBuilder().setSchemaName(id.schemaName).setTableName(id.tableName));
        // When no token is known, the field is left unset instead of being set to null.
        String token = stream != null ? stream.getServerToken() : serverTokenMap.get(id);
        return token == null ? builder : builder.setServerToken(token);
    }

    private void setServerToken(IngestionV2.TableIdentifier table, String token) {
        // With a single stream, every reply's token goes to that stream whatever table the reply
        // names.
        if (stream != null) {
            stream.safeSetServerToken(token);
        } else {
            serverTokenMap.update(new TableIdentifier(table.getSchemaName(), table.getTableName()), token);
        }
    }

    private static String values(ArrowRow row) {
        Table table = row.getTable();
        JsonArray values = new JsonArray();
        // The column count comes from the names list and each type from the stream schema at the
        // same index; both were built from the same schema, so they stay aligned.
        for (int i = 0; i < table.getColumnNames().size(); i++) {
            DataType type = table.getStreamSchema().getDataFields(i).getType();
            // A null field yields null here, which toJson turns into JSON null.
            values.add(toJson(InternalRow.createFieldGetter(type, i).getFieldOrNull(row), type));
        }
        return values.toString();
    }

    public static JsonElement toJson(Object value, DataType type) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        switch (type.getCategory()) {
            case BOOLEAN:
                return new JsonPrimitive((Boolean) value);
            case VARCHAR:
            case CHAR:
            case JSON:
            case STRING:
                return new JsonPrimitive((String) value);
            case VECTOR_TYPE:
            case BINARY:
                return new JsonPrimitive(Base64.getEncoder().encodeToString((byte[]) value));
            case DATE:
                // A date is held as an epoch-day int and written as ISO yyyy-MM-dd text.
                return new JsonPrimitive(LocalDate.ofEpochDay((Integer) value).toString());
            case TIMESTAMP_LTZ:
            case TIMESTAMP_NTZ:
                return new JsonPrimitive(value.toString());
            case ARRAY:
                JsonArray array = new JsonArray();
                // Elements are converted one by one with the array's element type, so nested
                // values use the same rules.
                for (int i = 0; i < ((InternalArray) value).size(); i++) {
                    array.add(toJson(((GenericData) value).get(i), type.getArrayTypeInfo().getElementType()));
                }
                return array;
            case MAP:
                InternalMap map = (InternalMap) value;
                JsonObject entries = new JsonObject();
                for (int i = 0; i < map.size(); i++) {
                    // JSON object keys must be strings, so each key is turned into text with
                    // String.valueOf, and a later key with the same text replaces the earlier one.
                    entries.add(String.valueOf(((GenericData) map.keyArray()).get(i)),
                            toJson(((GenericData) map.valueArray()).get(i), type.getMapTypeInfo().getValueType()));
                }
                return entries;
            case STRUCT:
                JsonObject struct = new JsonObject();
                List<FieldSchema> fields = type.getStructTypeInfo().getFieldsList();
                // Struct fields are read by position, each with its own declared type.
                for (int i = 0; i < fields.size(); i++) {
                    DataType fieldType = fields.get(i).getType();
                    struct.add(fields.get(i).getName(),
                            toJson(InternalRow.createFieldGetter(fieldType, i).getFieldOrNull((InternalRow) value), fieldType));
                }
                return struct;
            default:
                // Every other category, including the integer and float kinds, is written as a
                // JSON number.
                return new JsonPrimitive((Number) value);
        }
    }
}
