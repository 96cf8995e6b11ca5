/*
 * Runs one of four SDK demonstrations from the command line. The first three send rows to the
 * service: row changes to one table, row changes to several tables with one table added and one
 * removed mid-run, and a bulk load whose staged Parquet files are then read back with DuckDB. The
 * fourth, jdbc-bulkload, runs three bulk loads into a local DuckDB file through a load adapter and
 * needs no service. Each demonstration builds rows, hands them over, flushes or commits, and
 * prints what the SDK reports back.
 */
package com.elveria.examples;

import com.elveria.platform.bulkload.adapt.v1.BulkLoadStreamV1Adapt;
import com.elveria.platform.bulkload.v2.BulkLoadConf;
import com.elveria.platform.client.CZClient;
import com.elveria.platform.client.api.ArrowStream;
import com.elveria.platform.client.api.BulkLoadCommitOptions;
import com.elveria.platform.client.api.BulkLoadOperation;
import com.elveria.platform.client.api.BulkLoadOptions;
import com.elveria.platform.client.api.BulkLoadStream;
import com.elveria.platform.client.api.BulkLoadWriter;
import com.elveria.platform.client.api.Options;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.client.api.multi.MultiStreamImpl;
import com.elveria.platform.client.api.multi.MultiTablesOptions;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

/**
 * Runs one job of the SDK against the service: PlatformExample COMMAND SERVICE_URL, where COMMAND
 * is "stream" (one table) or "multi" (many tables), e.g. "stream http://localhost:8123", or
 * "bulkload" with the stand-in's staging directory after the URL; or
 * PlatformExample jdbc-bulkload DUCKDB_FILE [parquet|text|json], which needs no service.
 */
public final class PlatformExample {

    public static void main(String[] args) throws Exception {
        // Every command needs at least two arguments, and exit code 2 marks a usage error.
        if (args.length < 2) {
            System.err.println("usage: PlatformExample stream|multi SERVICE_URL | bulkload SERVICE_URL STAGING_DIR"
                    + " | jdbc-bulkload DUCKDB_FILE [FORMAT]");
            System.exit(2);
        }
        // This command is handled before any client is built, so its second argument is a file
        // path rather than a service URL, and the format falls back to parquet when no third
        // argument is given.
        if (args[0].equals("jdbc-bulkload")) {
            jdbcBulkLoad(args[1], args.length > 2 ? args[2] : "parquet");
            return;
        }
        // One client serves the three service commands, and try-with-resources closes it when the
        // chosen command returns or throws.
        try (CZClient client = new CZClient(args[1], new Properties())) {
            switch (args[0]) {
                case "stream":
                    stream(client);
                    break;
                case "multi":
                    multi(client);
                    break;
                case "bulkload":
                    // The third argument is the staging directory that the bulk-load demonstration
                    // reads files back from.
                    bulkload(client, args[2]);
                    break;
                default:
                    System.err.println("unknown command: " + args[0]);
                    System.exit(2);
            }
        }
    }

    /** Inserts, upserts and deletes rows of demo.orders. */
    static void stream(CZClient client) throws Exception {
        // A default Options is enough here; the stream is bound to demo.orders.
        ArrowStream stream = client.createStream("demo", "orders", Options.newBuilder().build());
        // The callback receives a row count and an error that is null on success, so the failure
        // text is printed only when something went wrong.
        stream.bindListener((rows, error) -> System.out.println("flushed " + rows + " rows"
                + (error == null ? "" : ", failed: " + error.getMessage())));
        // Each row is created with its operation type already fixed, so insert, upsert and delete
        // differ only by which factory method made them.
        Row insert = stream.createInsertRow();
        insert.setValue("id", 1L);
        insert.setValue("customer", "ada");
        insert.setValue("amount", new BigDecimal("12.50"));
        insert.setValue("tags", List.of("new", "web"));
        // The timestamp column takes an Instant, and the money column takes a BigDecimal to keep
        // its exact scale.
        insert.setValue("created", Instant.parse("2024-05-01T10:15:30Z"));
        Row upsert = stream.createUpsertRow();
        upsert.setValue("id", 2L);
        upsert.setValue("customer", "grace");
        upsert.setValue("amount", new BigDecimal("7.00"));
        // A delete sets only the id, so the key is all it carries.
        Row delete = stream.createDeleteRow();
        delete.setValue("id", 3L);
        System.out.println("apply insert id=1, upsert id=2, delete id=3 on demo.orders");
        // All three rows are handed over in one call and stay buffered until flush sends them
        // together.
        stream.apply(insert, upsert, delete);
        stream.flush();
        System.out.println("server token: " + stream.getServerToken());
        // get() blocks until the heartbeat reply arrives, and whitespace is collapsed so a
        // multi-line reply prints on one line.
        System.out.println("heartbeat reply: " + String.valueOf(stream.heartbeat().get()).replaceAll("\\s+", " "));
        stream.close();
        // Metrics are read after close, so they include the rows sent by the final flush.
        System.out.println("metrics: " + stream.getMetrics());
    }

