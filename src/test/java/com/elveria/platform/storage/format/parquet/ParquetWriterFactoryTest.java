/*
 * Writes two InternalRow records through ParquetWriterFactory and reads the file back with
 * Parquet's example Group reader, checking how each type is laid out. Decimals come back as
 * unscaled two's-complement bytes, dates as day numbers and timestamps as microseconds. Arrays
 * come back as a list group that can hold null elements, and null columns are simply absent.
 */
package com.elveria.platform.storage.format.parquet;

import static cz.proto.DataTypeCategory.*;
import static org.junit.jupiter.api.Assertions.*;

import com.elveria.platform.catalyst.data.*;
import com.elveria.platform.common.Configure;
import com.elveria.platform.storage.format.io.local.LocalFileIO;
import com.elveria.platform.storage.format.option.FileOptions;
import com.elveria.platform.storage.format.writer.StorageWriter;
import cz.proto.*;
import java.math.*;
import java.nio.file.Path;
import java.util.*;
import org.apache.parquet.conf.PlainParquetConfiguration;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.api.ReadSupport;
import org.apache.parquet.hadoop.example.GroupReadSupport;
import org.apache.parquet.io.LocalInputFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParquetWriterFactoryTest {

    private static DataType.Builder type(DataTypeCategory category) {
        return DataType.newBuilder().setCategory(category);
    }

    @Test
    void writesRowsParquetReadsBack(@TempDir Path dir) throws Exception {
        List<FieldSchema> fields = new ArrayList<>();
        // Seven columns named f0 to f6 by index. Only f0 is not nullable, which is why the second
        // row still gives it a value.
        for (DataType.Builder t : List.of(type(INT32).setNullable(false), type(INT64), type(STRING),
                type(DECIMAL).setDecimalTypeInfo(DecimalTypeInfo.newBuilder().setPrecision(10).setScale(2)), type(DATE),
                type(TIMESTAMP_LTZ), type(ARRAY).setArrayTypeInfo(ArrayTypeInfo.newBuilder().setElementType(type(INT32))))) {
            fields.add(FieldSchema.newBuilder().setName("f" + fields.size()).setType(t).build());
        }
        Path file = dir.resolve("t.parquet");
        Timestamp ts = Timestamp.fromEpochMillis(1_700_000_000_123L);
        try (StorageWriter<InternalRow> w = new ParquetWriterFactory(fields).create(
                new LocalFileIO(new FileOptions(new Configure(new Properties()))).newOutputFile(file.toString()).create())) {
            w.write(new GenericRow(1, 2L, "x", new BigDecimal("3.5"), 19000, ts, new GenericArray(new Object[] {4, null, 5})));
            w.write(new GenericRow(6, null, null, null, null, null, null));
            assertTrue(w.length() > 0);
        }
        try (ParquetReader<Group> r = new ParquetReader.Builder<Group>(new LocalInputFile(file), new PlainParquetConfiguration()) {
            protected ReadSupport<Group> getReadSupport() {
                return new GroupReadSupport();
            }
        }.build()) {
            Group g = r.read();
            assertEquals(1, g.getInteger(0, 0));
            assertEquals(2L, g.getLong(1, 0));
            assertEquals("x", g.getString(2, 0));
            // At scale 2 the value 3.5 is stored as the unscaled number 350, rebuilt here from its
            // big-endian bytes.
            assertEquals(350, new BigInteger(g.getBinary(3, 0).getBytes()).intValue());
            assertEquals(19000, g.getInteger(4, 0));
            // 1_700_000_000_123 ms becomes 1_700_000_000_123_000 µs, so the column holds
            // microseconds, not the millis the timestamp was built from.
            assertEquals(ts.toMicros(), g.getLong(5, 0));
            Group list = g.getGroup(6, 0);
            assertEquals(3, list.getFieldRepetitionCount(0));
            // The middle element was null, so its element group repeats its field zero times.
            assertEquals(0, list.getGroup(0, 1).getFieldRepetitionCount(0));
            assertEquals(5, list.getGroup(0, 2).getInteger(0, 0));
            g = r.read();
            assertEquals(6, g.getInteger(0, 0));
            // Null optional columns are not written at all, so each repeats zero times.
            assertEquals(0, g.getFieldRepetitionCount(1) + g.getFieldRepetitionCount(6));
            // Only two rows were written, so a third read gives null.
            assertNull(r.read());
        }
    }
}
