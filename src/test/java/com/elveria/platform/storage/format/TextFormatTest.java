package com.elveria.platform.storage.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elveria.platform.bulkload.FileFormatType;
import com.elveria.platform.bulkload.v2.BulkLoadTable;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.common.CZException;
import com.elveria.platform.common.Configure;
import com.elveria.platform.storage.adapt.text.TextFormat;
import com.elveria.platform.storage.format.io.local.LocalFileIO;
import com.elveria.platform.storage.format.option.FileOptions;
import com.elveria.platform.storage.format.option.FormatOptions;
import com.elveria.platform.storage.format.writer.StorageWriter;

import cz.proto.DataType;
import cz.proto.DataTypeCategory;
import cz.proto.FieldSchema;
import cz.proto.ingestion.Ingestion;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextFormatTest {

    static final BulkLoadTable TABLE = new BulkLoadTable(Ingestion.IGSTableType.NORMAL, "s", "t", List.of(
            field("id", DataTypeCategory.INT32), field("name", DataTypeCategory.STRING),
            field("attrs", DataTypeCategory.JSON)), List.of(1), List.of(2));

    static FieldSchema field(String name, DataTypeCategory category) {
        return FieldSchema.newBuilder().setName(name).setType(DataType.newBuilder().setCategory(category)).build();
    }

    @TempDir
    Path dir;

    String render(FileFormatType format, String separator) throws Exception {
        Properties props = new Properties();
        if (separator != null) {
            props.setProperty("separator", separator);
        }
        TextFormat textFormat = new TextFormat(TABLE);
        StorageWriter.Factory<Row> factory = textFormat.getStorageWriterFactoryFunction()
                .apply(new FormatOptions(format, new Configure(props)));
        Path file = dir.resolve(format + "-" + System.nanoTime() + ".txt");
        try (StorageWriter<Row> writer = factory.create(new LocalFileIO(new FileOptions(new Configure(new Properties())))
                .newOutputFile(file.toString()).create())) {
            Row first = textFormat.getTargetRow();
            first.setValue("id", 1);
            first.setValue("NAME", "a");
            first.setValue("attrs", "{\"k\":[1,2]}");
            writer.write(first);
            Row second = textFormat.getTargetRow();
            second.setValue("ID", 2);
            writer.write(second);
        }
        return Files.readString(file);
    }

    @Test
    void rendersTextWithSeparatorAndNullMarker() throws Exception {
        assertEquals("1|a|{\"k\":[1,2]}\n2|\\N|\\N\n", render(FileFormatType.TEXT, "|"));
        assertEquals("1\u0001a\u0001{\"k\":[1,2]}\n2\u0001\\N\u0001\\N\n", render(FileFormatType.TEXT, null));
    }

    @Test
    void rendersJsonLines() throws Exception {
        assertEquals("{\"id\":1,\"name\":\"a\",\"attrs\":{\"k\":[1,2]}}\n{\"id\":2,\"name\":null,\"attrs\":null}\n",
                render(FileFormatType.JSON, null));
    }

    @Test
    void unknownColumnIsRefused() {
        TextFormat textFormat = new TextFormat(TABLE);
        textFormat.getStorageWriterFactoryFunction().apply(new FormatOptions(FileFormatType.TEXT, new Configure(new Properties())));
        CZException e = assertThrows(CZException.class, () -> textFormat.getTargetRow().setValue("nope", 1));
        assertEquals("Column not found: nope", e.getMessage());
    }
}
