package com.elveria.platform.bulkload.adapt;

import com.elveria.platform.bulkload.FileFormatType;
import com.elveria.platform.bulkload.PartitionSpecUtils;
import com.elveria.platform.bulkload.v2.BulkLoadCommitter;
import com.elveria.platform.bulkload.v2.BulkLoadConf;
import com.elveria.platform.bulkload.v2.BulkLoadContext;
import com.elveria.platform.bulkload.v2.BulkLoadHandler;
import com.elveria.platform.bulkload.v2.BulkLoadTable;
import com.elveria.platform.bulkload.v2.BulkLoadWriter;
import com.elveria.platform.client.Table;
import com.elveria.platform.client.api.BulkLoadOperation;
import com.elveria.platform.common.CZException;
import com.elveria.platform.common.Configure;
import com.elveria.platform.storage.adapt.parquet.ParquetFormat;
import com.elveria.platform.storage.adapt.text.TextFormat;
import com.elveria.platform.storage.adapt.text.TextRow;
import com.elveria.platform.storage.format.TableFormat;
import com.elveria.platform.storage.format.io.FileIO;
import com.elveria.platform.storage.format.io.local.LocalFileIO;
import com.elveria.platform.storage.format.io.object.local.ObjectStoreLocalFileIO;
import com.elveria.platform.storage.format.option.FileOptions;
import com.elveria.platform.storage.format.option.FormatOptions;

import cz.proto.DataType;
import cz.proto.DataTypeCategory;
import cz.proto.DecimalTypeInfo;
import cz.proto.FieldSchema;
import cz.proto.ingestion.Ingestion;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Bulk load into a lakehouse reached by JDBC: writers stage files under the load URI, and the
 * committer loads them into the table in one transaction.
 */
public class JdbcBulkLoadHandler implements BulkLoadHandler<Committable> {
    private final String jdbcUrl;
    private final Properties properties;
    private BulkLoadConf conf;
    private Connection connection;

    public JdbcBulkLoadHandler(String jdbcUrl, Properties properties) {
        this.jdbcUrl = jdbcUrl;
        this.properties = properties;
    }

