/*
 * Tests BulkLoadStreamV1Adapt against a DuckDB database file kept in a temp directory; the same
 * JDBC URL is handed to the stream through its properties. stream builds an adapter with record
 * key id, staging under dir/stage, a chosen load format and a maximum row count of 1. load spreads
 * the rows over three writers, closes them and commits; table reads s.t back as id:name:p strings
 * ordered by id, and stagedFiles counts the staged files. The tests cover append, upsert and
 * overwrite in each format, blob bytes, a result reported during a commit, and a failed commit
 * followed by cancel and close.
 */
package com.elveria.platform.bulkload.adapt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elveria.platform.bulkload.adapt.v1.BulkLoadStreamV1Adapt;
import com.elveria.platform.bulkload.v2.BulkLoadConf;
import com.elveria.platform.client.api.BulkLoadCommitOptions;
import com.elveria.platform.client.api.BulkLoadOperation;
import com.elveria.platform.client.api.BulkLoadOptions;
import com.elveria.platform.client.api.BulkLoadState;
import com.elveria.platform.client.api.BulkLoadWriter;
import com.elveria.platform.client.api.Row;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JdbcBulkLoadTest {

    @TempDir
    Path dir;

    String url() {
        // The file sits in the per-test temp dir, so every test starts from an empty database.
        return "jdbc:duckdb:" + dir.resolve("lake.db") + ";jdbc_ignore_unsupported_options=true";
    }

    void sql(String statement) throws Exception {
        try (Connection connection = DriverManager.getConnection(url()); Statement st = connection.createStatement()) {
            st.execute(statement);
        }
    }

    String table() throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url());
             ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM s.t ORDER BY id")) {
            while (rs.next()) {
                // A NULL name concatenates as "null", as in 3:null:1.
                rows.add(rs.getInt(1) + ":" + rs.getString(2) + ":" + rs.getInt(3));
            }
        }
        return String.join(" ", rows);
    }

    BulkLoadStreamV1Adapt stream(String format, BulkLoadOperation operation, String partitionSpec) {
        // Optional.ofNullable turns a null partitionSpec into an empty Optional.
        return new BulkLoadStreamV1Adapt("s", "t", BulkLoadOptions.newBuilder().withOperation(operation)
                .withRecordKeys(List.of("id")).withPartitionSpecs(Optional.ofNullable(partitionSpec))
                .withProperties(BulkLoadConf.JDBC_URL, url())
                .withProperties(BulkLoadConf.LOAD_URI, "file://" + dir.resolve("stage"))
                .withProperties(BulkLoadConf.LOAD_FORMAT, format)
                .withProperties(BulkLoadConf.MAX_ROW_COUNT, "1").build());
    }

    /** Writes each row through the writer of its partition (the row's third value), then commits. */
    void load(BulkLoadStreamV1Adapt stream, Object[]... rows) throws Exception {
        // Partition id 1 is opened twice, so three writers cover two ids.
        List<BulkLoadWriter> writers = List.of(stream.openWriter(1), stream.openWriter(2), stream.openWriter(1));
        for (int i = 0; i < rows.length; i++) {
            // Row i goes to writer i mod 3, whatever its p value: rows 0, 1 and 2 go to the
            // writers for ids 1, 2 and 1.
            BulkLoadWriter writer = writers.get(i % writers.size());
            Row row = writer.createRow();
            row.setValue("id", rows[i][0]);
            row.setValue("name", rows[i][1]);
            row.setValue("p", rows[i][2]);
            writer.write(row);
        }
        for (BulkLoadWriter writer : writers) {
            writer.close();
        }
        stream.commit(new BulkLoadCommitOptions("ws", "vc", ""));
    }

    long stagedFiles() throws Exception {
        try (Stream<Path> files = Files.walk(dir.resolve("stage"))) {
            // Files.walk also yields directories, so only regular files are counted.
            return files.filter(Files::isRegularFile).count();
        }
    }

    @Test
    void appendUpsertAndOverwriteLeaveTheTableAsExpected() throws Exception {
        for (String format : List.of("parquet", "text", "json")) {
            sql("CREATE SCHEMA IF NOT EXISTS s");
            // The table is recreated for each format, while the schema survives from one loop
            // round to the next, hence IF NOT EXISTS.
            sql("CREATE OR REPLACE TABLE s.t(id INTEGER PRIMARY KEY, name VARCHAR, p INTEGER)");
            BulkLoadStreamV1Adapt append = stream(format, BulkLoadOperation.APPEND, null);
            load(append, new Object[]{1, "a", 1}, new Object[]{2, "b", 2}, new Object[]{3, null, 1});
            assertEquals(BulkLoadState.COMMIT_SUCCESS, append.getStreamState(), append.getSqlErrorMsg());
            assertEquals("1:a:1 2:b:2 3:null:1", table());
            // Reads the private field by reflection; two requests match the two distinct writer
            // ids, 1 and 2.
            Field requests = BulkLoadStreamV1Adapt.class.getDeclaredField("transactionIdCommitRequests");
            requests.setAccessible(true);
            assertEquals(2, ((Collection<?>) requests.get(append)).size(), "one request a partition");
            assertEquals(0, stagedFiles(), "purged after the commit");
            append.close();

            BulkLoadStreamV1Adapt upsert = stream(format, BulkLoadOperation.UPSERT, null);
            // The upsert on key id renames id 2 to B and adds id 4.
            load(upsert, new Object[]{2, "B", 2}, new Object[]{4, "d", 2});
            assertEquals("1:a:1 2:B:2 3:null:1 4:d:2", table());
            upsert.close();

            BulkLoadStreamV1Adapt overwrite = stream(format, BulkLoadOperation.OVERWRITE, "p=1");
            // Overwriting with p=1 removes ids 1 and 3, keeps the p=2 rows and adds id 5.
            load(overwrite, new Object[]{5, "e", 1});
            assertEquals(BulkLoadState.COMMIT_SUCCESS, overwrite.getStreamState());
            assertEquals("2:B:2 4:d:2 5:e:1", table(), format);
            overwrite.close();
        }
    }

    @Test
    void textAndJsonLoadsGiveABlobColumnItsBytes() throws Exception {
        sql("CREATE SCHEMA s");
        for (String format : List.of("text", "json")) {
            sql("CREATE OR REPLACE TABLE s.t(id INTEGER, name BLOB, p INTEGER)");
            load(stream(format, BulkLoadOperation.APPEND, null), new Object[]{1, new byte[]{0x41, 0, -1}, 1});
            // The bytes 0x41, 0 and -1 read back as A, \x00 and \xFF.
            assertEquals("1:A\\x00\\xFF:1", table(), format);
        }
    }

    @Test
    void resultReportedWhileACommitGroupsResultsIsKeptForTheNext() throws Exception {
        BulkLoadStreamV1Adapt stream = stream("parquet", BulkLoadOperation.APPEND, null);
        // toArray runs while the stream reads this list during commit; it reports a committable
        // for partition 2 from another thread and waits at most 200 ms for that call.
        var grouped = new ArrayList<Committable>() {
            CompletableFuture<Void> late;

            @Override
            public Object[] toArray() {
                late = CompletableFuture.runAsync(() -> stream.addPartitionCommittable(2, List.of()));
                // Waiting on a copy lets the timeout release toArray even if the async call
                // blocks, while late itself stays pending until the real call ends.
                late.copy().completeOnTimeout(null, 200, TimeUnit.MILLISECONDS).join();
                return super.toArray();
            }
        };
        // No writer is opened in this test, so open is called directly.
        stream.open();
        stream.addPartitionCommittable(1, grouped);
        stream.commit(new BulkLoadCommitOptions("ws", "vc", ""));
        grouped.late.join();
        // Partition 1's group was used by the commit; the one entry left is the late result for
        // partition 2.
        assertEquals(1, stream.getPartitionCommittable().size());
    }

    @Test
    void failedCommitRollsBackAndCancelRemovesStagedFiles() throws Exception {
        sql("CREATE SCHEMA s");
        sql("CREATE TABLE s.t(id INTEGER PRIMARY KEY, name VARCHAR, p INTEGER)");
        sql("INSERT INTO s.t VALUES (1, 'kept', 1)");
        BulkLoadStreamV1Adapt stream = stream("text", BulkLoadOperation.OVERWRITE, null);
        // The second row's id is text, so the commit fails; with one row per file, two files stay
        // staged.
        load(stream, new Object[]{2, "ok", 1}, new Object[]{"not a number", "bad", 1});
        assertEquals(BulkLoadState.COMMIT_FAILED, stream.getStreamState());
        assertTrue(stream.getSqlErrorMsg().contains("not a number"), stream.getSqlErrorMsg());
        // The overwrite is rolled back, so the existing row is untouched.
        assertEquals("1:kept:1", table());
        assertEquals(2, stagedFiles());
        stream.cancel();
        assertEquals(BulkLoadState.CANCELLED, stream.getStreamState());
        assertEquals(0, stagedFiles());
        assertEquals("1:kept:1", table());
        stream.close();
        // After close, openWriter is expected to throw NullPointerException.
        assertThrows(NullPointerException.class, () -> stream.openWriter(1), "no reopen after close");
    }
}
