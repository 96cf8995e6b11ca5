package com.elveria.platform.client.api;

/**
 * One row to write. Values are set by column name.
 */
public interface Row {

    void setValue(String columnName, Object value);

    /**
     * The write operation behind this row, which the row pool resets for reuse. Pooled rows are
     * their own write operation.
     */
    default WriteOperation getWriteOperation() {
        return (WriteOperation) this;
    }
}
