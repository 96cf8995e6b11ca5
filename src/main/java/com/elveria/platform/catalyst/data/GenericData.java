/*
 * Stores values by position in an Object[] and reads them back by casting to the expected boxed or
 * object class. Nothing is converted here. A value of the wrong class fails with
 * ClassCastException. A null read through a primitive getter fails with NullPointerException when
 * it is unboxed.
 */
package com.elveria.platform.catalyst.data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Values held in an Object[], each of the class InternalRow.getDataClass names for its type.
 * Base of the generic row and array.
 */
public abstract class GenericData implements DataGetters, Serializable {
    /**
     * Protected and not final: subclasses write into it, and ArrowRow swaps in a new array when it
     * is rebound to another table.
     */
    protected Object[] values;

    protected GenericData(Object[] values) {
        this.values = values;
    }

    public Object get(int pos) {
        return values[pos];
    }

    @Override
    public boolean isNullAt(int pos) {
        return values[pos] == null;
    }

    @Override
    public boolean getBoolean(int pos) {
        return (Boolean) values[pos];
    }

    @Override
    public byte getByte(int pos) {
        return (Byte) values[pos];
    }

    @Override
    public short getShort(int pos) {
        return (Short) values[pos];
    }

    @Override
    public int getInt(int pos) {
        return (Integer) values[pos];
    }

    @Override
    public long getLong(int pos) {
        return (Long) values[pos];
    }

    @Override
    public float getFloat(int pos) {
        return (Float) values[pos];
    }

    @Override
    public double getDouble(int pos) {
        return (Double) values[pos];
    }

    @Override
    public BigDecimal getDecimal(int pos, int precision, int scale) {
        // Precision and scale are ignored; the stored BigDecimal is returned as it is.
        return (BigDecimal) values[pos];
    }

    @Override
    public String getString(int pos) {
        return (String) values[pos];
    }

    @Override
    public byte[] getBinary(int pos) {
        return (byte[]) values[pos];
    }

    @Override
    public int getDate(int pos) {
        // Dates are held as an Integer day count, the same class that getInt reads.
        return (Integer) values[pos];
    }

    @Override
    public Timestamp getTimestamp(int pos) {
        return (Timestamp) values[pos];
    }

    @Override
    public long getIntervalDayTime(int pos) {
        return (Long) values[pos];
    }

    @Override
    public int getIntervalYearMonth(int pos) {
        return (Integer) values[pos];
    }

    @Override
    public InternalArray getArray(int pos) {
        return (InternalArray) values[pos];
    }

    @Override
    public InternalMap getMap(int pos) {
        return (InternalMap) values[pos];
    }

    @Override
    public InternalRow getRow(int pos, int numFields) {
        // numFields is ignored; the stored row is returned as it is.
        return (InternalRow) values[pos];
    }
}