    /** Writes to demo.orders and demo.events, appends demo.users, removes demo.events. */
    static void multi(CZClient client) throws Exception {
        // Both tables are registered before the stream exists, so rows for either can be created
        // straight away.
        MultiTablesOptions tables = new MultiTablesOptions().addTable("demo", "orders", 1).addTable("demo", "events", 1);
        MultiStreamImpl stream = client.createMultiStream(tables, Options.newBuilder().build());
        // In a multi-table stream each row names its schema and table, and that decides which
        // table it is written to.
        Row order = stream.createUpsertRow("demo", "orders");
        order.setValue("id", 10L);
        order.setValue("customer", "linus");
        Row event = stream.createInsertRow("demo", "events");
        event.setValue("kind", "signup");
        // The date column takes a LocalDate, and the array column takes a List.
        event.setValue("day", LocalDate.of(2024, 5, 1));
        event.setValue("scores", List.of(3, 5));
        System.out.println("apply upsert demo.orders id=10, insert demo.events kind=signup");
        stream.apply(order, event);
        // This flush sends the orders and events rows before the table set changes.
        stream.flush();
        // demo.users is added to the running stream, and the result of the call is printed.
        System.out.println("append demo.users: " + stream.dynamicAppendStream("demo", "users", 1));
        Row user = stream.createInsertRow("demo", "users");
        user.setValue("name", "margaret");
        // The map column takes a java.util.Map, and the struct-free boolean column takes a
        // Boolean.
        user.setValue("profile", Map.of("age", 36, "city", "Boston"));
        user.setValue("active", true);
        System.out.println("apply insert demo.users name=margaret");
        stream.apply(user);
        stream.flush();
        // demo.events is removed only after its rows went out in the earlier flush.
        System.out.println("remove demo.events: " + stream.dynamicRemoveStream("demo", "events"));
        System.out.println("heartbeat reply: " + String.valueOf(stream.heartbeat().get()).replaceAll("\\s+", " "));
        stream.close();
        System.out.println("metrics: " + stream.getMetrics());
    }

    /**
     * Bulk load into demo.events through the service with a partition spec: two writers, the first
     * writing past the stand-in's 100 rows a file; then the staged Parquet files are read back.
     */
    static void bulkload(CZClient client, String stagingDir) throws Exception {
        BulkLoadStream stream = client.createBulkLoadStream("demo", "events",
                BulkLoadOptions.newBuilder().withPartitionSpecs(Optional.of("day=2024-05-01")).build());
        System.out.println(stream.getStreamId() + " " + stream.getStreamState());
        // Two writers with ids 0 and 1 write into the same stream.
        BulkLoadWriter[] writers = {stream.openWriter(0), stream.openWriter(1)};
        for (int i = 0; i < 130; i++) {
            // Rows 0 through 109 (110 rows) go to writer 0 and rows 110 through 129 (20 rows) go
            // to writer 1.
            BulkLoadWriter writer = writers[i < 110 ? 0 : 1];
            Row row = writer.createRow();
            // The day column is never set on a row here; the query below reads it back from the
            // staged files.
            row.setValue("kind", "event-" + i);
            row.setValue("scores", List.of(i, i + 1));
            writer.write(row);
        }
        // Every writer is closed before commit.
        for (BulkLoadWriter writer : writers) {
            writer.close();
        }
        stream.commit(new BulkLoadCommitOptions("default", "default", ""));
        System.out.println(stream.getStreamId() + " " + stream.getStreamState());
        // A DuckDB URL with no path opens an in-memory database, used here only to query the
        // Parquet files.
        try (Connection duck = DriverManager.getConnection("jdbc:duckdb:");
             PreparedStatement files = duck.prepareStatement("SELECT filename, count(*), min(kind), max(kind),"
                     + " min(day), max(day) FROM read_parquet(?, filename = true) GROUP BY filename ORDER BY 3")) {
            // The glob matches every Parquet file one directory below the stream's own directory
            // in the staging area.
            files.setString(1, Path.of(stagingDir, stream.getStreamId(), "*", "*.parquet").toAbsolutePath().toString());
            try (ResultSet rs = files.executeQuery()) {
                while (rs.next()) {
                    System.out.println("  " + rs.getString(1) + ": " + rs.getLong(2) + " rows, kind " + rs.getString(3)
                            + ".." + rs.getString(4) + ", day " + rs.getDate(5) + ".." + rs.getDate(6));
                }
            }
        }
    }

