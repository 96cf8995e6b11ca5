package com.elveria.platform.catalyst.data;

import java.math.BigDecimal;

/**
 * Typed reads by position, shared by rows and arrays. Primitive getters cannot report null: test
 * isNullAt first.
 */
public interface DataGetters {

    boolean isNullAt(int pos);

    boolean getBoolean(int pos);

    byte getByte(int pos);

    short getShort(int pos);

    int getInt(int pos);

    long getLong(int pos);

    float getFloat(int pos);

    double getDouble(int pos);

    BigDecimal getDecimal(int pos, int precision, int scale);

    String getString(int pos);

    byte[] getBinary(int pos);

    /** Days since 1970-01-01. */
    int getDate(int pos);

    Timestamp getTimestamp(int pos);

    long getIntervalDayTime(int pos);

    int getIntervalYearMonth(int pos);

    InternalArray getArray(int pos);

    InternalMap getMap(int pos);

    InternalRow getRow(int pos, int numFields);
}
