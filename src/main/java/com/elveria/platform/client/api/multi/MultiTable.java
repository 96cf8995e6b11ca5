/*
 * Keeps the schema of each table a multi-table stream writes, looked up by schema and table name.
 * The schemas sit in a concurrent map, so tables may be added, removed and looked up from
 * different threads.
 */
package com.elveria.platform.client.api.multi;

import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.common.CZException;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The schemas of the tables a multi-table stream writes. */
public class MultiTable implements UnevaluableTable {
    private final Map<TableIdentifier, ArrowTable> tables = new ConcurrentHashMap<>();

    public void addTableSchema(ArrowTable table) {
        // A table with the same schema and table name replaces the earlier schema.
        tables.put(new TableIdentifier(table.getSchemaName(), table.getTableName()), table);
    }

    public ArrowTable getTableSchema(String schemaName, String tableName) {
        ArrowTable table = tables.get(new TableIdentifier(schemaName, tableName));
        if (table == null) {
            // A miss throws an unchecked CZException naming the table; null is never returned.
            throw new CZException("Table " + schemaName + "." + tableName + " is not in this stream");
        }
        return table;
    }

    public void removeTableSchema(String schemaName, String tableName) {
        tables.remove(new TableIdentifier(schemaName, tableName));
    }

    public Iterator<TableIdentifier> tableIdentifierIterator() {
        // A ConcurrentHashMap key iterator is weakly consistent: it never throws
        // ConcurrentModificationException while tables change.
        return tables.keySet().iterator();
    }
}
