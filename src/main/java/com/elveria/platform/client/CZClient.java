/*
 * Talks to the ingestion service over HTTP. Every request is a protobuf message that call POSTs to
 * the service address plus a path, and every reply body is parsed with the parser the caller
 * supplies. Table lookups back the creation of plain, multi-table and bulk-load streams. Later
 * bulk-load calls name an existing stream by its id to open writers, fetch staging configs, report
 * finished files and commit. One HTTP client serves every call until close shuts it.
 */
package com.elveria.platform.client;

import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.bulkload.BulkLoadCommitMode;
import com.elveria.platform.bulkload.BulkLoadConfig;
import com.elveria.platform.bulkload.BulkLoadMetaData;
import com.elveria.platform.bulkload.BulkLoadStreamImpl;
import com.elveria.platform.bulkload.StagingConfig;
import com.elveria.platform.client.api.ArrowStream;
import com.elveria.platform.client.api.BulkLoadOptions;
import com.elveria.platform.client.api.Options;
import com.elveria.platform.client.api.multi.MultiStreamImpl;
import com.elveria.platform.client.api.multi.MultiTable;
import com.elveria.platform.client.api.multi.MultiTablesOptions;
import com.elveria.platform.client.api.multi.TableIdentifier;
import com.elveria.platform.common.CZException;
import com.elveria.platform.common.Configure;

import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import cz.proto.ingestion.v2.IngestionV2;
import cz.shade.org.apache.http.client.methods.CloseableHttpResponse;
import cz.shade.org.apache.http.client.methods.HttpPost;
import cz.shade.org.apache.http.entity.ByteArrayEntity;
import cz.shade.org.apache.http.entity.ContentType;
import cz.shade.org.apache.http.impl.client.CloseableHttpClient;
import cz.shade.org.apache.http.impl.client.HttpClients;
import cz.shade.org.apache.http.util.EntityUtils;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Client of the ingestion service: looks up tables and starts streams. Calls are HTTP POSTs of
 * protobuf messages to paths under the service address.
 */
public class CZClient implements Closeable {
    /**
     * Base path of every call; for example, INGESTION + "getTableSchema" gives
     * "/ingestion/v2/getTableSchema". BULK_LOAD nests the bulk-load operations beneath it.
     */
    private static final String INGESTION = "/ingestion/v2/";
    private static final String BULK_LOAD = INGESTION + "bulkLoad/";

    private final ClientContext context;
    /**
     * Created along with this object and shared by every call.
     */
    private final CloseableHttpClient httpClient = HttpClients.createDefault();

    /** url is the service address, e.g. "http://localhost:8123". */
    public CZClient(String url, Properties properties) {
        // The properties are wrapped in a Configure, which createBulkLoadStream reads for
        // "instance.id" and "workspace".
        this.context = new ClientContext(url, new Configure(properties));
    }

    public ClientContext getClientContext() {
        return context;
    }

    /** The table's description from the service; an unknown table is a CZException. */
    public ArrowTable getTable(String schemaName, String tableName) throws IOException {
        // The request names the table only by schema and table name; the table in the reply is
        // wrapped in an ArrowTable.
        IngestionV2.GetTableSchemaRequest request = IngestionV2.GetTableSchemaRequest.newBuilder().setTableIdent(
                IngestionV2.TableIdentifier.newBuilder().setSchemaName(schemaName).setTableName(tableName)).build();
        return new ArrowTable(call(INGESTION + "getTableSchema", request,
                IngestionV2.GetTableSchemaResponse.parser()).getTable());
    }

    public ArrowStream createStream(String schemaName, String tableName, Options options) throws IOException {
        // The table is fetched first, so an unknown table fails before any stream is built.
        return new ArrowStream(this, getTable(schemaName, tableName), options);
    }

    public MultiStreamImpl createMultiStream(MultiTablesOptions tablesOptions, Options options) throws IOException {
        // Looks up each listed table once, in the iteration order of the options' table map. The
        // first failed lookup stops the method before the stream is built.
        MultiTable multiTable = new MultiTable();
        for (TableIdentifier id : tablesOptions.getTables().keySet()) {
            multiTable.addTableSchema(getTable(id.schemaName, id.tableName));
        }
        return new MultiStreamImpl(this, multiTable, tablesOptions, options);
    }

