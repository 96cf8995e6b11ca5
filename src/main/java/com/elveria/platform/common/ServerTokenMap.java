package com.elveria.platform.common;

import com.elveria.platform.client.api.multi.TableIdentifier;

import java.util.HashMap;
import java.util.Map;

/**
 * The server token last handed out for each table; a request for the table carries it. The legacy
 * token is the one of the table the map was made for.
 */
public class ServerTokenMap {
    private final Map<TableIdentifier, String> tokens = new HashMap<>();
    private final TableIdentifier legacyTable;

    public ServerTokenMap() {
        this(null, null);
    }

    public ServerTokenMap(String schemaName, String tableName) {
        this.legacyTable = new TableIdentifier(schemaName, tableName);
    }

    public synchronized void reset() {
        tokens.clear();
    }

    public void update(String token) {
        update(legacyTable, token);
    }

    public synchronized void update(TableIdentifier table, String token) {
        tokens.put(table, token);
    }

    public synchronized String get(TableIdentifier table) {
        return tokens.get(table);
    }

    public String getLegacyServerToken() {
        return get(legacyTable);
    }
}
