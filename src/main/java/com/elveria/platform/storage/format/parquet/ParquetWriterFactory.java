/*
 * Turns a table's field schemas into a Parquet message type and one field getter per column. Each
 * create then wraps an output stream in StreamOutputFile, so Parquet writes straight into it. The
 * writer it returns copies every InternalRow into an example Group before writing it, and its
 * close ends the Parquet file before closing the stream. toType and add must agree case by case,
 * because add fills the groups whose layout toType declares.
 */
package com.elveria.platform.storage.format.parquet;

import static org.apache.parquet.schema.LogicalTypeAnnotation.*;
import static org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName.*;

import com.elveria.platform.catalyst.data.*;
import com.elveria.platform.storage.format.io.PositionOutputStream;
import com.elveria.platform.storage.format.writer.StorageWriter;

import cz.proto.DataType;
import cz.proto.DataTypeCategory;
import cz.proto.FieldSchema;

import org.apache.parquet.conf.PlainParquetConfiguration;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroup;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.io.OutputFile;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.schema.*;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

/**
 * Writes rows as Parquet through the example Group writer. Field i of the schema is position i of
 * the rows.
 */
public class ParquetWriterFactory implements StorageWriter.Factory<InternalRow> {
    /**
     * The type and getter of each column at its position, shared by every writer this factory
     * creates.
     */
    private final DataType[] types;
    private final InternalRow.FieldGetter[] getters;
    private final MessageType schema;

    public ParquetWriterFactory(List<FieldSchema> fields) {
        types = new DataType[fields.size()];
        getters = new InternalRow.FieldGetter[fields.size()];
        Types.MessageTypeBuilder builder = Types.buildMessage();
        for (int i = 0; i < types.length; i++) {
            types[i] = fields.get(i).getType();
            // The getter reads position i of a row, so the order of the field list is the column
            // order rows must have.
            getters[i] = InternalRow.createFieldGetter(types[i], i);
            builder.addField(toType(fields.get(i).getName(), types[i]));
        }
        schema = builder.named("schema");
    }

    @Override
    public StorageWriter<InternalRow> create(PositionOutputStream out) throws IOException {
        // PlainParquetConfiguration lets the writer run without a Hadoop Configuration.
        ParquetWriter<Group> writer = ExampleParquetWriter.builder(new StreamOutputFile(out))
                .withConf(new PlainParquetConfiguration()).withType(schema).build();
        return new StorageWriter<>() {
            @Override
            public void write(InternalRow row) throws IOException {
                Group group = new SimpleGroup(schema);
                for (int i = 0; i < types.length; i++) {
                    add(group, i, types[i], getters[i].getFieldOrNull(row));
                }
                writer.write(group);
            }

            @Override
            public long length() {
                // Parquet's size of the data written plus the data still buffered in memory, so it
                // grows before bytes reach the stream.
                return writer.getDataSize();
            }

            @Override
            public void close() throws IOException {
                try {
                    // Before the footer, which writer.close() writes.
                    out.beforeClose();
                    writer.close();
                } finally {
                    // The finally closes the stream even when writing the footer fails; Parquet's
                    // own close of StreamOutputFile is the inherited no-op of OutputStream.
                    out.close();
                }
            }
        };
    }

    private static Type toType(String name, DataType type) {
        // A nullable column becomes OPTIONAL and any other REQUIRED; nested parts follow the same
        // rule through the recursive calls.
        Type.Repetition rep = type.getNullable() ? Type.Repetition.OPTIONAL : Type.Repetition.REQUIRED;
        DataTypeCategory category = type.getCategory();
        switch (category) {
            case BOOLEAN:
                return Types.primitive(BOOLEAN, rep).named(name);
            // Signed INT32 annotated with a bit width of 4 << number: INT8 gives 4 << 1 = 8, INT16
            // gives 16 and INT32 gives 32.
            case INT8:
            case INT16:
            case INT32:
                // Numbered 1, 2 and 3.
                return Types.primitive(INT32, rep).as(intType(4 << category.getNumber(), true)).named(name);
            case INT64:
            case INTERVAL_DAY_TIME:
                // INTERVAL_DAY_TIME is a plain INT64 with no annotation, so the file records no
                // unit for it.
                return Types.primitive(INT64, rep).named(name);
            case FLOAT32:
                return Types.primitive(FLOAT, rep).named(name);
            case FLOAT64:
                return Types.primitive(DOUBLE, rep).named(name);
            case DECIMAL:
                // A decimal is stored as its unscaled integer bytes in a BINARY column;
                // decimalType takes the scale before the precision.
                return Types.primitive(BINARY, rep).as(decimalType((int) type.getDecimalTypeInfo().getScale(),
                        (int) type.getDecimalTypeInfo().getPrecision())).named(name);
            case BINARY:
            case VECTOR_TYPE:
                return Types.primitive(BINARY, rep).named(name);
            case DATE:
                return Types.primitive(INT32, rep).as(dateType()).named(name);
            case TIMESTAMP_LTZ:
            case TIMESTAMP_NTZ:
                // Both timestamps are INT64 microseconds, and only LTZ is marked as adjusted to
                // UTC.
                return Types.primitive(INT64, rep)
                        .as(timestampType(category == DataTypeCategory.TIMESTAMP_LTZ, TimeUnit.MICROS)).named(name);
            case INTERVAL_YEAR_MONTH:
                return Types.primitive(INT32, rep).named(name);
            case ARRAY:
                // Parquet's three-level list: an outer LIST group, a repeated group, and the field
                // named element inside it; add fills the repeated group at field 0.
                return Types.list(rep).element(toType("element", type.getArrayTypeInfo().getElementType())).named(name);
            case MAP:
                // Map keys are forced to be non-null, since Parquet requires REQUIRED keys,
                // whatever the key type's own flag says.
                return Types.map(rep).key(toType("key", type.getMapTypeInfo().getKeyType().toBuilder().setNullable(false)
                        .build())).value(toType("value", type.getMapTypeInfo().getValueType())).named(name);
            case STRUCT:
                Types.GroupBuilder<GroupType> group = Types.buildGroup(rep);
                for (FieldSchema field : type.getStructTypeInfo().getFieldsList()) {
                    group.addField(toType(field.getName(), field.getType()));
                }
                return group.named(name);
            default:
                // Every other category, strings among them, is UTF-8 text in a BINARY column.
                return Types.primitive(BINARY, rep).as(stringType()).named(name);
        }
    }

