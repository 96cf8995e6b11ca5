package com.elveria.platform.client;

import com.elveria.platform.client.api.Row;

/**
 * The operations a written row can carry; each constant matches an IngestionV2.OperationType of
 * the same name.
 */
public interface RowCreate {

    enum Operator {
        INSERT,
        INSERT_IGNORE,
        UPDATE,
        UPSERT,
        DELETE,
        DELETE_IGNORE
    }

    Row createInsertRow();

    Row createInsertIgnoreRow();

    Row createUpdateRow();

    Row createUpsertRow();

    Row createDeleteRow();

    Row createDeleteIgnoreRow();
}