    /** Adds the table's schema to the stream. */
    public void appendStream(MultiStreamImpl stream, String schemaName, String tableName) throws IOException {
        // Only the stream's table gains a schema; the stream's options are not touched here.
        stream.getTable().addTableSchema(getTable(schemaName, tableName));
    }

    /** Adds each table the stream does not have yet to its options and appends it. */
    public void batchAppendStream(MultiStreamImpl stream, MultiTablesOptions newTables) throws IOException {
        for (Map.Entry<TableIdentifier, Integer> table : newTables.getTables().entrySet()) {
            TableIdentifier id = table.getKey();
            // Tables already in the stream's options are skipped, so naming a table again in a
            // later batch adds nothing. The map's Integer value goes to addTable along with the
            // table.
            if (!stream.getMultiTablesOptions().containsTable(id.schemaName, id.tableName)) {
                stream.getMultiTablesOptions().addTable(id.schemaName, id.tableName, table.getValue());
                appendStream(stream, id.schemaName, id.tableName);
            }
        }
    }

    public IngestionV2.MultiMutateResponse mutate(IngestionV2.MultiMutateRequest request) throws IOException {
        // mutate and heartbeat share request and response types and differ only in their path.
        return call(INGESTION + "mutate", request, IngestionV2.MultiMutateResponse.parser());
    }

    public IngestionV2.MultiMutateResponse heartbeat(IngestionV2.MultiMutateRequest request) throws IOException {
        return call(INGESTION + "heartbeat", request, IngestionV2.MultiMutateResponse.parser());
    }

    /**
     * Creates a bulk-load stream of the table in the instance and workspace of the client's
     * properties "instance.id" and "workspace".
     */
    public BulkLoadStreamImpl createBulkLoadStream(String schemaName, String tableName, BulkLoadOptions options)
            throws IOException {
        // Instance id defaults to 0 and workspace to "default" when the properties lack them. The
        // stream id is left empty for create. A missing partition spec is sent as an empty string.
        IngestionV2.BulkLoadStreamRequest request = bulkLoadRequest(context.getConfigure().getLong("instance.id", 0),
                context.getConfigure().getString("workspace", "default"), schemaName, tableName, "")
                .setOperation(options.getOperation().name())
                .setPartitionSpec(options.getPartitionSpecs().orElse(""))
                .addAllRecordKeys(options.getRecordKeys())
                .setPreferInternalEndpoint(options.isPreferInternalEndpoint()).build();
        // The stream info in the reply becomes the metadata of the returned stream, which also
        // keeps this client and the options.
        return new BulkLoadStreamImpl(this, new BulkLoadMetaData(
                call(BULK_LOAD + "create", request, IngestionV2.BulkLoadStreamInfo.parser())), options);
    }

    public BulkLoadMetaData getBulkLoadStreamMetaData(String schemaName, String tableName, String streamId)
            throws IOException {
        // Looks up an existing stream by table and id. It sends instance id 0 and an empty
        // workspace, unlike the other bulk-load calls, which take both as arguments.
        return new BulkLoadMetaData(call(BULK_LOAD + "get", bulkLoadRequest(0, "", schemaName, tableName, streamId)
                .build(), IngestionV2.BulkLoadStreamInfo.parser()));
    }

    public BulkLoadConfig openBulkLoadStreamWriterV2(long instanceId, String workspace, String schemaName,
                                                     String tableName, String streamId, int partitionId)
            throws IOException {
        // Opens the writer of one partition and wraps the writer configuration that comes back.
        return new BulkLoadConfig(call(BULK_LOAD + "openWriter", bulkLoadRequest(instanceId, workspace, schemaName,
                tableName, streamId).setPartitionId(partitionId).build(),
                IngestionV2.BulkLoadStreamWriterConfig.parser()));
    }

