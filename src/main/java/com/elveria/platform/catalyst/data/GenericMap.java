/*
 * Holds keys and values as two GenericArrays wrapping the given arrays. Entry i pairs keys[i] with
 * values[i]. The size is taken from the keys alone.
 */
package com.elveria.platform.catalyst.data;

import java.io.Serializable;

public class GenericMap implements InternalMap, Serializable {
    private final GenericArray keys;
    private final GenericArray values;

    public GenericMap(Object[] keys, Object[] values) {
        this.keys = new GenericArray(keys);
        this.values = new GenericArray(values);
    }

    @Override
    public int size() {
        return keys.size();
    }

    @Override
    public InternalArray keyArray() {
        return keys;
    }

    @Override
    public InternalArray valueArray() {
        return values;
    }
}
