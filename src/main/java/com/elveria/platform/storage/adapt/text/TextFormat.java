package com.elveria.platform.storage.adapt.text;

import com.elveria.platform.client.api.Row;
import com.elveria.platform.storage.format.StorageHandler;
import com.elveria.platform.storage.format.TableFormat;
import com.elveria.platform.storage.format.option.FormatOptions;
import com.elveria.platform.storage.format.text.TextWriterFactory;
import com.elveria.platform.storage.format.writer.StorageWriter;

import cz.proto.DataType;
import cz.proto.FieldSchema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class TextFormat implements StorageHandler.Format<Row> {
    private final String[] columnNames;
    private final Map<String, Integer> nameToIndexMap = new HashMap<>();
    private final Map<Integer, DataType> dataTypesByIndex;
    private String separator;
    private Boolean jsonFormat;
    private String charsetName;

    public TextFormat(TableFormat table) {
        for (Map.Entry<String, Integer> entry : table.getColumnNamesMap().entrySet()) {
            this.nameToIndexMap.put(entry.getKey(), entry.getValue());
            this.nameToIndexMap.put(entry.getKey().toLowerCase(), entry.getValue());
            this.nameToIndexMap.put(entry.getKey().toUpperCase(), entry.getValue());
        }
        List<FieldSchema> dataFieldList = table.getTableSchema();
        this.dataTypesByIndex = new HashMap<>();
        this.columnNames = new String[dataFieldList.size()];
        for (int index = 0; index < dataFieldList.size(); index++) {
            this.dataTypesByIndex.put(index, dataFieldList.get(index).getType());
            this.columnNames[index] = dataFieldList.get(index).getName();
        }
    }

    @Override
    public Function<FormatOptions, StorageWriter.Factory<Row>> getStorageWriterFactoryFunction() {
        return formatOptions -> {
            if (this.separator == null) {
                this.separator = formatOptions.formatConfigure().getString("separator", "\u0001");
            }
            if (this.jsonFormat == null) {
                this.jsonFormat = formatOptions.format().name().equalsIgnoreCase("json");
            }
            if (this.charsetName == null) {
                this.charsetName = formatOptions.formatConfigure().getString("charset.name", "UTF-8");
            }
            return new TextWriterFactory<>(jsonFormat, charsetName);
        };
    }

    @Override
    public Row getTargetRow() {
        return new TextRow(columnNames, nameToIndexMap, dataTypesByIndex, separator, jsonFormat);
    }

}