    /** A fresh staging config, with a new token, for the stream's next file. */
    public StagingConfig getBulkLoadStreamStsTokenV2(long instanceId, String workspace, String schemaName,
                                                     String tableName, String streamId) throws IOException {
        // No partition id is set, so this request names only the stream.
        return new StagingConfig(call(BULK_LOAD + "stsToken", bulkLoadRequest(instanceId, workspace, schemaName,
                tableName, streamId).build(), IngestionV2.StagingConfig.parser()));
    }

    /** Reports the files a writer finished, with their sizes. */
    public void finishBulkLoadStreamWriterV2(long instanceId, String workspace, String schemaName, String tableName,
                                             String streamId, int partitionId, List<String> files,
                                             List<Long> fileSizes) throws IOException {
        // files and fileSizes are sent as two parallel lists, so their orders must match. The
        // reply is parsed but not returned.
        call(BULK_LOAD + "finishWriter", bulkLoadRequest(instanceId, workspace, schemaName, tableName, streamId)
                .setPartitionId(partitionId).addAllFiles(files).addAllFileSizes(fileSizes).build(),
                IngestionV2.BulkLoadStreamInfo.parser());
    }

    public void commitBulkLoadStreamV2(long instanceId, String workspace, String schemaName, String tableName,
                                       String streamId, String commitWorkspace, String vc, String accessToken,
                                       BulkLoadCommitMode commitMode) throws IOException {
        // The commit mode is sent by its enum constant name, together with commitWorkspace, vc and
        // accessToken. The parsed reply is dropped.
        call(BULK_LOAD + "commit", bulkLoadRequest(instanceId, workspace, schemaName, tableName, streamId)
                .setCommitMode(commitMode.name()).setCommitWorkspace(commitWorkspace).setVc(vc)
                .setAccessToken(accessToken).build(), IngestionV2.BulkLoadStreamInfo.parser());
    }

    private static IngestionV2.BulkLoadStreamRequest.Builder bulkLoadRequest(long instanceId, String workspace,
                                                                            String schemaName, String tableName,
                                                                            String streamId) {
        // Fills the fields common to every bulk-load request; callers add partition, file or
        // commit fields and then build. Protobuf setters reject null strings with
        // NullPointerException, which is why callers pass "" for absent values.
        return IngestionV2.BulkLoadStreamRequest.newBuilder().setInstanceId(instanceId).setWorkspace(workspace)
                .setTableIdent(IngestionV2.TableIdentifier.newBuilder().setSchemaName(schemaName)
                        .setTableName(tableName)).setStreamId(streamId);
    }

    /** POSTs the request to url + path; a reply other than 200 is a CZException with its body. */
    private <T> T call(String path, Message request, Parser<T> parser) throws IOException {
        // The path is appended to the url as given, so a url ending in "/" produces a double
        // slash.
        HttpPost post = new HttpPost(context.url() + path);
        post.setEntity(new ByteArrayEntity(request.toByteArray(), ContentType.APPLICATION_OCTET_STREAM));
        // try-with-resources closes the response once the body is read, which frees its connection
        // for the next call.
        try (CloseableHttpResponse response = httpClient.execute(post)) {
            // The body is read before the status check so that a failure message can include it.
            byte[] body = EntityUtils.toByteArray(response.getEntity());
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new CZException(path + " failed with " + response.getStatusLine().getStatusCode() + ": "
                        + new String(body, StandardCharsets.UTF_8));
            }
            // A 200 reply whose body is not a valid message makes parseFrom throw
            // InvalidProtocolBufferException, which is an IOException.
            return parser.parseFrom(body);
        }
    }

    @Override
    public void close() throws IOException {
        httpClient.close();
    }

    /** The service address and the client's properties. */
    public static final class ClientContext {
        private final String url;
        private final Configure configure;

        /**
         * Package-private, so only code in this package builds a context.
         */
        ClientContext(String url, Configure configure) {
            this.url = url;
            this.configure = configure;
        }

        public String url() {
            return url;
        }

        public Configure getConfigure() {
            return configure;
        }
    }
}
