package com.elveria.platform.bulkload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elveria.platform.client.CZClient;
import com.elveria.platform.client.api.BulkLoadCommitOptions;
import com.elveria.platform.client.api.BulkLoadOptions;
import com.elveria.platform.client.api.BulkLoadState;
import com.elveria.platform.client.api.BulkLoadStream;
import com.elveria.platform.client.api.BulkLoadWriter;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.common.CZException;
import com.elveria.stubs.IngestionService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BulkLoadStreamTest {

    @TempDir
    Path staging;
    HttpServer server;
    IngestionService service;
    CZClient client;

    @BeforeEach
    void start() throws Exception {
        service = new IngestionService(Path.of("stubs/tables.txtpb"), staging);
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

    BulkLoadStream stream() throws Exception {
        return client.createBulkLoadStream("demo", "logs",
                BulkLoadOptions.newBuilder().withPartitionSpecs(Optional.of("day=2024-05-01")).build());
    }

    static void write(BulkLoadWriter writer, String... lines) throws Exception {
        for (String line : lines) {
            Row row = writer.createRow();
            row.setValue("line", line);
            writer.write(row);
        }
    }

    @Test
    void twoWritersCommitTheirRowsInFilesThatRollAtTheRowLimit() throws Exception {
        service.writerConfig.setMaxNumRowsPerFile(2);
        BulkLoadStream stream = stream();
        BulkLoadWriter first = stream.openWriter(0);
        BulkLoadWriter second = stream.openWriter(1);
        write(first, "a", "b", "c");
        write(second, "d");
        first.close();
        first.close();
        second.close();
        stream.commit(new BulkLoadCommitOptions("ws", "vc", ""));
        assertEquals(BulkLoadState.COMMIT_SUCCESS, stream.getStreamState());
        Map<String, Long> files = service.stagedFiles(stream.getStreamId());
        assertEquals(3, files.size());
        assertEquals(3, files.keySet().stream().map(f -> Path.of(f).getParent()).distinct().count(),
                "each file has a staging config of its own");
        for (Map.Entry<String, Long> file : files.entrySet()) {
            assertEquals(Files.size(Path.of(file.getKey())), file.getValue());
        }
        try (Connection duck = DriverManager.getConnection("jdbc:duckdb:");
             ResultSet rs = duck.createStatement().executeQuery("SELECT string_agg(line, ',' ORDER BY line), "
                     + "min(day), max(day) FROM read_parquet(['" + String.join("','", files.keySet()) + "'])")) {
            rs.next();
            assertEquals("a,b,c,d", rs.getString(1));
            assertEquals(LocalDate.of(2024, 5, 1), rs.getObject(2, LocalDate.class));
            assertEquals(LocalDate.of(2024, 5, 1), rs.getObject(3, LocalDate.class));
        }
        assertThrows(CZException.class, () -> stream.openWriter(2));
    }

    @Test
    void textFilesRollAtTheSizeLimitAndCancelAborts() throws Exception {
        service.writerConfig.setFileFormat("TEXT").setMaxFileSizeInBytes(1);
        BulkLoadStream stream = stream();
        BulkLoadWriter writer = stream.openWriter(0);
        write(writer, "x", "y");
        writer.close();
        List<String> files = List.copyOf(service.stagedFiles(stream.getStreamId()).keySet());
        assertEquals(2, files.size());
        assertEquals("2024-05-01\u0001y\u0001\\N\u0001\\N\n", Files.readString(Path.of(files.get(1))));
        stream.cancel();
        assertEquals(BulkLoadState.ABORTED, stream.getStreamState());
        assertEquals(List.of(false, false), files.stream().map(f -> Files.exists(Path.of(f))).collect(Collectors.toList()));
    }

    @Test
    void jsonFilesHoldStructsAsObjects() throws Exception {
        service.writerConfig.setFileFormat("JSON");
        BulkLoadStream stream = client.createBulkLoadStream("demo", "users", BulkLoadOptions.newBuilder().build());
        BulkLoadWriter writer = stream.openWriter(0);
        Row row = writer.createRow();
        row.setValue("name", "ann");
        row.setValue("profile", List.of(30, "Oslo"));
        writer.write(row);
        writer.close();
        assertEquals("{\"name\":\"ann\",\"profile\":{\"age\":30,\"city\":\"Oslo\"},\"active\":null}\n",
                Files.readString(Path.of(service.stagedFiles(stream.getStreamId()).keySet().iterator().next())));
    }

    @Test
    void valuesPastTheirLimitsAreRefused() throws Exception {
        service.writerConfig.setMaxStringBytes(3).setMaxJsonBytes(4).setMaxBinaryBytes(2);
        BulkLoadWriter writer = stream().openWriter(0);
        for (Object[] value : new Object[][]{{"line", "four"}, {"attrs", "[1,2]"}, {"raw", new byte[3]}}) {
            Row row = writer.createRow();
            row.setValue((String) value[0], value[1]);
            CZException e = assertThrows(CZException.class, () -> writer.write(row));
            assertEquals(true, e.getMessage().contains((String) value[0]), e.getMessage());
        }
    }
}
