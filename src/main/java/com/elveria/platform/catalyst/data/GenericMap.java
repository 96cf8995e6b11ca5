package com.elveria.platform.catalyst.data;

import java.io.Serializable;
import java.util.Objects;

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

    @Override
    public boolean equals(Object o) {
        return o instanceof GenericMap && keys.equals(((GenericMap) o).keys) && values.equals(((GenericMap) o).values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(keys, values);
    }

    @Override
    public String toString() {
        return keys + "=" + values;
    }
}
