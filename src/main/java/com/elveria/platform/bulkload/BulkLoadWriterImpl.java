/*
 * Writes the rows of one partition of a bulk load stream into a series of staged files and reports
 * them to the server on close. Every write first calls checkFileStatus, which rolls over to a new
 * file once the current one passes the size or row limit. closeCurrentFile discards the FileIO and
 * staging config after each file, so createNextFile fetches fresh staging credentials for every
 * file after the first. File names join a per-writer UUID with a running counter. close finishes
 * the last file and sends the matching lists of names and sizes to finishBulkLoadStreamWriterV2;
 * only close takes a lock, so writes must come from one thread.
 */
package com.elveria.platform.bulkload;

import com.elveria.platform.catalyst.memory.MemoryHolder;
import com.elveria.platform.client.CZClient;
import com.elveria.platform.client.Table;
import com.elveria.platform.client.api.ArrowRow;
import com.elveria.platform.client.api.BulkLoadOperation;
import com.elveria.platform.client.api.BulkLoadState;
import com.elveria.platform.client.api.BulkLoadWriter;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.common.CZException;

import cz.proto.ingestion.v2.IngestionV2;
import cz.shade.com.google.common.base.Preconditions;
import cz.shade.org.apache.iceberg.io.FileIO;
import cz.shade.org.apache.iceberg.io.OutputFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BulkLoadWriterImpl implements BulkLoadWriter {
    private static final Logger LOG = LoggerFactory.getLogger(BulkLoadWriterImpl.class);
    private final CZClient client;
    private final BulkLoadMetaData metaData;
    private final boolean useHttp;
    private final int partitionId;
    private final FileFormatType fileFormat;
    private final long maxFileSize;
    private final long maxFileRecordCount;
    private final long maxStringBytes;
    private final long maxBinaryBytes;
    private final long maxJsonBytes;
    private final Map<String, Object> partitionValues;

    /**
     * These three fields start with the values passed to the constructor for the first file, are
     * nulled after each finished file and are replaced in createNextFile.
     */
    private StagingConfig stagingConfig;
    private FileIO fileIO;
    private String location;

    private RowAppender appender;
    private long totalNumRows = 0L;
    /**
     * finishedFiles and finishedFileSizes are kept in step: the same index describes the same
     * file.
     */
    private List<String> finishedFiles = new ArrayList<>();
    private List<Long> finishedFileSizes = new ArrayList<>();
    /**
     * Fixed for this writer, so two writers on one staging path make different names; fileId
     * numbers this writer's files from 0.
     */
    private String fileNameUuid = UUID.randomUUID().toString();
    private int fileId = 0;
    private volatile boolean closed = false;
    private boolean complexTypePreCheck;

    private final Map<String, String> extraConfig;

    public BulkLoadWriterImpl(CZClient client, BulkLoadMetaData metaData,
                              BulkLoadConfig config, Map<String, String> extraConfig, int partitionId) throws IOException {
        // Only a stream still in CREATED state can get a writer; any other state makes
        // Preconditions throw IllegalArgumentException.
        Preconditions.checkArgument(metaData.getState() == BulkLoadState.CREATED,
                "Failed to create BulkLoadWriter due to invalid state: " + metaData.getState());
        this.client = client;
        this.metaData = metaData;
        useHttp = client.getClientContext().url().startsWith("http://");
        this.partitionId = partitionId;
        this.stagingConfig = config.getStagingConfig();
        this.extraConfig = extraConfig;
        // 创建props的副本，这样就不会对原始 metaData 中的 Properties 产生影响
        final Map<String, String> parameters = new HashMap<>(metaData.getEncryptionOptions());
        // 把extraConfig 更新到props里（如果有重复的key，extraConfig会覆盖metaData中的property值）
        parameters.putAll(extraConfig);
        // This FileIO serves only the first file; later files get their own in createNextFile.
        this.fileIO = stagingConfig.createFileIO(
                metaData.preferInternalEndpoint(),
                useHttp,
                // 传入新创建的带有extraConfig的props
                parameters,
                client.getClientContext().getConfigure().getBoolean("useAwsEks", false));

        this.location = stagingConfig.getPath();
        this.fileFormat = config.getFileFormat();

        // The row and byte limits are checked once before each write call, not row by row.
        this.maxFileRecordCount = config.getMaxNumRowsPerFile();
        this.maxFileSize = config.getMaxFileSizeInBytesPerFile();
        // Parsed from the stream's partition spec against the stream schema, then applied to every
        // batch in write.
        this.partitionValues = PartitionSpecUtils.parsePartitionSpec(
                metaData.getArrowTable().getStreamSchema(), metaData.getPartitionSpecs());
        // Defaults to true when the "arrow.row.format.check" key is unset, and is handed to every
        // ArrowRow built by createRow.
        this.complexTypePreCheck = client.getClientContext()
                .getConfigure().getBoolean(
                        "arrow.row.format.check", true);
        this.maxStringBytes = config.getMaxStringBytes();
        this.maxBinaryBytes = config.getMaxBinaryBytes();
        this.maxJsonBytes = config.getMaxJsonBytes();
    }

    @Override
    public String getStreamId() {
        return metaData.getStreamId();
    }

    @Override
    public BulkLoadOperation getOperation() {
        return metaData.getOperation();
    }

    @Override
    public Table getTable() {
        return metaData.getArrowTable();
    }

    @Override
    public Optional<String> getPartitionSpecs() {
        return metaData.getPartitionSpecs();
    }

    @Override
    public long getPartitionId() {
        return partitionId;
    }

    @Override
    public Row createRow() {
        // APPEND, OVERWRITE and UPSERT all build rows marked INSERT; any other operation throws
        // CZException.
        switch (getOperation()) {
            case APPEND:
            case OVERWRITE:
            case UPSERT:
                return new ArrowRow(metaData.getArrowTable(), IngestionV2.OperationType.INSERT,
                        complexTypePreCheck, MemoryHolder.NOOP_MEMORY_HOLDER);
            default:
                throw new CZException("Unsupported bulk load operation " + getOperation());
        }
    }

    @Override
    public void write(Row... rows) throws IOException {
        // Must run before append: it closes a full file and makes sure appender is non-null. A call
        // with no rows still opens a file.
        checkFileStatus();
        // Partition values are filled in before the rows reach the appender, so they are written
        // with the rows.
        PartitionSpecUtils.fillPartitionValues(partitionValues, rows);
        appender.append(rows);
        totalNumRows += rows.length;
    }

    @Override
    public void close() throws IOException {
        // The flag is flipped under the lock, so a second or concurrent close returns at once and
        // the server is told only once.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        // Runs before the FileIO check below, since finishing the file sets fileIO to null.
        closeCurrentFile();
        // If no row was ever written, no file was opened, so the constructor's FileIO is still
        // open, and the server gets empty lists.
        if (fileIO != null) {
            fileIO.close();
        }
        // Both lists are empty if write was never called.
        client.finishBulkLoadStreamWriterV2(metaData.getInstanceId(),
                metaData.getWorkspace(),
                metaData.getSchemaName(),
                metaData.getTableName(),
                metaData.getStreamId(),
                partitionId,
                finishedFiles,
                finishedFileSizes);
        LOG.info("Flush bulk load stream {} partitionId {} with {} files", metaData.getStreamId(), partitionId, finishedFiles.size());
        // Emptied after the report; the closed flag stops any further report anyway.
        finishedFiles.clear();
        finishedFileSizes.clear();
    }

    private String getCurrentFileName() {
        // A single trailing slash is stripped. For example, location "stage/dir/", fileId 7 and
        // the file format name lowered give "stage/dir/<uuid>-000007.<format>"; %06d pads to six
        // digits and grows wider past 999999.
        String path = location.endsWith("/") ? location.substring(0, location.length() - 1) : location;
        return String.format("%s/%s-%06d.%s", path, fileNameUuid, fileId, fileFormat.name().toLowerCase(Locale.ENGLISH));
    }

    private void closeCurrentFile() throws IOException {
        if (appender != null) {
            appender.close();
            // The name is built before fileId increments, so it matches the name createNextFile
            // used for this file.
            String fileName = getCurrentFileName();
            finishedFiles.add(fileName);
            // The length is read after the appender is closed, so the recorded size covers all of
            // the finished output.
            finishedFileSizes.add(appender.length());
            ++fileId;
            appender = null;
            // Dropping the FileIO and staging config forces createNextFile to fetch fresh
            // credentials for the next file.
            fileIO.close();
            fileIO = null;
            stagingConfig = null;
        }
    }

    private OutputFile createNextFile() throws IOException {
        // Null only after a file has been finished; the first file uses the config from the
        // constructor.
        if (stagingConfig == null) {
            // The new staging config can carry a different path, so one writer's files may end up
            // under several locations.
            stagingConfig = client.getBulkLoadStreamStsTokenV2(
                    metaData.getInstanceId(),
                    metaData.getWorkspace(),
                    metaData.getSchemaName(),
                    metaData.getTableName(),
                    metaData.getStreamId());
            // Merged as in the constructor: encryption options first, then extraConfig overriding
            // duplicate keys.
            final Map<String, String> parameters = new HashMap<>(metaData.getEncryptionOptions());
            parameters.putAll(extraConfig);

            fileIO = stagingConfig.createFileIO(
                    metaData.preferInternalEndpoint(),
                    useHttp,
                    parameters,
                    client.getClientContext().getConfigure().getBoolean("useAwsEks", false));
            location = stagingConfig.getPath();
        }
        String fileName = getCurrentFileName();
        return fileIO.newOutputFile(fileName);
    }

    private void checkFileStatus() throws IOException {
        // A file rolls over when its length is strictly above maxFileSize or its row count has
        // reached maxFileRecordCount. The check runs before appending, so one batch can push a
        // file past the limit. For example, with a limit of 1000 and 990 rows written, a 50-row
        // write is appended (1040 rows) and the file is closed on the next write.
        if (appender != null && (appender.length() > maxFileSize || appender.recordCount() >= maxFileRecordCount)) {
            closeCurrentFile();
        }
        if (appender == null) {
            final OutputFile outputFile = createNextFile();
            // The string, binary and JSON byte caps from the server config go to each new
            // appender.
            final RowAppender.Options options = RowAppender.Options.builder()
                    .maxStringBytes(maxStringBytes)
                    .maxBinaryBytes(maxBinaryBytes)
                    .maxJsonBytes(maxJsonBytes)
                    .build();
            this.appender = RowAppenderFactory.create(outputFile, metaData.getArrowTable(),
                    fileFormat, options);
        }
    }
}
