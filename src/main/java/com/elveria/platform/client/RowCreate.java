package com.elveria.platform.client;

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
}
