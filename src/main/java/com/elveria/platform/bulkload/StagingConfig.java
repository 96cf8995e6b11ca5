/*
 * Wraps the protobuf staging config of a writer and builds an Iceberg FileIO over the project's
 * local object store. Writes go through ObjectStoreLocalFileIO, whose output streams are the
 * project's own. Reads and toInputFile open the path directly on the local filesystem with
 * Iceberg's Files. Every IOException from the store is rethrown as UncheckedIOException, because
 * the Iceberg FileIO and OutputFile methods declare no checked exceptions.
 */
package com.elveria.platform.bulkload;

import com.elveria.platform.common.Configure;
import com.elveria.platform.storage.format.io.object.local.ObjectStoreLocalFileIO;
import com.elveria.platform.storage.format.option.FileOptions;

import cz.proto.ingestion.v2.IngestionV2;
import cz.shade.org.apache.iceberg.Files;
import cz.shade.org.apache.iceberg.io.FileIO;
import cz.shade.org.apache.iceberg.io.InputFile;
import cz.shade.org.apache.iceberg.io.OutputFile;
import cz.shade.org.apache.iceberg.io.PositionOutputStream;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;

/**
 * The staging folder of a writer on the object store, with the token that grants access to it.
 */
public class StagingConfig {
    /**
     * The protobuf message that getPath reads from.
     */
    private final IngestionV2.StagingConfig config;

    public StagingConfig(IngestionV2.StagingConfig config) {
        this.config = config;
    }

    public String getPath() {
        return config.getPath();
    }

    /**
     * A FileIO over the local object store, configured by the parameters. The endpoint flags
     * choose among remote endpoints, which the local store does not have.
     */
    public FileIO createFileIO(boolean preferInternalEndpoint, boolean useHttp, Map<String, String> parameters,
                               boolean useAwsEks) {
        // The parameters are copied into Properties, which is a Hashtable, so a null key or value
        // in the map throws NullPointerException.
        Properties properties = new Properties();
        properties.putAll(parameters);
        ObjectStoreLocalFileIO local = new ObjectStoreLocalFileIO(new FileOptions(new Configure(properties)));
        // Anonymous adapter from the project's FileIO to Iceberg's; the `local` store is shared by
        // every output file it makes.
        return new FileIO() {
            @Override
            public InputFile newInputFile(String path) {
                // Reads the path straight from the local filesystem and does not go through the
                // object store.
                return Files.localInput(path);
            }

            @Override
            public OutputFile newOutputFile(String path) {
                com.elveria.platform.storage.format.io.OutputFile file = local.newOutputFile(path);
                // Each output file delegates to the project's output file for the same path, so
                // create and createOrOverwrite return the store's PositionOutputStream.
                return new OutputFile() {
                    @Override
                    public PositionOutputStream create() {
                        try {
                            return file.create();
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }

                    @Override
                    public PositionOutputStream createOrOverwrite() {
                        try {
                            return file.createOrOverwrite();
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }

                    @Override
                    public String location() {
                        return file.location();
                    }

                    @Override
                    public InputFile toInputFile() {
                        // Uses the location as a local path, the same way newInputFile does.
                        return Files.localInput(file.location());
                    }
                };
            }

            @Override
            public void deleteFile(String path) {
                // A failed delete is rethrown as UncheckedIOException.
                try {
                    local.deleteFile(path);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }
}
