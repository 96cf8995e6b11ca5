/*
 * Row over an Object[]. The int constructor makes every field null. setField writes in place.
 * reset nulls every field but keeps the field count.
 */
package com.elveria.platform.catalyst.data;

public class GenericRow extends GenericData implements InternalRow {

    public GenericRow(int fieldCount) {
        super(new Object[fieldCount]);
    }

    public GenericRow(Object... values) {
        super(values);
    }

    @Override
    public int getFieldCount() {
        return values.length;
    }

    @Override
    public void setField(int pos, Object value) {
        values[pos] = value;
    }

    @Override
    public void reset() {
        java.util.Arrays.fill(values, null);
    }
}
