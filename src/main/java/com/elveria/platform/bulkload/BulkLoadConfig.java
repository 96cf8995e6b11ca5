/*
 * Read-only view of the service's settings for one writer. Each getter reads one field of the
 * wrapped message, wrapping the staging settings and turning the format name into the enum.
 */
package com.elveria.platform.bulkload;

import cz.proto.ingestion.v2.IngestionV2;

/**
 * What the service sets for one writer: where it stages files, their format and their limits.
 */
public class BulkLoadConfig {
    private final IngestionV2.BulkLoadStreamWriterConfig config;

    public BulkLoadConfig(IngestionV2.BulkLoadStreamWriterConfig config) {
        this.config = config;
    }

    public StagingConfig getStagingConfig() {
        // Each call wraps the staging settings in a new object.
        return new StagingConfig(config.getStagingConfig());
    }

    public FileFormatType getFileFormat() {
        // valueOf throws IllegalArgumentException for any name other than PARQUET, TEXT or JSON.
        return FileFormatType.valueOf(config.getFileFormat());
    }

    public long getMaxNumRowsPerFile() {
        return config.getMaxNumRowsPerFile();
    }

    public long getMaxFileSizeInBytesPerFile() {
        return config.getMaxFileSizeInBytes();
    }

    public long getMaxStringBytes() {
        return config.getMaxStringBytes();
    }

    public long getMaxBinaryBytes() {
        return config.getMaxBinaryBytes();
    }

    public long getMaxJsonBytes() {
        return config.getMaxJsonBytes();
    }
}
