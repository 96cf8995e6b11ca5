/*
 * Runs the streaming client end to end against the in-memory IngestionService, served over a local
 * HTTP server. It then compares what the service recorded with what was sent. Each test gets a
 * fresh service, server and CZClient from start, which stop closes again, so recorded rows and
 * per-table call counts do not carry over between tests. The cases cover single- and multi-table
 * streams, adding and removing tables, heartbeats, setValue checks, row pooling, flushing on a
 * full memory pool, and passing server tokens on.
 */
package com.elveria.platform.client;

import com.elveria.platform.client.api.ArrowRow;
import com.elveria.platform.client.api.ArrowStream;
import com.elveria.platform.client.api.Options;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.client.api.multi.MultiStreamImpl;
import com.elveria.platform.client.api.multi.MultiTablesOptions;
import com.elveria.platform.common.CZException;
import com.elveria.stubs.IngestionService;
import com.sun.net.httpserver.HttpServer;
import cz.proto.ingestion.v2.IngestionV2;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StreamsTest {
    private HttpServer server;
    private IngestionService service;
    private CZClient client;

    @BeforeEach
    void start() throws Exception {
        // Both paths are relative to the working directory: schemas come from the text-format
        // file, and staging goes under target.
        service = new IngestionService(Path.of("stubs/tables.txtpb"), Path.of("target/staging"));
        // Port 0 lets the system pick a free port, which is read back below to build the client's
        // URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        service.register(server);
        server.start();
        client = new CZClient("http://localhost:" + server.getAddress().getPort(), new Properties());
    }

    @AfterEach
    void stop() throws Exception {
        client.close();
        server.stop(0);
    }

    /**
     * Turns alternating keys and values into stream options; an odd count fails with an index
     * error on the last key.
     */
    private static Options options(String... keysAndValues) {
        Options.Builder builder = Options.newBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.withProperties(keysAndValues[i], keysAndValues[i + 1]);
        }
        return builder.build();
    }

    private List<String> received() {
        // Renders each recorded row as its table, operation and values, the values as a JSON
        // object keyed by column name, so a whole list compares in one assertion.
        return service.mutations().stream().map(m -> m.table() + " " + m.operation() + " " + m.values()).toList();
    }

    @Test
    void singleTableStreamDeliversInsertUpsertAndDeleteRows() throws Exception {
        ArrowStream stream = client.createStream("demo", "orders", options());
        Row insert = stream.createInsertRow();
        insert.setValue("id", 1L);
        insert.setValue("customer", "ada");
        insert.setValue("amount", new BigDecimal("12.50"));
        insert.setValue("tags", List.of("a", "b"));
        insert.setValue("created", Instant.parse("2024-05-01T10:15:30Z"));
        Row upsert = stream.createUpsertRow();
        upsert.setValue("id", 2L);
        upsert.setValue("customer", "grace");
        Row delete = stream.createDeleteRow();
        delete.setValue("id", 3L);
        // Rows are checked only after close. By then all three must have reached the service in
        // apply order, with unset columns sent as null.
        stream.apply(insert, upsert, delete);
        stream.close();
        assertEquals(List.of(
                "demo.orders INSERT {\"id\":1,\"customer\":\"ada\",\"amount\":12.50,\"tags\":[\"a\",\"b\"],\"created\":\"2024-05-01T10:15:30Z\"}",
                "demo.orders UPSERT {\"id\":2,\"customer\":\"grace\",\"amount\":null,\"tags\":null,\"created\":null}",
                "demo.orders DELETE {\"id\":3,\"customer\":null,\"amount\":null,\"tags\":null,\"created\":null}"), received());
    }

    @Test
    void multiTableStreamDeliversToEachTableAndFollowsAppendAndRemove() throws Exception {
        MultiStreamImpl stream = client.createMultiStream(
                new MultiTablesOptions().addTable("demo", "orders", 1).addTable("demo", "events", 1), options());
        // Tables can be added and removed on a live stream. Once events is removed it can no
        // longer make rows, and the batch append below brings it back.
        assertTrue(stream.dynamicAppendStream("demo", "users", 1));
        assertTrue(stream.dynamicRemoveStream("demo", "events"));
        assertThrows(CZException.class, () -> stream.createInsertRow("demo", "events"));
        stream.dynamicBatchAppendStream(new MultiTablesOptions().addTable("demo", "events", 2));
        Row order = stream.createUpsertRow("demo", "orders");
        order.setValue("id", 7L);
        Row event = stream.createInsertRow("demo", "events");
        event.setValue("kind", "signup");
        event.setValue("day", LocalDate.of(2024, 1, 2));
        event.setValue("scores", List.of(3, 5));
        Row user = stream.createInsertRow("demo", "users");
        user.setValue("name", "ann");
        // A struct value is given as a list in field order; the service shows it as an object
        // keyed by the field names age and city.
        user.setValue("profile", List.of(30, "Oslo"));
        stream.apply(order, event, user);
        stream.close();
        assertEquals(List.of(
                "demo.orders UPSERT {\"id\":7,\"customer\":null,\"amount\":null,\"tags\":null,\"created\":null}",
                "demo.events INSERT {\"kind\":\"signup\",\"day\":\"2024-01-02\",\"scores\":[3,5]}",
                "demo.users INSERT {\"name\":\"ann\",\"profile\":{\"age\":30,\"city\":\"Oslo\"},\"active\":null}"),
                received());
    }

    @Test
    void heartbeatCompletesWithTheReply() throws Exception {
        ArrowStream stream = client.createStream("demo", "orders", options());
        Row row = stream.createInsertRow();
        row.setValue("id", 1L);
        stream.apply(row);
        // Flushing first means the service has counted the row before the heartbeat asks, so the
        // reply reports one row for orders.
        stream.flush();
        IngestionV2.MutateResponse reply = ((IngestionV2.MultiMutateResponse) stream.heartbeat().get(10, TimeUnit.SECONDS))
                .getMutateResponses(0);
        assertEquals("orders", reply.getTableIdent().getTableName());
        assertEquals(1, reply.getRowCount());
    }

    @Test
    void setValueRefusesUnknownColumnsAndValuesOfTheWrongKind() throws Exception {
        Row row = client.createStream("demo", "orders", options()).createInsertRow();
        // Each refusal names the column at fault: one not in the schema, a number for a string
        // column, and null for id.
        assertTrue(assertThrows(CZException.class, () -> row.setValue("colour", 1)).getMessage().contains("colour"));
        assertTrue(assertThrows(CZException.class, () -> row.setValue("customer", 5)).getMessage().contains("customer"));
        assertTrue(assertThrows(CZException.class, () -> row.setValue("id", null)).getMessage().contains("id"));
    }

    @Test
    void complexTypePreCheckRefusesMalformedArray() throws Exception {
        // Mixes a string with a number, which the tags array column refuses while the format check
        // is on.
        List<Object> malformed = Arrays.asList("a", 7);
        Row checked = client.createStream("demo", "orders", options()).createInsertRow();
        assertTrue(assertThrows(CZException.class, () -> checked.setValue("tags", malformed)).getMessage().contains("tags"));
        // With arrow.row.format.check set to false, the same value is accepted, so that check is
        // what catches it.
        client.createStream("demo", "orders", options("arrow.row.format.check", "false")).createInsertRow()
                .setValue("tags", malformed);
    }

    @Test
    void pooledRowComesBackResetForTheNewTableAndOperation() throws Exception {
        MultiStreamImpl stream = client.createMultiStream(new MultiTablesOptions().addTable("demo", "orders", 1)
                .addTable("demo", "events", 1), options("row.pool.support", "true"));
        Row first = stream.createInsertRow("demo", "orders");
        first.setValue("id", 1L);
        stream.apply(first);
        stream.flush();
        // With row.pool.support on, the flushed row is reused. The same object comes back
        // retargeted to events as a delete, with all three of its columns null again.
        ArrowRow again = (ArrowRow) stream.createDeleteRow("demo", "events");
        assertSame(first, again);
        assertEquals("events", again.getTable().getTableName());
        assertEquals(IngestionV2.OperationType.DELETE, again.getOperationType());
        assertEquals(3, again.getFieldCount());
        assertTrue(again.isNullAt(0));
    }

    @Test
    void trackMemoryHolderFlushesTheSessionWhenThePoolIsFull() throws Exception {
        ArrowStream stream = client.createStream("demo", "orders",
                options("onHeap.memory.support", "true", "onHeap.memory.factor", "0"));
        Row first = stream.createInsertRow();
        first.setValue("id", 1L);
        stream.apply(first);
        assertTrue(service.mutations().isEmpty());
        stream.createInsertRow().setValue("id", 2L);
        assertEquals(1, service.mutations().size());
    }

    @Test
    void serverTokenOfAReplyIsSentWithTheNextRequest() throws Exception {
        ArrowStream single = client.createStream("demo", "orders", options());
        MultiStreamImpl multi = client.createMultiStream(new MultiTablesOptions().addTable("demo", "events", 1), options());
        Row row = single.createInsertRow();
        row.setValue("id", 1L);
        single.apply(row);
        single.flush();
        String singleToken = single.getServerToken();
        multi.apply(multi.createInsertRow("demo", "events"));
        multi.flush();
        String multiToken = ((IngestionV2.MultiMutateResponse) multi.heartbeat().get(10, TimeUnit.SECONDS))
                .getMutateResponses(0).getServerToken();
        single.apply(row);
        single.flush();
        multi.apply(multi.createInsertRow("demo", "events"));
        multi.flush();
        // Each stream's first request carries an empty token, and its second carries the token
        // from its previous reply. The multi stream's token is read from a heartbeat, which
        // repeats the token its last mutate reply gave because heartbeats do not add to the call
        // count.
        assertEquals(List.of("", "", singleToken, multiToken),
                service.mutations().stream().map(IngestionService.Mutation::token).toList());
        assertTrue(!singleToken.isEmpty() && !multiToken.isEmpty());
    }
}
