/*
 * A stand-in for the ingestion service, not a lakehouse. It serves the table schemas read at start
 * from a protobuf text-format file, records and prints every mutation it is sent, answers
 * heartbeats and hands out a server token per table, all kept in memory.
 */
package com.elveria.stubs;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.TextFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import cz.proto.ingestion.v2.IngestionV2;
import cz.shade.com.google.gson.JsonArray;
import cz.shade.com.google.gson.JsonObject;
import cz.shade.com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class IngestionService {

    /** One row as received: its table, operation, values by column name, and the token sent with it. */
    public record Mutation(String table, String operation, String values, String token) {
    }

    private final Map<String, IngestionV2.TableMeta> tables = new HashMap<>();
    /** Mutate calls answered per table; the table's token is numbered by it. */
    private final Map<String, Integer> calls = new HashMap<>();
    private final Map<String, Long> rowCounts = new HashMap<>();
    private final List<Mutation> mutations = new CopyOnWriteArrayList<>();

    public IngestionService(Path schemaFile) throws IOException {
        IngestionV2.TableMetaList.Builder list = IngestionV2.TableMetaList.newBuilder();
        try (Reader reader = Files.newBufferedReader(schemaFile)) {
            TextFormat.merge(reader, list);
        }
        for (IngestionV2.TableMeta table : list.getTablesList()) {
            tables.put(key(table.getTableIdent()), table);
        }
    }

    public void register(HttpServer server) {
        server.createContext("/ingestion/v2/getTableSchema", e -> serve(e, IngestionV2.GetTableSchemaRequest.parser(),
                r -> IngestionV2.GetTableSchemaResponse.newBuilder().setTable(table(r.getTableIdent())).build()));
        server.createContext("/ingestion/v2/mutate", e -> serve(e, IngestionV2.MultiMutateRequest.parser(), this::mutate));
        server.createContext("/ingestion/v2/heartbeat", e -> serve(e, IngestionV2.MultiMutateRequest.parser(), this::reply));
    }

    /** Every row received so far, in order. */
    public List<Mutation> mutations() {
        return mutations;
    }

    /** Takes all rows of the request or, when one is refused, none. */
    private synchronized IngestionV2.MultiMutateResponse mutate(IngestionV2.MultiMutateRequest request) {
        List<Mutation> received = new ArrayList<>();
        for (IngestionV2.MutateRequest part : request.getMutateRequestsList()) {
            IngestionV2.TableMeta table = table(part.getTableIdent());
            List<IngestionV2.DataField> fields = table.getStreamSchema().getDataFieldsList();
            for (IngestionV2.MutateRow row : part.getRowsList()) {
                String op = row.getOperationType().name();
                if (!op.startsWith("INSERT") && table.getPrimaryKeysCount() == 0) {
                    throw new IllegalArgumentException(key(part.getTableIdent()) + " has no primary key for " + op);
                }
                JsonArray values = JsonParser.parseString(row.getValues()).getAsJsonArray();
                if (values.size() != fields.size()) {
                    throw new IllegalArgumentException(values.size() + " values for " + fields.size() + " columns");
                }
                JsonObject named = new JsonObject();
                for (int i = 0; i < fields.size(); i++) {
                    named.add(fields.get(i).getName(), values.get(i));
                }
                received.add(new Mutation(key(part.getTableIdent()), op, named.toString(), part.getServerToken()));
            }
        }
        for (Mutation m : received) {
            System.out.println("[ingestion] " + m.table() + " " + m.operation() + " " + m.values()
                    + (m.token().isEmpty() ? "" : " token=" + m.token()));
            rowCounts.merge(m.table(), 1L, Long::sum);
        }
        mutations.addAll(received);
        request.getMutateRequestsList().forEach(part -> calls.merge(key(part.getTableIdent()), 1, Integer::sum));
        return reply(request);
    }

    /** Per table: its current token and the rows held for it. */
    private synchronized IngestionV2.MultiMutateResponse reply(IngestionV2.MultiMutateRequest request) {
        IngestionV2.MultiMutateResponse.Builder reply = IngestionV2.MultiMutateResponse.newBuilder();
        for (IngestionV2.MutateRequest part : request.getMutateRequestsList()) {
            String key = key(table(part.getTableIdent()).getTableIdent());
            reply.addMutateResponses(IngestionV2.MutateResponse.newBuilder().setTableIdent(part.getTableIdent())
                    .setServerToken(key + "#" + calls.getOrDefault(key, 0)).setRowCount(rowCounts.getOrDefault(key, 0L)));
        }
        return reply.build();
    }

    private IngestionV2.TableMeta table(IngestionV2.TableIdentifier ident) {
        IngestionV2.TableMeta table = tables.get(key(ident));
        if (table == null) {
            throw new IllegalArgumentException("unknown table " + key(ident));
        }
        return table;
    }

    private static String key(IngestionV2.TableIdentifier ident) {
        return ident.getSchemaName() + "." + ident.getTableName();
    }

    /** Parses the request, answers it, and replies 400 with the message when that fails. */
    private static <Q> void serve(HttpExchange exchange, Parser<Q> parser, Function<Q, Message> call) throws IOException {
        int status = 200;
        byte[] body;
        try {
            body = call.apply(parser.parseFrom(exchange.getRequestBody())).toByteArray();
        } catch (InvalidProtocolBufferException | RuntimeException e) {
            status = 400;
            body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
