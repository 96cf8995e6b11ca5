package com.elveria.platform.client.schemachange;

/**
 * One change to a table's schema, handed to TableFormat.applySchemaChange.
 */
public interface SchemaChange {
}
