/*
 * Builds one stream row. setValue finds a column's slot by name, converts the value to the class
 * stored for that column's type, and reports the change in an estimated byte size to a
 * MemoryHolder. Pooled rows start with no table; resetRowMeta binds or rebinds them and first
 * releases the bytes they hold. Conversion checks nullability, integer range and class. A struct's
 * field names and value count are checked whether or not the pre-check is on.
 */
package com.elveria.platform.client.api;

import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.catalyst.data.GenericArray;
import com.elveria.platform.catalyst.data.GenericData;
import com.elveria.platform.catalyst.data.GenericMap;
import com.elveria.platform.catalyst.data.GenericRow;
import com.elveria.platform.catalyst.data.InternalMap;
import com.elveria.platform.catalyst.data.Timestamp;
import com.elveria.platform.catalyst.memory.MemoryHolder;
import com.elveria.platform.client.RowCreate;
import com.elveria.platform.client.Table;
import com.elveria.platform.common.CZException;

import cz.proto.DataType;
import cz.proto.FieldSchema;
import cz.proto.ingestion.v2.IngestionV2;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/**
 * A row of a real-time stream: the values of one table's columns, held as the classes
 * InternalRow.getDataClass names, and the operation the row is written with. With the complex-type
 * pre-check on, the elements of arrays, maps and structs are converted and checked one by one;
 * with it off they are kept as given.
 */
public class ArrowRow extends GenericRow implements Row, WriteOperation {
    /**
     * Not final, so resetRowMeta can rebind the row; a pooled row holds null here until then.
     */
    private Table table;
    private IngestionV2.OperationType operationType;
    private final boolean complexTypePreCheck;
    private final MemoryHolder memoryHolder;
    /**
     * Running estimate of the bytes the values hold. It equals what this row has allocated on the
     * holder minus what it has released.
     */
    private long bytes;

    public ArrowRow(ArrowTable table, IngestionV2.OperationType operationType, boolean complexTypePreCheck,
                    MemoryHolder memoryHolder) {
        // One slot per column; setValue indexes these slots with positions from getColumnNamesMap.
        super(table.getColumnNames().size());
        this.table = table;
        this.operationType = operationType;
        this.complexTypePreCheck = complexTypePreCheck;
        this.memoryHolder = memoryHolder;
    }

    private ArrowRow(boolean complexTypePreCheck, MemoryHolder memoryHolder) {
        super(0);
        this.complexTypePreCheck = complexTypePreCheck;
        this.memoryHolder = memoryHolder;
    }

    /** A row of no table yet, for a pool: resetRowMeta binds it before use. */
    public static ArrowRow buildReuseRow(boolean complexTypePreCheck, MemoryHolder memoryHolder) {
        return new ArrowRow(complexTypePreCheck, memoryHolder);
    }

    public Table getTable() {
        return table;
    }

    public IngestionV2.OperationType getOperationType() {
        return operationType;
    }

    @Override
    public void setValue(String columnName, Object value) {
        // An unknown name is rejected before anything in the row changes.
        Integer pos = table.getColumnNamesMap().get(columnName);
        if (pos == null) {
            throw new CZException("Unknown column " + columnName + " in table " + table.getSchemaName() + "."
                    + table.getTableName());
        }
        DataType type = table.getStreamSchema().getDataFields(pos).getType();
        Object converted;
        // Cast, range and toIntExact failures all become a CZException that names the column and
        // the type category.
        try {
            converted = convert(value, type);
        } catch (ClassCastException | IllegalArgumentException | ArithmeticException e) {
            throw new CZException("Invalid value for column " + columnName + " of type " + type.getCategory()
                    + ": " + e.getMessage(), e);
        }
        // The change is the new estimate minus the old. For example, replacing a 3-char String
        // (46) with a 5-char one (50) gives +4, which is allocated. A shrink, or setting null,
        // releases the difference.
        long size = sizeOf(converted) - sizeOf(values[pos]);
        values[pos] = converted;
        bytes += size;
        if (size > 0) {
            // A TrackMemoryHolder flushes its session here when the heap pool is full.
            memoryHolder.allocate(size);
        } else {
            memoryHolder.release(-size);
        }
    }

    /** Gives back the bytes the values hold; the session calls it once the row is sent. */
    public void releaseMemory() {
        // Releases the whole estimate and zeroes it, so a second call releases nothing. The values
        // themselves stay in place.
        memoryHolder.release(bytes);
        bytes = 0;
    }

    @Override
    public Row getRow() {
        return this;
    }

    @Override
    public void resetRowMeta(Table table, RowCreate.Operator operator) {
        // The old values' bytes are released before their slots are dropped, so the holder's count
        // does not carry over to the new binding.
        releaseMemory();
        this.table = table;
        this.operationType = IngestionV2.OperationType.valueOf(operator.name());
        // A fresh null-filled array sized to the new table.
        this.values = new Object[table.getColumnNames().size()];
    }

