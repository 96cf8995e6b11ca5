/*
 * Defines the row abstraction, read through DataGetters, plus two static helpers keyed on a
 * column's DataType category. getDataClass gives the Java class used for a category's values.
 * createFieldGetter returns a reusable accessor bound to one column position that calls the
 * matching typed getter. Both switches list the same categories, and any other category makes
 * either helper throw UnsupportedOperationException.
 */
package com.elveria.platform.catalyst.data;

import cz.proto.DataType;
import cz.shade.javax.annotation.Nullable;

import java.io.Serializable;
import java.math.BigDecimal;

public interface InternalRow extends DataGetters {

    /** Number of elements in the row. */
    int getFieldCount();

    void setField(int pos, Object value);

    void reset();

    /**
     * Because this interface extends Serializable, the lambdas returned by createFieldGetter are
     * serializable; they capture only int values and, in the nullable case, another FieldGetter.
     */
    interface FieldGetter extends Serializable {
        @Nullable
        Object getFieldOrNull(InternalRow row);
    }

    static Class<?> getDataClass(DataType dataType) {
        switch (dataType.getCategory()) {
            case BOOLEAN:
                return Boolean.class;
            case INT8:
                return Byte.class;
            case INT16:
                return Short.class;
            case INT32:
                return Integer.class;
            case INT64:
                return Long.class;
            case FLOAT32:
                return Float.class;
            case FLOAT64:
                return Double.class;
            case DECIMAL:
                return BigDecimal.class;
            case VARCHAR:
            case CHAR:
            case JSON:
            case STRING:
                return String.class;
            case VECTOR_TYPE:
            case BINARY:
                return byte[].class;
            // DATE values are held as Integer, INTERVAL_DAY_TIME as Long and INTERVAL_YEAR_MONTH
            // as Integer, not as temporal objects.
            case DATE:
                return Integer.class;
            case TIMESTAMP_LTZ:
            case TIMESTAMP_NTZ:
                return Timestamp.class;
            case INTERVAL_DAY_TIME:
                return Long.class;
            case INTERVAL_YEAR_MONTH:
                return Integer.class;
            case ARRAY:
                return InternalArray.class;
            case MAP:
                return InternalMap.class;
            case STRUCT:
                return InternalRow.class;
            default:
                throw new UnsupportedOperationException("not support dataType: " + dataType);
        }
    }

    static FieldGetter createFieldGetter(DataType fieldType, final int fieldPos) {
        final FieldGetter fieldGetter;
        switch (fieldType.getCategory()) {
            case BOOLEAN:
                fieldGetter = row -> row.getBoolean(fieldPos);
                break;
            case INT8:
                fieldGetter = row -> row.getByte(fieldPos);
                break;
            case INT16:
                fieldGetter = row -> row.getShort(fieldPos);
                break;
            case INT32:
                fieldGetter = row -> row.getInt(fieldPos);
                break;
            case INT64:
                fieldGetter = row -> row.getLong(fieldPos);
                break;
            case FLOAT32:
                fieldGetter = row -> row.getFloat(fieldPos);
                break;
            case FLOAT64:
                fieldGetter = row -> row.getDouble(fieldPos);
                break;
            case DECIMAL:
                // Precision and scale are read once, when the getter is built, and narrowed to int
                // with intValue; for DECIMAL(10, 2), each call then becomes getDecimal(fieldPos,
                // 10, 2).
                final int precision = Long.valueOf(fieldType.getDecimalTypeInfo().getPrecision()).intValue();
                final int scale = Long.valueOf(fieldType.getDecimalTypeInfo().getScale()).intValue();
                fieldGetter = row -> row.getDecimal(fieldPos, precision, scale);
                break;
            case VARCHAR:
            case CHAR:
            case JSON:
            case STRING:
                fieldGetter = row -> row.getString(fieldPos);
                break;
            case VECTOR_TYPE:
            case BINARY:
                fieldGetter = row -> row.getBinary(fieldPos);
                break;
            case DATE:
                fieldGetter = row -> row.getDate(fieldPos);
                break;
            case TIMESTAMP_LTZ:
            case TIMESTAMP_NTZ:
                fieldGetter = row -> row.getTimestamp(fieldPos);
                break;
            case INTERVAL_DAY_TIME:
                fieldGetter = row -> row.getIntervalDayTime(fieldPos);
                break;
            case INTERVAL_YEAR_MONTH:
                fieldGetter = row -> row.getIntervalYearMonth(fieldPos);
                break;
            case ARRAY:
                fieldGetter = row -> row.getArray(fieldPos);
                break;
            case MAP:
                fieldGetter = row -> row.getMap(fieldPos);
                break;
            case STRUCT:
                // The struct's field count comes from the type info at build time and is passed to
                // getRow, so the nested row is read with that width.
                final int fieldCount = fieldType.getStructTypeInfo().getFieldsCount();
                fieldGetter = row -> row.getRow(fieldPos, fieldCount);
                break;
            default:
                throw new UnsupportedOperationException("not support fieldType: " + fieldType);
        }
        // Non-nullable columns get the bare getter, which never calls isNullAt, so the typed
        // getter reads the slot directly.
        if (!fieldType.getNullable()) {
            return fieldGetter;
        }
        final FieldGetter nullableGetter = fieldGetter;
        // For a nullable column, say at position 2, the wrapper first asks isNullAt(2): if the
        // slot is null it returns null without calling the typed getter, otherwise it delegates to
        // the wrapped getter.
        return row -> {
            if (row.isNullAt(fieldPos)) {
                return null;
            }
            return nullableGetter.getFieldOrNull(row);
        };
    }
}
