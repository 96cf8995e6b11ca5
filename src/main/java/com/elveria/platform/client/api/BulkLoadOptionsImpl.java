package com.elveria.platform.client.api;

import com.elveria.platform.common.Configure;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

/**
 * Stores exactly the values the builder passed. The partition spec is kept as a String, which
 * serializes where an Optional does not; the record-key list and Properties are held by reference.
 */
public class BulkLoadOptionsImpl implements BulkLoadOptions, Serializable {
    private final BulkLoadOperation operation;
    private final String partitionSpecs;
    private final List<String> recordKeys;
    private final boolean preferInternalEndpoint;
    private final Properties properties;

    /**
     * Package-private, so outside callers obtain instances only through Builder.build, which runs
     * validation first.
     */
    BulkLoadOptionsImpl(BulkLoadOperation operation,
                        Optional<String> partitionSpecs,
                        List<String> recordKeys,
                        boolean preferInternalEndpoint,
                        Properties properties) {
        this.operation = operation;
        this.partitionSpecs = partitionSpecs.orElse(null);
        this.recordKeys = recordKeys;
        this.preferInternalEndpoint = preferInternalEndpoint;
        this.properties = properties;
    }

    @Override
    public BulkLoadOperation getOperation() {
        return operation;
    }

    @Override
    public Optional<String> getPartitionSpecs() {
        return Optional.ofNullable(partitionSpecs);
    }

    @Override
    public List<String> getRecordKeys() {
        return recordKeys;
    }

    @Override
    public boolean isPreferInternalEndpoint() {
        return preferInternalEndpoint;
    }

    @Override
    public Configure getConfigure() {
        // Builds a new Configure from the properties on every call. Callers get a different
        // instance each time.
        return new Configure(properties);
    }
}
