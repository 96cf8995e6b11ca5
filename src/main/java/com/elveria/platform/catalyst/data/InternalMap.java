package com.elveria.platform.catalyst.data;

/**
 * Keys and values as two arrays of the same size; entry i is keyArray()[i] to valueArray()[i].
 */
public interface InternalMap {

    int size();

    InternalArray keyArray();

    InternalArray valueArray();
}
