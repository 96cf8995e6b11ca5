/*
 * Wraps a BulkLoadOptions object and reads bulk-load settings from the Configure instance it
 * carries. Some getters pass option values straight through; the others look up keys under the
 * "cz.bulkload." prefix and fall back to a default. The constructor captures the Configure once,
 * so every getter reads from the same source, and each key is looked up at call time with no
 * caching here.
 */
package com.elveria.platform.bulkload.v2;

import com.elveria.platform.client.api.BulkLoadOperation;
import com.elveria.platform.client.api.BulkLoadOptions;
import com.elveria.platform.common.Configure;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

/**
 * A class encapsulating some configuration properties are valid for the
 * writing process
 */
public final class BulkLoadConf implements Serializable {

    private static final String CONF_PREFIX                        = "cz.bulkload.";
    /**
     * SQL_CONF_PREFIX is not built on CONF_PREFIX, so SQL keys live in their own namespace and are
     * read only through getSqlProperties, not through the per-key getters.
     */
    public static final String SQL_CONF_PREFIX                     = "bulkload.sql.";

    public static final String OBJECTSTORE_CONF_PREFIX                = "objectstore.";
    public static final String JDBC_URL                               = CONF_PREFIX + "jdbc.url";
    public static final String LOAD_FORMAT                            = CONF_PREFIX + "load.format";
    public static final String LOAD_URI                               = CONF_PREFIX + "load.uri";
    public static final String LOAD_PREFIX                            = CONF_PREFIX + "load.prefix";
    public static final String MAX_FILE_SIZE                          = CONF_PREFIX + "max.file.size";
    public static final String MAX_ROW_COUNT                          = CONF_PREFIX + "max.row.count";
    public static final String ENABLE_FILE_PURGE                      = CONF_PREFIX + "file.purge.enable";
    public static final String MAX_PUT_PARALLEL                       = CONF_PREFIX + "max.put.parallel";
    public static final String ENABLE_LOCAL_FILE_CLEANUP              = CONF_PREFIX + "local.file.cleanup.enable";
    public static final String ENABLE_MERGE_INTO_TABLE_VOLUME_CLEANUP = CONF_PREFIX + "merge.into.table.volume.cleanup.enable";
    public static final String ENABLE_COMPLEX_TYPE_PRE_CHECK          = CONF_PREFIX + "complex.type.precheck.enable";

    private final BulkLoadOptions options;
    private final Configure conf;

    public BulkLoadConf(BulkLoadOptions options) {
        this.options = options;
        // A null options argument fails here with a NullPointerException, since getConfigure is
        // called on it straight away.
        this.conf = options.getConfigure();
    }

    public BulkLoadOperation getOperation() {
        return options.getOperation();
    }

    public Optional<String> getPartitionSpecs() {
        return options.getPartitionSpecs();
    }

    public List<String> getRecordKeys() {
        return options.getRecordKeys();
    }

    public boolean isPreferInternalEndpoint() {
        return options.isPreferInternalEndpoint();
    }

    public String getJdbcUrl() {
        // With no URL configured the result is an empty string, not null, so callers must treat ""
        // as unset.
        return conf.getString(JDBC_URL, "");
    }

    public Properties getSqlProperties() {
        return conf.getProperties(SQL_CONF_PREFIX, SQL_CONF_PREFIX, "");
    }

    public String getLoadFormat() {
        return conf.getString(LOAD_FORMAT, "parquet");
    }

    public String getLoadUri() {
        return conf.getString(LOAD_URI, "objectstore_local://");
    }

    public String getLoadPrefix() {
        return conf.getString(LOAD_PREFIX, "bulkload");
    }

    public long getMaxFileSize() {
        // The default 64*1024*1024 is computed in int arithmetic as 67,108,864, well below
        // Integer.MAX_VALUE, and is then widened to long.
        return conf.getLong(MAX_FILE_SIZE, 64*1024*1024);
    }

    public long getMaxRowCount() {
        return conf.getLong(MAX_ROW_COUNT, 1000000);
    }

    public boolean getEnablePurgeFile() {
        return conf.getBoolean(ENABLE_FILE_PURGE, true);
    }

    public int getMaxPutParallel() {
        return conf.getInt(MAX_PUT_PARALLEL, 8);
    }

    public boolean getEnableLocalFileCleanUp() {
        return conf.getBoolean(ENABLE_LOCAL_FILE_CLEANUP, true);
    }

    public boolean getEnableMergeInfoTableVolumeCleanUp() {
        // Reads ENABLE_MERGE_INTO_TABLE_VOLUME_CLEANUP and, like the other cleanup switches,
        // defaults to true when the key is absent.
        return conf.getBoolean(ENABLE_MERGE_INTO_TABLE_VOLUME_CLEANUP, true);
    }

    public boolean getComplexTypePreCheck() {
        return conf.getBoolean(ENABLE_COMPLEX_TYPE_PRE_CHECK, true);
    }

    public Properties getProperties() {
        return conf.getProperties();
    }

    public BulkLoadOptions getBulkLoadOptions(){
        return this.options;
    }
}
