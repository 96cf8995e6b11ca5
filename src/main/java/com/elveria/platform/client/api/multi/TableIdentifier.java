/*
 * Names a table by schema and table name. It is the key of the maps that hold per-table schemas,
 * tablet counts and server tokens.
 */
package com.elveria.platform.client.api.multi;

import java.util.Objects;

/** A table named by schema and table name. */
public final class TableIdentifier {
    public final String schemaName;
    public final String tableName;

    public TableIdentifier(String schemaName, String tableName) {
        this.schemaName = schemaName;
        this.tableName = tableName;
    }

    @Override
    public boolean equals(Object o) {
        // Null-safe: either name may be null, and two nulls match, as for the legacy table of a
        // ServerTokenMap built without names.
        return o instanceof TableIdentifier && Objects.equals(schemaName, ((TableIdentifier) o).schemaName)
                && Objects.equals(tableName, ((TableIdentifier) o).tableName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schemaName, tableName);
    }

    @Override
    public String toString() {
        return schemaName + "." + tableName;
    }
}
