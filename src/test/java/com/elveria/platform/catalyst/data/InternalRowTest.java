/*
 * Checks InternalRow's static helpers against one value of each supported data type. getDataClass
 * must name the Java class stored for the type. A getter from createFieldGetter must return that
 * stored object, of that exact class, at a filled position and null at a null one. A second test
 * shows that a getter for a type marked not nullable no longer returns null for a null field.
 */
package com.elveria.platform.catalyst.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cz.proto.DataType;
import cz.proto.DataTypeCategory;
import cz.proto.DecimalTypeInfo;
import cz.proto.FieldSchema;
import cz.proto.StructTypeInfo;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class InternalRowTest {

    /**
     * Gives a type of the given category with no extra info; decimal and struct need their type
     * info and are built inline below.
     */
    static DataType type(DataTypeCategory category) {
        return DataType.newBuilder().setCategory(category).build();
    }

    @Test
    void fieldGetterReadsEveryKindAndNull() {
        byte[] bytes = {1, 2};
        Timestamp ts = Timestamp.fromEpochMillis(1_700_000_000_123L);
        GenericArray array = new GenericArray(new Object[]{1, 2});
        GenericMap map = new GenericMap(new Object[]{"k"}, new Object[]{1L});
        GenericRow struct = new GenericRow("x");
        // Each pair is a data type and a value of the Java class that type is stored as, for
        // example Timestamp for TIMESTAMP_LTZ and a plain int day count for DATE.
        Object[][] cases = {
                {type(DataTypeCategory.BOOLEAN), true}, {type(DataTypeCategory.INT8), (byte) 1},
                {type(DataTypeCategory.INT16), (short) 2}, {type(DataTypeCategory.INT32), 3},
                {type(DataTypeCategory.INT64), 4L}, {type(DataTypeCategory.FLOAT32), 5f},
                {type(DataTypeCategory.FLOAT64), 6d}, {type(DataTypeCategory.STRING), "s"},
                {type(DataTypeCategory.JSON), "{}"}, {type(DataTypeCategory.BINARY), bytes},
                {type(DataTypeCategory.DATE), 19000}, {type(DataTypeCategory.TIMESTAMP_LTZ), ts},
                {type(DataTypeCategory.INTERVAL_DAY_TIME), 7L}, {type(DataTypeCategory.INTERVAL_YEAR_MONTH), 8},
                {type(DataTypeCategory.ARRAY), array}, {type(DataTypeCategory.MAP), map},
                {DataType.newBuilder().setCategory(DataTypeCategory.DECIMAL)
                        .setDecimalTypeInfo(DecimalTypeInfo.newBuilder().setPrecision(10).setScale(2)).build(),
                        new BigDecimal("12.34")},
                {DataType.newBuilder().setCategory(DataTypeCategory.STRUCT).setStructTypeInfo(StructTypeInfo.newBuilder()
                        .addFields(FieldSchema.newBuilder().setName("f").setType(type(DataTypeCategory.STRING)))).build(),
                        struct},
        };
        for (Object[] c : cases) {
            DataType dataType = (DataType) c[0];
            // Position 0 holds null and position 1 the value, so every getter is tried on both
            // cases.
            GenericRow row = new GenericRow(null, c[1]);
            // Container values are Generic implementations, so the expected class is the interface
            // they implement rather than their own class.
            assertEquals(InternalRow.getDataClass(dataType), c[1] instanceof InternalRow ? InternalRow.class
                    : c[1] instanceof InternalArray ? InternalArray.class
                    : c[1] instanceof InternalMap ? InternalMap.class : c[1].getClass());
            // The getter must hand back the value's own class, not a converted or widened one.
            assertSame(c[1].getClass(), InternalRow.createFieldGetter(dataType, 1).getFieldOrNull(row).getClass());
            assertEquals(c[1], InternalRow.createFieldGetter(dataType, 1).getFieldOrNull(row));
            assertNull(InternalRow.createFieldGetter(dataType, 0).getFieldOrNull(row));
        }
    }

    @Test
    void nonNullableGetterSkipsTheNullTest() {
        // With nullability off, the getter skips its null check, so reading a null field fails
        // with NullPointerException instead of giving null.
        DataType notNull = DataType.newBuilder().setCategory(DataTypeCategory.INT32).setNullable(false).build();
        assertThrows(NullPointerException.class,
                () -> InternalRow.createFieldGetter(notNull, 0).getFieldOrNull(new GenericRow(1)));
    }
}