    /** Loads demo.items of a DuckDB file by JDBC: APPEND, then UPSERT by id, then OVERWRITE of day=2. */
    static void jdbcBulkLoad(String dbFile, String format) throws Exception {
        // The same URL opens the database here and is passed to the load as JDBC_URL, so both
        // reach the same file.
        String url = "jdbc:duckdb:" + dbFile + ";jdbc_ignore_unsupported_options=true";
        try (Connection db = DriverManager.getConnection(url)) {
            // The table is recreated on each run, so the three loads always start from an empty
            // table.
            db.createStatement().execute("CREATE SCHEMA IF NOT EXISTS demo; "
                    + "CREATE OR REPLACE TABLE demo.items(id INTEGER PRIMARY KEY, name VARCHAR, day INTEGER)");
            // The builder is shared by all three loads: id is the record key, and the staging URI
            // is the database path with ".stage" appended.
            BulkLoadOptions.Builder options = BulkLoadOptions.newBuilder().withRecordKeys(List.of("id"))
                    .withProperties(BulkLoadConf.JDBC_URL, url).withProperties(BulkLoadConf.LOAD_FORMAT, format)
                    .withProperties(BulkLoadConf.LOAD_URI, "file://" + Path.of(dbFile).toAbsolutePath() + ".stage");
            // The APPEND load writes ids 1 to 3.
            jdbcLoad(db, options.withOperation(BulkLoadOperation.APPEND),
                    new Object[][]{{1, "pen", 1}, {2, "ink", 2}, {3, "pad", 2}});
            // The UPSERT load is keyed by id: id 2 comes again with a new name and id 4 is new.
            jdbcLoad(db, options.withOperation(BulkLoadOperation.UPSERT), new Object[][]{{2, "INK", 2}, {4, "cap", 1}});
            // Only this OVERWRITE load adds a partition spec, and it covers the day = 2 rows.
            jdbcLoad(db, options.withOperation(BulkLoadOperation.OVERWRITE).withPartitionSpecs(Optional.of("day=2")),
                    new Object[][]{{5, "box", 2}});
        }
    }

    /** One load through two writers, then the state and the table. */
    static void jdbcLoad(Connection db, BulkLoadOptions.Builder options, Object[][] rows) throws Exception {
        // The adapter is built straight from the options, with no CZClient.
        BulkLoadStreamV1Adapt stream = new BulkLoadStreamV1Adapt("demo", "items", options.build());
        BulkLoadWriter[] writers = {stream.openWriter(0), stream.openWriter(1)};
        for (int i = 0; i < rows.length; i++) {
            // Rows alternate between the writers by index parity. With three rows, rows 0 and 2 go
            // to writer 0 and row 1 goes to writer 1. With one row, writer 1 gets nothing but is
            // still closed.
            Row row = writers[i % 2].createRow();
            row.setValue("id", rows[i][0]);
            row.setValue("name", rows[i][1]);
            row.setValue("day", rows[i][2]);
            writers[i % 2].write(row);
        }
        for (BulkLoadWriter writer : writers) {
            writer.close();
        }
        // Commit runs only after both writers are closed.
        stream.commit(new BulkLoadCommitOptions("demo", "default", ""));
        // An absent partition spec prints as empty, and the SQL error message shows why a load
        // failed.
        System.out.println(stream.getOperation() + " " + stream.getPartitionSpecs().orElse("") + ": "
                + stream.getStreamState() + " " + stream.getSqlErrorMsg());
        // The whole table is printed after each load so the effect of that operation can be seen.
        try (ResultSet rs = db.createStatement().executeQuery("SELECT * FROM demo.items ORDER BY id")) {
            while (rs.next()) {
                System.out.println("  " + rs.getInt(1) + " " + rs.getString(2) + " " + rs.getInt(3));
            }
        }
        stream.close();
    }
}