    @Override
    public void open(BulkLoadConf conf) throws IOException {
        this.conf = conf;
        try {
            connection = DriverManager.getConnection(jdbcUrl, properties);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /**
     * Columns in ordinal order, primary key positions in key order; the table has no partition
     * keys.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Table> T getTargetTable(String schemaName, String tableName) throws IOException {
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            List<FieldSchema> fields = new ArrayList<>();
            try (ResultSet columns = metaData.getColumns(null, schemaName, tableName, null)) {
                while (columns.next()) {
                    fields.add(FieldSchema.newBuilder().setName(columns.getString("COLUMN_NAME"))
                            .setType(toDataType(columns)).build());
                }
            }
            if (fields.isEmpty()) {
                throw new IOException("Table not found: " + schemaName + "." + tableName);
            }
            List<String> names = fields.stream().map(FieldSchema::getName).collect(Collectors.toList());
            TreeMap<Integer, Integer> keys = new TreeMap<>();
            try (ResultSet primaryKeys = metaData.getPrimaryKeys(null, schemaName, tableName)) {
                while (primaryKeys.next()) {
                    keys.put(primaryKeys.getInt("KEY_SEQ"), names.indexOf(primaryKeys.getString("COLUMN_NAME")) + 1);
                }
            }
            return (T) new BulkLoadTable(Ingestion.IGSTableType.NORMAL, schemaName, tableName, fields,
                    new ArrayList<>(keys.values()), Collections.emptyList());
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /** Column types by java.sql.Types; DECIMAL and NUMERIC carry their precision, other types are strings. */
    private static final Map<Integer, DataTypeCategory> CATEGORIES = Map.ofEntries(
            Map.entry(Types.BOOLEAN, DataTypeCategory.BOOLEAN), Map.entry(Types.BIT, DataTypeCategory.BOOLEAN),
            Map.entry(Types.TINYINT, DataTypeCategory.INT8), Map.entry(Types.SMALLINT, DataTypeCategory.INT16),
            Map.entry(Types.INTEGER, DataTypeCategory.INT32), Map.entry(Types.BIGINT, DataTypeCategory.INT64),
            Map.entry(Types.REAL, DataTypeCategory.FLOAT32), Map.entry(Types.FLOAT, DataTypeCategory.FLOAT32),
            Map.entry(Types.DOUBLE, DataTypeCategory.FLOAT64), Map.entry(Types.DATE, DataTypeCategory.DATE),
            Map.entry(Types.TIMESTAMP, DataTypeCategory.TIMESTAMP_NTZ),
            Map.entry(Types.TIMESTAMP_WITH_TIMEZONE, DataTypeCategory.TIMESTAMP_LTZ),
            Map.entry(Types.BINARY, DataTypeCategory.BINARY), Map.entry(Types.VARBINARY, DataTypeCategory.BINARY),
            Map.entry(Types.LONGVARBINARY, DataTypeCategory.BINARY), Map.entry(Types.BLOB, DataTypeCategory.BINARY));

    private static DataType toDataType(ResultSet column) throws SQLException {
        DataType.Builder type = DataType.newBuilder()
                .setNullable(column.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
        int sqlType = column.getInt("DATA_TYPE");
        if (sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) {
            return type.setCategory(DataTypeCategory.DECIMAL).setDecimalTypeInfo(DecimalTypeInfo.newBuilder()
                    .setPrecision(column.getInt("COLUMN_SIZE")).setScale(column.getInt("DECIMAL_DIGITS"))).build();
        }
        return type.setCategory(CATEGORIES.getOrDefault(sqlType, DataTypeCategory.STRING)).build();
    }

    /**
     * TextFormat for "text" and "json", the Parquet format for "parquet".
     */
    @Override
    @SuppressWarnings("unchecked")
    public <Input> Format<Input> getTargetFormat(TableFormat table) {
        switch (loadFormat()) {
            case TEXT:
            case JSON:
                return (Format<Input>) new TextFormat(table);
            case PARQUET:
                return (Format<Input>) new ParquetFormat((BulkLoadTable) table, conf.getComplexTypePreCheck());
            default:
                throw new CZException("Unsupported load format: " + conf.getLoadFormat());
        }
    }

    private FileFormatType loadFormat() {
        return FileFormatType.valueOf(conf.getLoadFormat().toUpperCase(Locale.ENGLISH));
    }

    @Override
    public <InputT> BulkLoadWriter<InputT, Committable> createWriter(BulkLoadContext context, int partitionId,
                                                                    BulkLoadConf conf) throws IOException {
        BulkLoadTable table = getTargetTable(context.getSchemaName(), context.getTableName());
        String root = conf.getLoadUri().substring(conf.getLoadUri().indexOf("://") + 3);
        String folder = (root.isEmpty() || root.endsWith("/") ? root : root + "/") + conf.getLoadPrefix() + "/"
                + context.getSchemaName() + "/" + context.getTableName() + "/" + context.getStreamId();
        return new StagedFileWriter<>(context, partitionId, table, getTargetFormat(table),
                new FormatOptions(loadFormat(), new Configure(conf.getProperties())), fileIO(), folder, conf);
    }

    /**
     * The load URI's scheme picks the file IO; its options are those under "objectstore." with
     * that prefix removed.
     */
    private FileIO fileIO() {
        FileOptions options = new FileOptions(new Configure(new Configure(conf.getProperties())
                .getProperties(BulkLoadConf.OBJECTSTORE_CONF_PREFIX, BulkLoadConf.OBJECTSTORE_CONF_PREFIX, "")));
        if (conf.getLoadUri().startsWith("objectstore_local://")) {
            return new ObjectStoreLocalFileIO(options);
        }
        if (conf.getLoadUri().startsWith("file://")) {
            return new LocalFileIO(options);
        }
        throw new CZException("Unsupported load uri: " + conf.getLoadUri());
    }

    @Override
    public BulkLoadCommitter<Committable> createCommitter(BulkLoadContext context, BulkLoadConf conf) {
        return new Committer(context);
    }

    @Override
    public void close() throws IOException {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * Loads the staged files with the connection of the handler. APPEND inserts; OVERWRITE first
     * deletes the partition of the partition spec, or the whole table without one; UPSERT loads
     * into a temporary table and replaces the rows whose record keys match.
     */
    private class Committer implements BulkLoadCommitter<Committable> {
        private final BulkLoadContext context;

        Committer(BulkLoadContext context) {
            this.context = context;
        }

        /**
         * Nothing to open or close here: the connection belongs to the handler.
         */
        @Override
        public void open() {
        }

        @Override
        public String prepareCommit(Collection<CommitRequest<Committable>> requests) {
            return UUID.randomUUID().toString();
        }

        @Override
        public CommitResult commit(List<String> transactionIds, Collection<CommitRequest<Committable>> requests) {
            try {
                load(requests == null ? Collections.emptyList() : requests);
                if (conf.getEnablePurgeFile()) {
                    deleteFiles(requests);
                }
                return new CommitResult(CompletableFuture.completedFuture(null));
            } catch (Exception e) {
                return new CommitResult(CompletableFuture.failedFuture(e));
            }
        }

        private void load(Collection<CommitRequest<Committable>> requests) throws IOException, SQLException {
            String target = quote(context.getSchemaName()) + "." + quote(context.getTableName());
            BulkLoadOperation operation = conf.getOperation();
            String source = operation == BulkLoadOperation.UPSERT
                    ? quote("cz_stage_" + UUID.randomUUID().toString().replace("-", "")) : target;
            BulkLoadTable table = operation == BulkLoadOperation.OVERWRITE || loadFormat() != FileFormatType.PARQUET
                    ? getTargetTable(context.getSchemaName(), context.getTableName()) : null;
            boolean autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try (Statement statement = connection.createStatement()) {
                if (operation == BulkLoadOperation.UPSERT) {
                    statement.execute("CREATE TEMP TABLE " + source + " AS SELECT * FROM " + target + " LIMIT 0");
                } else if (operation == BulkLoadOperation.OVERWRITE) {
                    deletePartition(target, table);
                }
                String columns = columns(table);
                for (CommitRequest<Committable> request : requests) {
                    for (Committable committable : request.getCommittables()) {
                        insertFile(source, columns, committable.getPath());
                    }
                }
                if (operation == BulkLoadOperation.UPSERT) {
                    String match = conf.getRecordKeys().stream()
                            .map(key -> target + "." + quote(key) + " = " + source + "." + quote(key))
                            .collect(Collectors.joining(" AND "));
                    statement.execute("DELETE FROM " + target + " USING " + source + " WHERE " + match);
                    statement.execute("INSERT INTO " + target + " SELECT * FROM " + source);
                    statement.execute("DROP TABLE " + source);
                }
                connection.commit();
            } catch (SQLException | RuntimeException e) {
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        }

        private void deletePartition(String target, BulkLoadTable table) throws SQLException {
            Map<String, Object> partition = PartitionSpecUtils.parsePartitionSpec(table.getStreamSchema(),
                    conf.getPartitionSpecs());
            String where = partition.keySet().stream().map(column -> quote(column) + " = ?")
                    .collect(Collectors.joining(" AND "));
            try (PreparedStatement delete = connection.prepareStatement(
                    "DELETE FROM " + target + (where.isEmpty() ? "" : " WHERE " + where))) {
                int index = 1;
                for (Object value : partition.values()) {
                    delete.setObject(index++, value);
                }
                delete.executeUpdate();
            }
        }

        /** Text and JSON files hold binary as base64, which is decoded by position as it loads. */
        private String columns(BulkLoadTable table) {
            if (loadFormat() == FileFormatType.PARQUET) {
                return "*";
            }
            List<FieldSchema> fields = table.getTableSchema();
            return IntStream.rangeClosed(1, fields.size())
                    .mapToObj(i -> fields.get(i - 1).getType().getCategory() == DataTypeCategory.BINARY
                            ? "from_base64(#" + i + ")" : "#" + i)
                    .collect(Collectors.joining(", "));
        }

        private void insertFile(String target, String columns, String path) throws SQLException {
            FileFormatType format = loadFormat();
            String reader = format == FileFormatType.PARQUET ? "read_parquet(?)"
                    : format == FileFormatType.JSON ? "read_json(?, format = 'newline_delimited')"
                    : "read_csv(?, delim = ?, nullstr = ?, header = false, quote = '', escape = '', all_varchar = true)";
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO " + target + " SELECT " + columns + " FROM " + reader)) {
                insert.setString(1, path);
                if (format == FileFormatType.TEXT) {
                    insert.setString(2, new Configure(conf.getProperties()).getString("separator", "\u0001"));
                    insert.setString(3, TextRow.NULL_MARKER);
                }
                insert.executeUpdate();
            }
        }

        @Override
        public void abortCommit(List<String> transactionIds, Collection<CommitRequest<Committable>> requests)
                throws IOException {
            deleteFiles(requests);
        }

        private void deleteFiles(Collection<CommitRequest<Committable>> requests) throws IOException {
            if (requests == null) {
                return;
            }
            FileIO fileIO = fileIO();
            for (CommitRequest<Committable> request : requests) {
                for (Committable committable : request.getCommittables()) {
                    fileIO.deleteFile(committable.getPath());
                }
            }
        }

        @Override
        public void close() {
        }
    }
}