    private Object convert(Object value, DataType type) {
        // Null passes only for a nullable type, here and at each nested element that is converted.
        if (value == null) {
            if (!type.getNullable()) {
                throw new IllegalArgumentException("null in a non-null type");
            }
            return null;
        }
        switch (type.getCategory()) {
            case BOOLEAN:
                return (Boolean) value;
            case INT8:
                // Only Long, Integer, Short or Byte pass. For example, Integer 300 for INT8 is out
                // of range, while Long 100 becomes byte 100.
                return (byte) integral(value, Byte.MIN_VALUE, Byte.MAX_VALUE);
            case INT16:
                return (short) integral(value, Short.MIN_VALUE, Short.MAX_VALUE);
            case INT32:
            case INTERVAL_YEAR_MONTH:
                return (int) integral(value, Integer.MIN_VALUE, Integer.MAX_VALUE);
            case INT64:
            case INTERVAL_DAY_TIME:
                return integral(value, Long.MIN_VALUE, Long.MAX_VALUE);
            case FLOAT32:
                // Any Number is accepted and narrowed without a range check, so a double above
                // Float.MAX_VALUE becomes infinity.
                return ((Number) value).floatValue();
            case FLOAT64:
                return ((Number) value).doubleValue();
            case DECIMAL:
                return (BigDecimal) value;
            case VARCHAR:
            case CHAR:
            case JSON:
            case STRING:
                return (String) value;
            case VECTOR_TYPE:
            case BINARY:
                return (byte[]) value;
            case DATE:
                // A LocalDate becomes its epoch day, so 1970-01-10 gives 9. An Integer is taken as
                // a day count already.
                return value instanceof LocalDate ? Math.toIntExact(((LocalDate) value).toEpochDay()) : (Integer) value;
            case TIMESTAMP_LTZ:
            case TIMESTAMP_NTZ:
                if (value instanceof java.sql.Timestamp) {
                    return Timestamp.fromInstant(((java.sql.Timestamp) value).toInstant());
                }
                // An Instant keeps its sub-millisecond nanos. A Long is taken as epoch
                // milliseconds, and any other class fails the cast.
                return value instanceof Instant ? Timestamp.fromInstant((Instant) value)
                        : Timestamp.fromEpochMillis((Long) value);
            case ARRAY:
                // toArray returns a new array, so converting elements in place leaves the caller's
                // List untouched.
                Object[] elements = ((List<?>) value).toArray();
                // With the pre-check off, the loop does not run and the elements are kept as
                // given.
                for (int i = 0; complexTypePreCheck && i < elements.length; i++) {
                    elements[i] = convert(elements[i], type.getArrayTypeInfo().getElementType());
                }
                return new GenericArray(elements);
            case MAP:
                Map<?, ?> map = (Map<?, ?>) value;
                Object[] keys = new Object[map.size()];
                Object[] items = new Object[map.size()];
                int n = 0;
                // Keys and values are laid out in the map's iteration order and stay paired by
                // index n.
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    keys[n] = complexTypePreCheck ? convert(entry.getKey(), type.getMapTypeInfo().getKeyType()) : entry.getKey();
                    items[n++] = complexTypePreCheck ? convert(entry.getValue(), type.getMapTypeInfo().getValueType()) : entry.getValue();
                }
                return new GenericMap(keys, items);
            case STRUCT:
                return struct(value, type.getStructTypeInfo().getFieldsList());
            default:
                throw new IllegalArgumentException("unsupported type");
        }
    }

    /** A struct from a Map of field names to values, or a List of values in field order. */
    private GenericRow struct(Object value, List<FieldSchema> fields) {
        GenericRow row = new GenericRow(fields.size());
        // A Map is read by field name. Anything else must be a List; otherwise the cast throws
        // ClassCastException, which setValue reports as an invalid value.
        List<?> list = value instanceof Map ? null : (List<?>) value;
        // For example, 2 values for 3 fields is rejected.
        if (list != null && list.size() != fields.size()) {
            throw new IllegalArgumentException(list.size() + " values for " + fields.size() + " fields");
        }
        if (list == null) {
            for (Object name : ((Map<?, ?>) value).keySet()) {
                // Map keys that name no field are rejected. Fields missing from the map read as
                // null, and with the pre-check on, convert then rejects them for non-nullable
                // fields.
                if (fields.stream().noneMatch(f -> f.getName().equals(name))) {
                    throw new IllegalArgumentException("unknown field " + name);
                }
            }
        }
        for (int i = 0; i < fields.size(); i++) {
            Object field = list != null ? list.get(i) : ((Map<?, ?>) value).get(fields.get(i).getName());
            row.setField(i, complexTypePreCheck ? convert(field, fields.get(i).getType()) : field);
        }
        return row;
    }

    private static long integral(Object value, long min, long max) {
        // Only boxed Java integers pass; Float, Double and BigDecimal are rejected even when
        // whole.
        if (!(value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)) {
            throw new IllegalArgumentException(value.getClass().getName() + " is not an integer");
        }
        long v = ((Number) value).longValue();
        if (v < min || v > max) {
            throw new IllegalArgumentException(v + " is out of range");
        }
        return v;
    }

    /** An estimate of the heap bytes a value holds. */
    private static long sizeOf(Object value) {
        // null counts 0. Any class not listed below, such as a boxed number or a Timestamp, counts
        // 16.
        if (value == null) {
            return 0;
        }
        if (value instanceof String) {
            return 40 + 2L * ((String) value).length();
        }
        if (value instanceof byte[]) {
            return 16 + ((byte[]) value).length;
        }
        // Tested before GenericData, since GenericMap is not a GenericData; a map's size is the
        // sum of its two arrays.
        if (value instanceof InternalMap) {
            return sizeOf(((InternalMap) value).keyArray()) + sizeOf(((InternalMap) value).valueArray());
        }
        if (value instanceof GenericData) {
            GenericData data = (GenericData) value;
            // Each slot adds 8 on top of a 16-byte header. For example, an array of two 3-char
            // strings is 16 + 2*(8+46) = 124.
            int count = data instanceof GenericArray ? ((GenericArray) data).size() : ((GenericRow) data).getFieldCount();
            long size = 16;
            for (int i = 0; i < count; i++) {
                size += 8 + sizeOf(data.get(i));
            }
            return size;
        }
        return 16;
    }
}
