package com.elveria.platform.client;

import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.client.api.ArrowStream;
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
import java.util.Map;
import java.util.Properties;

/**
 * Client of the ingestion service: looks up tables and starts streams. Calls are HTTP POSTs of
 * protobuf messages to paths under the service address.
 */
public class CZClient implements Closeable {
    private static final String INGESTION = "/ingestion/v2/";

    private final ClientContext context;
    private final CloseableHttpClient httpClient = HttpClients.createDefault();

    /** url is the service address, e.g. "http://localhost:8123". */
    public CZClient(String url, Properties properties) {
        this.context = new ClientContext(url, new Configure(properties));
    }

    public ClientContext getClientContext() {
        return context;
    }

    /** The table's description from the service; an unknown table is a CZException. */
    public ArrowTable getTable(String schemaName, String tableName) throws IOException {
        IngestionV2.GetTableSchemaRequest request = IngestionV2.GetTableSchemaRequest.newBuilder().setTableIdent(
                IngestionV2.TableIdentifier.newBuilder().setSchemaName(schemaName).setTableName(tableName)).build();
        return new ArrowTable(call(INGESTION + "getTableSchema", request,
                IngestionV2.GetTableSchemaResponse.parser()).getTable());
    }

    public ArrowStream createStream(String schemaName, String tableName, Options options) throws IOException {
        return new ArrowStream(this, getTable(schemaName, tableName), options);
    }

    public MultiStreamImpl createMultiStream(MultiTablesOptions tablesOptions, Options options) throws IOException {
        MultiTable multiTable = new MultiTable();
        for (TableIdentifier id : tablesOptions.getTables().keySet()) {
            multiTable.addTableSchema(getTable(id.schemaName, id.tableName));
        }
        return new MultiStreamImpl(this, multiTable, tablesOptions, options);
    }

    /** Adds the table's schema to the stream. */
    public void appendStream(MultiStreamImpl stream, String schemaName, String tableName) throws IOException {
        stream.getTable().addTableSchema(getTable(schemaName, tableName));
    }

    /** Adds each table the stream does not have yet to its options and appends it. */
    public void batchAppendStream(MultiStreamImpl stream, MultiTablesOptions newTables) throws IOException {
        for (Map.Entry<TableIdentifier, Integer> table : newTables.getTables().entrySet()) {
            TableIdentifier id = table.getKey();
            if (!stream.getMultiTablesOptions().containsTable(id.schemaName, id.tableName)) {
                stream.getMultiTablesOptions().addTable(id.schemaName, id.tableName, table.getValue());
                appendStream(stream, id.schemaName, id.tableName);
            }
        }
    }

    public IngestionV2.MultiMutateResponse mutate(IngestionV2.MultiMutateRequest request) throws IOException {
        return call(INGESTION + "mutate", request, IngestionV2.MultiMutateResponse.parser());
    }

    public IngestionV2.MultiMutateResponse heartbeat(IngestionV2.MultiMutateRequest request) throws IOException {
        return call(INGESTION + "heartbeat", request, IngestionV2.MultiMutateResponse.parser());
    }

    /** POSTs the request to url + path; a reply other than 200 is a CZException with its body. */
    private <T> T call(String path, Message request, Parser<T> parser) throws IOException {
        HttpPost post = new HttpPost(context.url() + path);
        post.setEntity(new ByteArrayEntity(request.toByteArray(), ContentType.APPLICATION_OCTET_STREAM));
        try (CloseableHttpResponse response = httpClient.execute(post)) {
            byte[] body = EntityUtils.toByteArray(response.getEntity());
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new CZException(path + " failed with " + response.getStatusLine().getStatusCode() + ": "
                        + new String(body, StandardCharsets.UTF_8));
            }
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
