/*
 * Wraps one server-side bulk load stream and sends its work to CZClient. The read accessors return
 * the cached metadata, and getStreamState refreshes that cache from the server. openWriter asks
 * the server for a per-partition writer config and builds a BulkLoadWriterImpl from it. commit and
 * cancel both go through the same commit call, differing only in mode and target arguments. The
 * staging path of the first writer opened is kept only so commit can log it.
 */
package com.elveria.platform.bulkload;

import com.elveria.platform.client.CZClient;
import com.elveria.platform.client.Table;
import com.elveria.platform.client.api.BulkLoadCommitOptions;
import com.elveria.platform.client.api.BulkLoadOperation;
import com.elveria.platform.client.api.BulkLoadOptions;
import com.elveria.platform.client.api.BulkLoadState;
import com.elveria.platform.client.api.BulkLoadStream;
import com.elveria.platform.client.api.BulkLoadWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulkLoadStreamImpl implements BulkLoadStream {
    private static final Logger LOG = LoggerFactory.getLogger(BulkLoadStreamImpl.class);

    private final CZClient client;
    /**
     * Not final because getStreamState replaces it. Every other accessor, and each writer opened
     * later, sees whatever the last refresh stored.
     */
    private BulkLoadMetaData metaData;
    private final BulkLoadOptions options;
    /**
     * Written once, by the first openWriter. It stays null until then, in which case commit logs
     * an empty string.
     */
    private volatile String location = null;

    public BulkLoadStreamImpl(CZClient client, BulkLoadMetaData metaData, BulkLoadOptions options) {
        this.client = client;
        this.metaData = metaData;
        this.options = options;
        LOG.info("BulkLoadStream is created: {}", metaData.getStreamId());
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
    public BulkLoadState getStreamState() throws IOException {
        // Replaces the cached metadata with a fresh copy fetched by schema, table and stream id,
        // so the refreshed state also reaches later openWriter calls.
        metaData = client.getBulkLoadStreamMetaData(
                metaData.getSchemaName(),
                metaData.getTableName(),
                metaData.getStreamId());
        return metaData.getState();
    }

    @Override
    public String getSqlErrorMsg() {
        return metaData.getSqlErrorMsg();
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
    public List<String> getRecordKeys() {
        return metaData.getRecordKeys();
    }

    @Override
    public BulkLoadWriter openWriter(int partitionId) throws IOException {
        LOG.info("Open writer for BulkLoadStream {} with partitionId {}", metaData.getStreamId(), partitionId);
        // Each call fetches a new config for this partition from the server; the writer takes its
        // staging location, file format and size limits from it.
        final BulkLoadConfig config = client.openBulkLoadStreamWriterV2(metaData.getInstanceId(),
                metaData.getWorkspace(),
                metaData.getSchemaName(),
                metaData.getTableName(),
                metaData.getStreamId(),
                partitionId);
        // Double-checked on the volatile field, so the lock is taken only until the first path is
        // stored. Paths returned to later writers are not kept, even if they differ.
        if (location == null) {
            synchronized (this) {
                if (location == null) {
                    //set first location
                    location = config.getStagingConfig().getPath();
                }
            }
        }
        // 将extraConfig以key,value的形式存到Map中
        final Map<String, String> extraConfig = new HashMap<>();
        // With null options the map stays empty. Keys and values are turned into strings with
        // toString, and the writer lays them over the encryption options, so they win on duplicate
        // keys.
        if (options != null) {
            options.getConfigure().getProperties().forEach(
                    (key, value) -> {
                        extraConfig.put(key.toString(), value.toString());
                    });
        }
        // The writer receives the current metadata object, and its constructor rejects any state
        // other than CREATED.
        return new BulkLoadWriterImpl(client, metaData, config, extraConfig, partitionId);
    }

    @Override
    public void commit(BulkLoadCommitOptions options) throws IOException {
        // location only feeds this log line and plays no part in the commit request.
        LOG.info("Committing BulkLoadStream {}, location: {}", metaData.getStreamId(), (location != null) ? location : "");
        // The workspace, vc and access token come from the commit options, so options must not be
        // null here.
        client.commitBulkLoadStreamV2(metaData.getInstanceId(),
                metaData.getWorkspace(),
                metaData.getSchemaName(),
                metaData.getTableName(),
                metaData.getStreamId(),
                options.getWorkspace(),
                options.getVc(),
                options.getAccessToken(),
                BulkLoadCommitMode.COMMIT_STREAM);
    }

    @Override
    public void cancel() throws IOException {
        // Aborting reuses the commit call with ABORT_STREAM and empty strings in place of the
        // commit target fields.
        client.commitBulkLoadStreamV2(metaData.getInstanceId(),
                metaData.getWorkspace(),
                metaData.getSchemaName(),
                metaData.getTableName(),
                metaData.getStreamId(), "", "", "",
                BulkLoadCommitMode.ABORT_STREAM);
    }

    /**
     * Holds nothing to release; the client passed in stays open, and writers must be closed
     * through their own close.
     */
    @Override
    public void close() throws IOException {

    }
}
