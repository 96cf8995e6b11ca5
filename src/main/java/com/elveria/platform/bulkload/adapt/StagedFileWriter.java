/*
 * Splits the rows of one partition over numbered files in a staging folder and collects each
 * closed file as a Committable. write opens a file when none is open and closes it as soon as the
 * row or size limit is reached. Files are listed only after they are closed. prepareCommit closes
 * the open file and hands over everything listed since the previous call. close ends the open file
 * but does not return it, so the caller has to call prepareCommit first to get it.
 */
package com.elveria.platform.bulkload.adapt;

import com.elveria.platform.bulkload.v2.BulkLoadConf;
import com.elveria.platform.bulkload.v2.BulkLoadContext;
import com.elveria.platform.bulkload.v2.BulkLoadWriter;
import com.elveria.platform.client.Table;
import com.elveria.platform.storage.format.StorageHandler;
import com.elveria.platform.storage.format.io.FileIO;
import com.elveria.platform.storage.format.option.FormatOptions;
import com.elveria.platform.storage.format.writer.StorageWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Stages the rows of one partition in files under a folder, starting a new file once the current
 * one reaches the row or size limit.
 */
public class StagedFileWriter<InputT> implements BulkLoadWriter<InputT, Committable> {
    private final BulkLoadContext context;
    private final int partitionId;
    private final Table table;
    private final StorageHandler.Format<InputT> format;
    private final StorageWriter.Factory<InputT> writerFactory;
    private final FileIO fileIO;
    private final String folder;
    private final String extension;
    private final long maxFileSize;
    private final long maxRowCount;
    /**
     * One random id per writer, so writers with the same partition id and folder still produce
     * different file names.
     */
    private final String fileNameUuid = UUID.randomUUID().toString();
    /**
     * Closed files that have not yet been returned by prepareCommit.
     */
    private final List<Committable> staged = new ArrayList<>();
    /**
     * Null between files; the next write opens a new one.
     */
    private StorageWriter<InputT> current;
    private String currentPath;
    private long currentRows;
    private int fileId;

    public StagedFileWriter(BulkLoadContext context, int partitionId, Table table, StorageHandler.Format<InputT> format,
                            FormatOptions formatOptions, FileIO fileIO, String folder, BulkLoadConf conf) {
        this.context = context;
        this.partitionId = partitionId;
        this.table = table;
        this.format = format;
        // Applied before any row is made: TextFormat takes its separator and JSON flag from here.
        this.writerFactory = format.getStorageWriterFactoryFunction().apply(formatOptions);
        this.fileIO = fileIO;
        this.folder = folder;
        // The file extension is the format name in lower case, for example PARQUET gives
        // "parquet".
        this.extension = formatOptions.format().name().toLowerCase(Locale.ENGLISH);
        this.maxFileSize = conf.getMaxFileSize();
        this.maxRowCount = conf.getMaxRowCount();
    }

    @Override
    public BulkLoadContext getContext() {
        return context;
    }

    @Override
    public int getPartitionId() {
        return partitionId;
    }

    @Override
    public Table getTable() {
        return table;
    }

    @Override
    public InputT createRow() {
        return format.getTargetRow();
    }

    @Override
    public void write(InputT row) throws IOException {
        if (current == null) {
            // For example, folder "s/t", partition 3 and fileId 0 give
            // "s/t/3-<uuid>-000000.parquet"; the counter grows by one per file and is never reset.
            currentPath = String.format("%s/%d-%s-%06d.%s", folder, partitionId, fileNameUuid, fileId++, extension);
            current = writerFactory.create(fileIO.newOutputFile(currentPath).create());
            currentRows = 0;
        }
        current.write(row);
        currentRows++;
        // The check runs after the row is written, so every file holds at least one row and may
        // pass maxFileSize by the last row. With maxRowCount 1000, the file closes on its 1000th
        // row; with a limit of 0 or less, every row gets its own file.
        if (currentRows >= maxRowCount || current.length() >= maxFileSize) {
            finishFile();
        }
    }

    private void finishFile() throws IOException {
        // Does nothing when no file is open, so a repeated call adds nothing to the list.
        if (current != null) {
            current.close();
            current = null;
            staged.add(new Committable(currentPath));
        }
    }

    @Override
    public Collection<Committable> prepareCommit() throws IOException {
        // Closes the partly filled file first so that its rows are included. Clearing the list
        // afterwards means each path is returned only once.
        finishFile();
        List<Committable> result = new ArrayList<>(staged);
        staged.clear();
        return result;
    }

    @Override
    public void close() throws IOException {
        // The finished file stays in the list and is not handed over unless prepareCommit runs
        // again.
        finishFile();
    }
}
