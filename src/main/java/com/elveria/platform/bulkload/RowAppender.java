/*
 * Writes rows into one staged file through a format writer, checking the byte length of string,
 * JSON and binary values against per-kind limits first. It counts the rows written and reports the
 * file length: the writer's own figure while open, the stream position once closed. Options holds
 * the three limits and can only be made through its Builder.
 */
package com.elveria.platform.bulkload;

import com.elveria.platform.catalyst.data.InternalRow;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.common.CZException;
import com.elveria.platform.storage.format.io.PositionOutputStream;
import com.elveria.platform.storage.format.writer.StorageWriter;

import cz.proto.ingestion.v2.IngestionV2;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Appends rows to one staged file of a format, refusing a string, binary or JSON value longer than
 * its limit.
 */
public class RowAppender implements Closeable {
    private final List<IngestionV2.DataField> fields;
    private final Options options;
    private final StorageWriter<InternalRow> writer;
    private final PositionOutputStream out;
    /**
     * Counts only rows that passed every check and were handed to the writer.
     */
    private long recordCount;
    private boolean closed;

    RowAppender(List<IngestionV2.DataField> fields, Options options, StorageWriter<InternalRow> writer,
                PositionOutputStream out) {
        this.fields = fields;
        this.options = options;
        this.writer = writer;
        this.out = out;
    }

    public void append(Row... rows) throws IOException {
        for (Row row : rows) {
            // Rows must be InternalRow instances, and position i of the row must match
            // fields.get(i).
            InternalRow values = (InternalRow) row;
            for (int i = 0; i < fields.size(); i++) {
                // Null values have no length, so they skip the check.
                if (!values.isNullAt(i)) {
                    checkLength(fields.get(i), values, i);
                }
            }
            // A row is written only after all its columns pass, so a refused row never reaches the
            // file. Rows before it in the same call are already written and counted.
            writer.write(values);
            recordCount++;
        }
    }

    private void checkLength(IngestionV2.DataField field, InternalRow row, int pos) {
        long length;
        long limit;
        switch (field.getType().getCategory()) {
            case STRING:
            case VARCHAR:
            case CHAR:
                // Length is counted in UTF-8 bytes, not characters; "é" counts as 2.
                length = row.getString(pos).getBytes(StandardCharsets.UTF_8).length;
                limit = options.maxStringBytes;
                break;
            case JSON:
                length = row.getString(pos).getBytes(StandardCharsets.UTF_8).length;
                limit = options.maxJsonBytes;
                break;
            case BINARY:
                length = row.getBinary(pos).length;
                limit = options.maxBinaryBytes;
                break;
            default:
                // Numbers, dates and other kinds have no length limit.
                return;
        }
        // A value exactly at the limit is accepted.
        if (length > limit) {
            throw new CZException("Value of column " + field.getName() + " has " + length
                    + " bytes, more than the limit of " + limit);
        }
    }

    /** Bytes of the file so far; once closed, the whole file. */
    public long length() throws IOException {
        // After close, the stream position counts everything the writer flushed on closing.
        return closed ? out.getPos() : writer.length();
    }

    public long recordCount() {
        return recordCount;
    }

    @Override
    public void close() throws IOException {
        // The flag is set before writer.close, so length() reads the stream position even if close
        // throws.
        closed = true;
        writer.close();
    }

    public static class Options {
        private final long maxStringBytes;
        private final long maxBinaryBytes;
        private final long maxJsonBytes;

        private Options(long maxStringBytes, long maxBinaryBytes, long maxJsonBytes) {
            this.maxStringBytes = maxStringBytes;
            this.maxBinaryBytes = maxBinaryBytes;
            this.maxJsonBytes = maxJsonBytes;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            /**
             * A limit left unset stays 0, so any value of that kind with at least one byte is
             * refused.
             */
            private long maxStringBytes;
            private long maxBinaryBytes;
            private long maxJsonBytes;

            public Builder maxStringBytes(long maxStringBytes) {
                this.maxStringBytes = maxStringBytes;
                return this;
            }

            public Builder maxBinaryBytes(long maxBinaryBytes) {
                this.maxBinaryBytes = maxBinaryBytes;
                return this;
            }

            public Builder maxJsonBytes(long maxJsonBytes) {
                this.maxJsonBytes = maxJsonBytes;
                return this;
            }

            public Options build() {
                return new Options(maxStringBytes, maxBinaryBytes, maxJsonBytes);
            }
        }
    }
}
