/*
 * Describes a bulk load: its operation, an optional partition spec, record keys, an
 * internal-endpoint preference and extra properties, gathered by a fluent Builder. build()
 * validates the fields and then hands them to BulkLoadOptionsImpl. Defaults are APPEND, no
 * partition spec, an empty key list, no endpoint preference and empty properties.
 */
package com.elveria.platform.client.api;

import com.elveria.platform.common.Configure;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

/**
 * bulkLoadOptions operation/partitionSpecs/recordKeys配置
 * UPSERT requires non-empty recordKeys. APPEND is the default operation.
 */
public interface BulkLoadOptions extends Serializable {

    /**
     * Default options builder
     */
    static Builder newBuilder() {
        // Each call returns a new Builder with defaults, so builders never share state.
        return new Builder();
    }

    BulkLoadOperation getOperation();

    Optional<String> getPartitionSpecs();

    List<String> getRecordKeys();

    boolean isPreferInternalEndpoint();

    Configure getConfigure();

    class Builder {

        private BulkLoadOperation operation = BulkLoadOperation.APPEND;

        private Optional<String> partitionSpecs = Optional.empty();

        private List<String> recordKeys = Collections.emptyList();

        private boolean preferInternalEndpoint = false;

        /**
         * This same Properties object goes by reference into every options object built from this
         * builder, so a later withProperties call also changes options that were already built.
         */
        private Properties properties = new Properties();

        public Builder withOperation(BulkLoadOperation operation) {
            this.operation = operation;
            return this;
        }

        public Builder withPartitionSpecs(Optional<String> partitionSpecs) {
            this.partitionSpecs = partitionSpecs;
            return this;
        }

        public Builder withRecordKeys(List<String> recordKeys) {
            this.recordKeys = recordKeys;
            return this;
        }

        public Builder withPreferInternalEndpoint(boolean preferInternalEndpoint) {
            this.preferInternalEndpoint = preferInternalEndpoint;
            return this;
        }

        /**
         * Properties is a Hashtable, so a null key or value throws NullPointerException.
         */
        public Builder withProperties(Object key, Object value) {
            this.properties.put(key, value);
            return this;
        }

        public Builder withProperties(Properties properties) {
            // A null or empty argument is ignored; when a key repeats, the later value wins.
            if (properties != null && !properties.isEmpty()) {
                this.properties.putAll(properties);
            }
            return this;
        }

        private void validate() {
            if (operation == BulkLoadOperation.UPSERT) {
                // Only UPSERT is checked, and a null list passed to withRecordKeys makes this
                // throw NullPointerException.
                if (recordKeys.isEmpty()) {
                    throw new IllegalArgumentException(
                            "recordKeys must be provided for UPSERT operation");
                }
            }
        }

        public BulkLoadOptions build() {
            validate();
            return new BulkLoadOptionsImpl(operation, partitionSpecs,
                    recordKeys, preferInternalEndpoint, properties);
        }
    }
}