    /**
     * Adds a value of the type to a group field; a null adds nothing. Elements of arrays, maps and
     * structs are read from their GenericData, whose values have the classes the getters give.
     */
    private static void add(Group group, int field, DataType type, Object value) {
        // A field given no value reads back as null; inside a list or map this gives a null
        // element or value.
        if (value == null) {
            return;
        }
        switch (type.getCategory()) {
            case BOOLEAN:
                group.add(field, (Boolean) value);
                break;
            case INT64:
            case INTERVAL_DAY_TIME:
                group.add(field, (Long) value);
                break;
            case FLOAT32:
                group.add(field, (Float) value);
                break;
            case FLOAT64:
                group.add(field, (Double) value);
                break;
            case DECIMAL:
                // setScale without a rounding mode pads the value, or throws ArithmeticException
                // if digits would be lost. With scale 2, 1.5 becomes 1.50, unscaled 150, written
                // as its big-endian two's-complement bytes.
                group.add(field, Binary.fromConstantByteArray(((BigDecimal) value)
                        .setScale((int) type.getDecimalTypeInfo().getScale()).unscaledValue().toByteArray()));
                break;
            case BINARY:
            case VECTOR_TYPE:
                group.add(field, Binary.fromReusedByteArray((byte[]) value));
                break;
            case TIMESTAMP_LTZ:
            case TIMESTAMP_NTZ:
                group.add(field, ((Timestamp) value).toMicros());
                break;
            case ARRAY:
                Group list = group.addGroup(field);
                DataType element = type.getArrayTypeInfo().getElementType();
                for (int i = 0; i < ((InternalArray) value).size(); i++) {
                    // Each element gets its own repeated group at field 0, holding the element at
                    // field 0; a null element leaves that group empty.
                    add(list.addGroup(0), 0, element, ((GenericData) value).get(i));
                }
                break;
            case MAP:
                Group map = group.addGroup(field);
                InternalMap entries = (InternalMap) value;
                DataType key = type.getMapTypeInfo().getKeyType();
                DataType val = type.getMapTypeInfo().getValueType();
                for (int i = 0; i < entries.size(); i++) {
                    // One repeated group per entry, with the i-th key at field 0 and the i-th
                    // value at field 1.
                    Group entry = map.addGroup(0);
                    add(entry, 0, key, ((GenericData) entries.keyArray()).get(i));
                    add(entry, 1, val, ((GenericData) entries.valueArray()).get(i));
                }
                break;
            case STRUCT:
                Group struct = group.addGroup(field);
                List<FieldSchema> fields = type.getStructTypeInfo().getFieldsList();
                for (int i = 0; i < fields.size(); i++) {
                    add(struct, i, fields.get(i).getType(), ((GenericData) value).get(i));
                }
                break;
            default:
                if (value instanceof Number) {
                    // INT8, INT16, INT32, DATE and INTERVAL_YEAR_MONTH.
                    group.add(field, ((Number) value).intValue());
                } else {
                    // Every category toType maps to UTF-8 text must arrive here as a String, or
                    // the cast throws ClassCastException.
                    group.add(field, (String) value);
                }
        }
    }

    /** The stream as Parquet's file and stream. Closing it is left to the StorageWriter. */
    private static final class StreamOutputFile extends org.apache.parquet.io.PositionOutputStream
            implements OutputFile {
        private final PositionOutputStream out;

        StreamOutputFile(PositionOutputStream out) {
            this.out = out;
        }

        @Override
        public org.apache.parquet.io.PositionOutputStream create(long blockSizeHint) {
            // The stream is already open, so both create calls hand back this wrapper instead of
            // opening a file.
            return this;
        }

        @Override
        public org.apache.parquet.io.PositionOutputStream createOrOverwrite(long blockSizeHint) {
            return this;
        }

        @Override
        public boolean supportsBlockSize() {
            return false;
        }

        @Override
        public long defaultBlockSize() {
            return 0;
        }

        @Override
        public long getPos() throws IOException {
            // Parquet writes the offsets it takes from here into the footer, so they count bytes
            // from the start of the given stream.
            return out.getPos();
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // A copy: Parquet reuses its arrays, and the stream may keep them until it flushes.
            out.write(Arrays.copyOfRange(b, off, off + len));
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }
    }
}
