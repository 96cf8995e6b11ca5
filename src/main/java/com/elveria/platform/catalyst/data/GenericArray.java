/*
 * Array over an Object[]; its size is the array's length.
 */
package com.elveria.platform.catalyst.data;

public class GenericArray extends GenericData implements InternalArray {

    public GenericArray(Object[] values) {
        super(values);
    }

    @Override
    public int size() {
        return values.length;
    }
}
