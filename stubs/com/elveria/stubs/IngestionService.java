/*
 * A stand-in for the ingestion service, not a lakehouse. It serves the table schemas read at start
 * from a protobuf text-format file, records and prints every mutation it is sent, answers
 * heartbeats and hands out a server token per table, all kept in memory. It also runs the state of
 * bulk-load streams: writers stage their files in a folder under the staging directory, report
 * them when they finish, and a commit or abort ends the stream; it does not load the files.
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

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
    private final Path stagingDir;
    private final Map<String, IngestionV2.BulkLoadStreamInfo.Builder> streams = new HashMap<>();
    /** Files reported by finished writers, per stream. */
    private final Map<String, Map<String, Long>> streamFiles = new HashMap<>();
    private final Set<String> finishedWriters = new HashSet<>();
    private int stsTokens;
    /** What each writer is given; tests may change the limits. */
    public final IngestionV2.BulkLoadStreamWriterConfig.Builder writerConfig = IngestionV2.BulkLoadStreamWriterConfig
            .newBuilder().setFileFormat("PARQUET").setMaxNumRowsPerFile(100).setMaxFileSizeInBytes(64 << 20)
            .setMaxStringBytes(1 << 20).setMaxBinaryBytes(1 << 20).setMaxJsonBytes(1 << 20);

    public IngestionService(Path schemaFile, Path stagingDir) throws IOException {
        this.stagingDir = stagingDir.toAbsolutePath();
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
        server.createContext("/ingestion/v2/bulkLoad/", e -> serve(e, IngestionV2.BulkLoadStreamRequest.parser(),
                r -> bulkLoad(e.getRequestURI().getPath().substring("/ingestion/v2/bulkLoad/".length()), r)));
    }

    private synchronized Message bulkLoad(String call, IngestionV2.BulkLoadStreamRequest request) {
        if (call.equals("create")) {
            String id = "bulkload-" + (streams.size() + 1);
            streams.put(id, IngestionV2.BulkLoadStreamInfo.newBuilder().setStreamId(id)
                    .setInstanceId(request.getInstanceId()).setWorkspace(request.getWorkspace())
                    .setTable(table(request.getTableIdent())).setOperation(request.getOperation()).setState("CREATED")
                    .setPartitionSpec(request.getPartitionSpec()).addAllRecordKeys(request.getRecordKeysList())
                    .setPreferInternalEndpoint(request.getPreferInternalEndpoint()));
            streamFiles.put(id, new LinkedHashMap<>());
            System.out.println("[bulkload] " + id + " created for " + key(request.getTableIdent()) + " "
                    + request.getOperation() + " " + request.getPartitionSpec());
            return streams.get(id).build();
        }
        IngestionV2.BulkLoadStreamInfo.Builder stream = streams.get(request.getStreamId());
        if (stream == null) {
            throw new IllegalArgumentException("unknown bulk-load stream " + request.getStreamId());
        }
        String id = stream.getStreamId();
        switch (call) {
            case "get":
                return stream.build();
            case "openWriter":
                if (!stream.getState().equals("CREATED")) {
                    throw new IllegalArgumentException(id + " is " + stream.getState() + ", no writer can open");
                }
                System.out.println("[bulkload] " + id + " writer " + request.getPartitionId() + " opened");
                return writerConfig.clone().setStagingConfig(stagingConfig(id)).build();
            case "stsToken":
                return stagingConfig(id);
            case "finishWriter":
                if (!finishedWriters.add(id + "/" + request.getPartitionId())) {
                    throw new IllegalArgumentException(id + " writer " + request.getPartitionId() + " already finished");
                }
                for (int i = 0; i < request.getFilesCount(); i++) {
                    streamFiles.get(id).put(request.getFiles(i), request.getFileSizes(i));
                }
                System.out.println("[bulkload] " + id + " writer " + request.getPartitionId() + " finished: "
                        + request.getFilesList() + " " + request.getFileSizesList());
                return stream.build();
            case "commit":
                if (!stream.getState().equals("CREATED")) {
                    throw new IllegalArgumentException(id + " is " + stream.getState() + ", cannot " + request.getCommitMode());
                }
                if (request.getCommitMode().equals("ABORT_STREAM")) {
                    streamFiles.get(id).keySet().forEach(file -> new File(file).delete());
                    stream.setState("ABORTED");
                } else {
                    for (String state : List.of("SEALED", "COMMIT_SUBMITTED", "COMMIT_SUCCESS")) {
                        System.out.println("[bulkload] " + id + " " + state);
                    }
                    stream.setState("COMMIT_SUCCESS");
                }
                System.out.println("[bulkload] " + id + " " + stream.getState() + " with files "
                        + streamFiles.get(id));
                return stream.build();
            default:
                throw new IllegalArgumentException("unknown bulk-load call " + call);
        }
    }

    /** A fresh token each call, for a folder of its own under the stream's staging folder. */
    private IngestionV2.StagingConfig stagingConfig(String streamId) {
        String token = "sts-" + ++stsTokens;
        return IngestionV2.StagingConfig.newBuilder().setPath(stagingDir.resolve(streamId).resolve(token).toString())
                .setStsToken(token).build();
    }

    /** The files each finished writer of the stream reported, with their sizes. */
    public synchronized Map<String, Long> stagedFiles(String streamId) {
        return streamFiles.get(streamId);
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
