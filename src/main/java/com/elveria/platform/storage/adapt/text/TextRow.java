package com.elveria.platform.storage.adapt.text;

import com.elveria.platform.arrow.CZArrowSession;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.common.CZException;

import cz.proto.DataType;
import cz.proto.DataTypeCategory;
import cz.shade.com.google.gson.JsonElement;
import cz.shade.com.google.gson.JsonNull;
import cz.shade.com.google.gson.JsonObject;
import cz.shade.com.google.gson.JsonParser;
import cz.shade.com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.util.Map;

/**
 * A row of TextFormat. Its string form is one line: the values joined by the separator, with
 * NULL_MARKER for null, or one JSON object when the format is JSON.
 */
public class TextRow implements Row {
    public static final String NULL_MARKER = "\\N";

    private final String[] columnNames;
    private final Map<String, Integer> nameToIndexMap;
    private final Map<Integer, DataType> dataTypesByIndex;
    private final String separator;
    private final boolean jsonFormat;
    private final Object[] values;

    public TextRow(String[] columnNames, Map<String, Integer> nameToIndexMap,
                   Map<Integer, DataType> dataTypesByIndex, String separator, Boolean jsonFormat) {
        this.columnNames = columnNames;
        this.nameToIndexMap = nameToIndexMap;
        this.dataTypesByIndex = dataTypesByIndex;
        this.separator = separator;
        this.jsonFormat = Boolean.TRUE.equals(jsonFormat);
        this.values = new Object[columnNames.length];
    }

    @Override
    public void setValue(String columnName, Object value) {
        Integer index = nameToIndexMap.get(columnName);
        if (index == null) {
            throw new CZException("Column not found: " + columnName);
        }
        values[index] = value;
    }

    @Override
    public String toString() {
        return jsonFormat ? toJson() : toText();
    }

    private String toText() {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                line.append(separator);
            }
            line.append(values[i] == null ? NULL_MARKER : value(i).toString());
        }
        return line.toString();
    }

    /**
     * A date given as days since the epoch, as InternalRow holds it, is rendered as a date; binary and
     * vectors are base64, and arrays, maps and structs are JSON, as the streams send them.
     */
    private Object value(int i) {
        DataType type = dataTypesByIndex.get(i);
        switch (type.getCategory()) {
            case DATE:
                return values[i] instanceof Integer ? LocalDate.ofEpochDay((Integer) values[i]) : values[i];
            case VECTOR_TYPE:
            case BINARY:
            case ARRAY:
            case MAP:
            case STRUCT:
                JsonElement json = CZArrowSession.toJson(values[i], type);
                return json.isJsonPrimitive() ? json.getAsString() : json;
            default:
                return values[i];
        }
    }

    /**
     * Numbers and booleans stay JSON numbers and booleans, a JSON column, array, map or struct is JSON, and
     * any other value is its string form.
     */
    private String toJson() {
        JsonObject object = new JsonObject();
        for (int i = 0; i < values.length; i++) {
            Object value = value(i);
            if (value == null) {
                object.add(columnNames[i], JsonNull.INSTANCE);
            } else if (value instanceof JsonElement) {
                object.add(columnNames[i], (JsonElement) value);
            } else if (value instanceof Number) {
                object.add(columnNames[i], new JsonPrimitive((Number) value));
            } else if (value instanceof Boolean) {
                object.add(columnNames[i], new JsonPrimitive((Boolean) value));
            } else if (dataTypesByIndex.get(i).getCategory() == DataTypeCategory.JSON) {
                object.add(columnNames[i], JsonParser.parseString(value.toString()));
            } else {
                object.add(columnNames[i], new JsonPrimitive(value.toString()));
            }
        }
        return object.toString();
    }
}
