/*
 * Checks two bulk-load pieces. BulkLoadTable turns one-based key positions into column names and
 * maps each name to its index. BulkLoadOptions refuses an upsert with no record keys, and
 * BulkLoadConf reads keys, prefixed SQL properties and the row limit back from built options.
 */
package com.elveria.platform.bulkload.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elveria.platform.client.api.BulkLoadOperation;
import com.elveria.platform.client.api.BulkLoadOptions;

import cz.proto.DataType;
import cz.proto.DataTypeCategory;
import cz.proto.FieldSchema;
import cz.proto.ingestion.Ingestion;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class BulkLoadTableTest {

    static FieldSchema field(String name) {
        return FieldSchema.newBuilder().setName(name)
                .setType(DataType.newBuilder().setCategory(DataTypeCategory.INT64)).build();
    }

    @Test
    void keyPositionsAreOneBasedNames() {
        BulkLoadTable table = new BulkLoadTable(Ingestion.IGSTableType.NORMAL, "s", "t",
                List.of(field("a"), field("b"), field("c")), List.of(3, 1), List.of(2));
        // Positions 3 and 1 pick the third and first of a, b, c, so the keys come back as c then
        // a, in the order given rather than column order.
        assertEquals(List.of("c", "a"), table.getPrimaryKeyName());
        assertEquals(List.of("b"), table.getPartitionKeyName());
        // The name map is zero-based even though key positions are one-based.
        assertEquals(Map.of("a", 0, "b", 1, "c", 2), table.getColumnNamesMap());
        // Position 0 names no column when counting starts at 1, so building this table throws.
        assertThrows(IndexOutOfBoundsException.class, () -> new BulkLoadTable(Ingestion.IGSTableType.NORMAL,
                "s", "t", List.of(field("a")), List.of(0), List.of()));
    }

    @Test
    void optionsRefuseUpsertWithoutRecordKeysAndConfReadsThem() throws Exception {
        assertThrows(IllegalArgumentException.class,
                () -> BulkLoadOptions.newBuilder().withOperation(BulkLoadOperation.UPSERT).build());
        BulkLoadConf conf = new BulkLoadConf(BulkLoadOptions.newBuilder().withOperation(BulkLoadOperation.UPSERT)
                .withRecordKeys(List.of("a")).withPartitionSpecs(Optional.of("b=1"))
                .withProperties("bulkload.sql.threads", "2").withProperties(BulkLoadConf.MAX_ROW_COUNT, "5").build());
        assertEquals(List.of("a"), conf.getRecordKeys());
        // The property was set as bulkload.sql.threads and is read back as threads, so the conf
        // drops that prefix in its SQL properties.
        assertEquals("2", conf.getSqlProperties().getProperty("threads"));
        assertEquals(5, conf.getMaxRowCount());
        // No load format was set, so this is the conf's default.
        assertEquals("parquet", conf.getLoadFormat());
        // Writing to a null stream still serialises the whole object graph, so this throws if the
        // conf or anything it holds is not Serializable.
        new ObjectOutputStream(OutputStream.nullOutputStream()).writeObject(conf);
    }
}
