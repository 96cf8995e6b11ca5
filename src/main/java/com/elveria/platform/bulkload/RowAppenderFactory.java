/*
 * Turns each row of an Arrow table's stream into a row of a staged file, in Parquet or in a text
 * format, and wraps the writer in a RowAppender together with the stream it writes to. The column
 * list comes from the stream schema, in stream order, and it drives both paths. For Parquet the
 * format writer takes the InternalRow as it is. For any other format an adapter copies each
 * InternalRow, column by column, into the text format's Row, and then hands it on.
 */
package com.elveria.platform.bulkload;

import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.bulkload.v2.BulkLoadTable;
import com.elveria.platform.catalyst.data.InternalRow;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.common.Configure;
import com.elveria.platform.storage.adapt.text.TextFormat;
import com.elveria.platform.storage.format.io.PositionOutputStream;
import com.elveria.platform.storage.format.option.FormatOptions;
import com.elveria.platform.storage.format.parquet.ParquetWriterFactory;
import com.elveria.platform.storage.format.writer.StorageWriter;

import cz.proto.FieldSchema;
import cz.proto.ingestion.v2.IngestionV2;
import cz.shade.org.apache.iceberg.io.OutputFile;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Row appenders for each file format, through the same format writers as the JDBC bulk load.
 */
public final class RowAppenderFactory {

    private RowAppenderFactory() {
    }

    /**
     * The output file must come from StagingConfig's FileIO, whose streams are the project's.
     */
    public static RowAppender create(OutputFile outputFile, ArrowTable table, FileFormatType format,
                                     RowAppender.Options options) throws IOException {
        // The cast throws ClassCastException when the stream is not this project's
        // PositionOutputStream.
        PositionOutputStream out = (PositionOutputStream) outputFile.create();
        List<IngestionV2.DataField> fields = table.getStreamSchema().getDataFieldsList();
        // Keeps only the name and type of each field, so index i in this list is column i of every
        // InternalRow.
        List<FieldSchema> schema = fields.stream()
                .map(field -> FieldSchema.newBuilder().setName(field.getName()).setType(field.getType()).build())
                .collect(Collectors.toList());
        // Any format other than PARQUET goes through TextFormat and is configured by the
        // FileFormatType in FormatOptions.
        if (format == FileFormatType.PARQUET) {
            return new RowAppender(fields, options, new ParquetWriterFactory(schema).create(out), out);
        }
        // The table has no primary keys and no partition keys; it exists only to give TextFormat
        // the column schema.
        TextFormat textFormat = new TextFormat(new BulkLoadTable(table.getIgsTableType(), table.getSchemaName(),
                table.getTableName(), schema, Collections.emptyList(), Collections.emptyList()));
        // The format options carry an empty property set, so no separator or other text setting is
        // passed in here.
        StorageWriter<Row> lines = textFormat.getStorageWriterFactoryFunction()
                .apply(new FormatOptions(format, new Configure(new Properties()))).create(out);
        return new RowAppender(fields, options, new StorageWriter<InternalRow>() {
            @Override
            public void write(InternalRow row) throws IOException {
                Row line = textFormat.getTargetRow();
                for (int i = 0; i < schema.size(); i++) {
                    // Reads column i with a getter chosen by its declared type and stores it under
                    // the column's name; a null column is stored as null.
                    line.setValue(schema.get(i).getName(),
                            InternalRow.createFieldGetter(schema.get(i).getType(), i).getFieldOrNull(row));
                }
                lines.write(line);
            }

            @Override
            public long length() throws IOException {
                return lines.length();
            }

            @Override
            public void close() throws IOException {
                lines.close();
            }
        }, out);
    }
}
