/*
 * Parses a partition spec into column values typed by the stream schema and copies them onto rows.
 * Parsing keeps the spec's column order; fillPartitionValues then sets every parsed value on each
 * row given.
 */
package com.elveria.platform.bulkload;

import com.elveria.platform.client.api.Row;
import com.elveria.platform.common.CZException;

import cz.proto.DataType;
import cz.proto.ingestion.v2.IngestionV2;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Partition specs of the form "col=value,col=value", with each value typed by its column.
 */
public final class PartitionSpecUtils {

    private PartitionSpecUtils() {
    }

    public static Map<String, Object> parsePartitionSpec(IngestionV2.StreamSchema schema, Optional<String> spec) {
        Map<String, Object> values = new LinkedHashMap<>();
        // An absent or blank spec gives an empty map, so filling rows with it changes nothing.
        if (!spec.isPresent() || spec.get().trim().isEmpty()) {
            return values;
        }
        // The spec is split on every comma, so a value cannot itself contain a comma.
        for (String part : spec.get().split(",")) {
            int eq = part.indexOf('=');
            // -1 means the part has no '=', and 0 means the column name is empty; "day" and "=x"
            // are both rejected.
            if (eq <= 0) {
                throw new CZException("Invalid partition spec: " + spec.get());
            }
            String column = part.substring(0, eq).trim();
            String value = part.substring(eq + 1).trim();
            // The column is matched case-insensitively, but the map key keeps the spelling used in
            // the spec.
            DataType type = schema.getDataFieldsList().stream()
                    .filter(field -> field.getName().equalsIgnoreCase(column))
                    .findFirst()
                    .orElseThrow(() -> new CZException("Partition column not found: " + column))
                    .getType();
            // A repeated column overwrites the earlier value but keeps its first position.
            values.put(column, parseValue(type, value));
        }
        return values;
    }

    private static Object parseValue(DataType type, String value) {
        switch (type.getCategory()) {
            case BOOLEAN:
                // parseBoolean gives false for anything other than "true", ignoring case.
                return Boolean.parseBoolean(value);
            case INT8:
                return Byte.parseByte(value);
            case INT16:
                return Short.parseShort(value);
            case INT32:
                return Integer.parseInt(value);
            case INT64:
                return Long.parseLong(value);
            case FLOAT32:
                return Float.parseFloat(value);
            case FLOAT64:
                return Double.parseDouble(value);
            case DECIMAL:
                return new BigDecimal(value);
            case DATE:
                // LocalDate.parse accepts only ISO yyyy-MM-dd text.
                return LocalDate.parse(value);
            case STRING:
            case VARCHAR:
            case CHAR:
                return value;
            default:
                throw new CZException("Unsupported partition column type: " + type.getCategory());
        }
    }

    public static void fillPartitionValues(Map<String, Object> partitionValues, Row... rows) {
        for (Row row : rows) {
            // Every value is set on every row, replacing whatever the row already held for that
            // column.
            partitionValues.forEach(row::setValue);
        }
    }
}
