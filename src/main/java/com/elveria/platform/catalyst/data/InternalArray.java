/*
 * The positional typed reads of DataGetters plus an element count.
 */
package com.elveria.platform.catalyst.data;

public interface InternalArray extends DataGetters {

    int size();
}
