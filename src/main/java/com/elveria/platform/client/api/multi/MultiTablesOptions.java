package com.elveria.platform.client.api.multi;

import java.util.LinkedHashMap;
import java.util.Map;

/** The tables a multi-table stream writes, each with its tablet count. */
public class MultiTablesOptions {
    private final Map<TableIdentifier, Integer> tables = new LinkedHashMap<>();

    public synchronized MultiTablesOptions addTable(String schemaName, String tableName, int tabletNum) {
        tables.put(new TableIdentifier(schemaName, tableName), tabletNum);
        return this;
    }

    public synchronized boolean containsTable(String schemaName, String tableName) {
        return tables.containsKey(new TableIdentifier(schemaName, tableName));
    }

    public synchronized void removeTable(String schemaName, String tableName) {
        tables.remove(new TableIdentifier(schemaName, tableName));
    }

    /** The tables and their tablet counts; a copy, so the caller may change the options meanwhile. */
    public synchronized Map<TableIdentifier, Integer> getTables() {
        return new LinkedHashMap<>(tables);
    }
}
