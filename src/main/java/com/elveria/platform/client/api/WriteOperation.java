package com.elveria.platform.client.api;

import com.elveria.platform.client.RowCreate;
import com.elveria.platform.client.Table;

/**
 * A row together with the table and operation it is written with.
 */
public interface WriteOperation {

    Row getRow();

    /** Clears the values and binds the row to another table and operation. */
    void resetRowMeta(Table table, RowCreate.Operator operator);
}
