/*
 * Adapts a bulk load table to the storage layer's Parquet format. Writers come from a
 * ParquetWriterFactory built on the table's schema, and the rows to write are ArrowRows bound to
 * that table.
 */
package com.elveria.platform.storage.adapt.parquet;

import com.elveria.platform.bulkload.v2.BulkLoadTable;
import com.elveria.platform.catalyst.data.InternalRow;
import com.elveria.platform.catalyst.memory.MemoryHolder;
import com.elveria.platform.client.RowCreate;
import com.elveria.platform.client.api.ArrowRow;
import com.elveria.platform.storage.format.StorageHandler;
import com.elveria.platform.storage.format.option.FormatOptions;
import com.elveria.platform.storage.format.parquet.ParquetWriterFactory;
import com.elveria.platform.storage.format.writer.StorageWriter;

import java.util.function.Function;

/**
 * Parquet files of a table's columns. Its rows are ArrowRows, so values are converted and checked
 * as in a stream.
 */
public class ParquetFormat implements StorageHandler.Format<InternalRow> {
    private final BulkLoadTable table;
    private final boolean complexTypePreCheck;

    public ParquetFormat(BulkLoadTable table, boolean complexTypePreCheck) {
        this.table = table;
        this.complexTypePreCheck = complexTypePreCheck;
    }

    @Override
    public Function<FormatOptions, StorageWriter.Factory<InternalRow>> getStorageWriterFactoryFunction() {
        // The format options are ignored; every writer factory takes its column layout from the
        // table alone.
        return formatOptions -> new ParquetWriterFactory(table.getTableSchema());
    }

    @Override
    public InternalRow getTargetRow() {
        ArrowRow row = ArrowRow.buildReuseRow(complexTypePreCheck, MemoryHolder.NOOP_MEMORY_HOLDER);
        // Clears the row and binds it to this table as an insert before it is handed out.
        row.resetRowMeta(table, RowCreate.Operator.INSERT);
        return row;
    }
}
