/*
 * Builds URLs for job submit, cancel, status, workspace, open-table and streaming-pipe calls,
 * sends them over a pooled Apache HttpClient, and returns the reply bodies as strings. Each
 * statement method picks a legacy path builder, or, when context.isUseNewRestful() is true, a
 * format-template builder, then goes through sendPostRequest or sendGetRequest, which set the
 * token and request-id headers and run retryResponse inside httpExecute. httpExecute records when
 * the call ended, and sendPostRequest also copies gateway timing headers into fields that the
 * getters expose. The next call on the same instance overwrites these fields, so read them right
 * after the call of interest. getToken and getRegionHost unwrap the "data" object of a JSON reply,
 * and the constructor builds the client they all use, over a pool that can be shared by every
 * instance.
 */
package com.elveria.client.jdbc.core;

import cz.shade.com.google.common.reflect.TypeToken;
import cz.shade.com.google.gson.Gson;
import cz.shade.org.apache.http.Header;
import cz.shade.org.apache.http.HttpResponse;
import cz.shade.org.apache.http.client.config.RequestConfig;
import cz.shade.org.apache.http.client.methods.HttpGet;
import cz.shade.org.apache.http.client.methods.HttpPost;
import cz.shade.org.apache.http.client.methods.HttpUriRequest;
import cz.shade.org.apache.http.config.SocketConfig;
import cz.shade.org.apache.http.conn.HttpClientConnectionManager;
import cz.shade.org.apache.http.entity.ContentType;
import cz.shade.org.apache.http.entity.StringEntity;
import cz.shade.org.apache.http.impl.client.CloseableHttpClient;
import cz.shade.org.apache.http.impl.client.HttpClientBuilder;
import cz.shade.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import cz.shade.org.apache.http.util.EntityUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
    handle http request
    all exception will be thrown to the caller
 */
public class HttpHelper {

    /**
     * Read once, when the class loads. When true (the default), instances constructed while it
     * holds all use the single pool kept in sharedConnectionManager.
     */
    protected static boolean usingSharedConnectionManager =
            Boolean.parseBoolean(System.getProperty("cz.jdbc.api.shared.connection.manager.enabled", "true"));

    /**
     * Caps both the total and the per-route size of the shared pool, 1024 by default. It is read
     * only when that pool is first created, and a non-numeric value makes Integer.parseInt fail
     * during class initialization.
     */
    protected static int sharedConnectionManagerConcurrency =
            Integer.parseInt(System.getProperty("cz.jdbc.api.shared.connection.manager.concurrency", "1024"));

    /**
     * Created lazily under the class lock in the constructor and then reused. It is public and
     * mutable, so assigning it from outside changes the pool that later instances receive.
     */
    public static HttpClientConnectionManager sharedConnectionManager = null;

    Logger logger = LoggerFactory.getLogger("JdbcHttpHelper");

    /**
     * Legacy paths, used by the builders without a trailing 2, which append the lakehouse instance
     * to them.
     */
    String submitJobEndpoint = "/lh/submitJob";
    String cancelJobEndpoint = "/lh/cancelJob";
    String getJobEndpoint = "/lh/getJob";
    String workspaceCrudEndpoint = "/lh/workspaces";
    String openTableEndpoint = "/lh/openTable";

    /**
     * Fills the first %s of each template below. The remaining %s take the instance name and the
     * workspace, then the job id and type, or the schema and table.
     */
    String restfulPrefix = "/api/v1/lh";
    String submitJobEndpointFormat = "%s/instances/%s/workspaces/%s/jobs";
    String getJobEndpointFormat = "%s/instances/%s/workspaces/%s/jobs/%s?type=%s";
    String cancelJobEndpointFormat = "%s/instances/%s/workspaces/%s/jobs/%s/cancel";
    String openTableEndpointFormat = "%s/instances/%s/workspaces/%s/schemas/%s/tables/%s/open";
    String streamingPipeEndpointFormat = "%s/instances/%s/workspaces/%s/common_api/streaming_pipe";
    /**
     * Built once in the constructor and used by every request this instance sends.
     */
    private CloseableHttpClient httpClient = null;
    /**
     * Wall-clock milliseconds at which the last httpExecute returned; 0 before any call.
     */
    private long httpCallEndMs = 0;
    /**
     * Filled by sendPostRequest from the reply headers. Each is 0 when its header is missing, and
     * the next POST overwrites it.
     */
    private long gatewayStartMs = 0;
    private long gatewayEndMs = 0;
    private long gatewayCallSDkStartMs = 0;
    private long gatewayCallSDkEndMs = 0;
    private long gatewayCallCoordinatorStartMs = 0;
    private long gatewayCallCoordinatorEndMs = 0;

    public long getHttpCallEndMs() {
        return httpCallEndMs;
    }

    public long getGatewayStartMs() {
        return gatewayStartMs;
    }

    public long getGatewayEndMs() {
        return gatewayEndMs;
    }

    public long getGatewayCallSDkStartMs() {
        return gatewayCallSDkStartMs;
    }

    public long getGatewayCallSDkEndMs() {
        return gatewayCallSDkEndMs;
    }

    public long getGatewayCallCoordinatorStartMs() {
        return gatewayCallCoordinatorStartMs;
    }

    public long getGatewayCallCoordinatorEndMs() {
        return gatewayCallCoordinatorEndMs;
    }

    /**
     * Appends the lakehouse instance to the path unless the instance equals the path text itself,
     * in which case the bare path is used. For instance "abc" the path is "/lh/submitJobabc",
     * placed after whatever context.toString() returns.
     */
    String submitJobEndpoint(CZConnectContext context) {
        String endPoint = submitJobEndpoint + context.getLakehouseInstance();
        if (context.getLakehouseInstance().equals(submitJobEndpoint)) {
            endPoint = submitJobEndpoint;
        }

        return context + endPoint;
    }

    /**
     * For instance name "i1" and workspace "w1" this gives
     * "/api/v1/lh/instances/i1/workspaces/w1/jobs", after context.toString().
     */
    String submitJobEndpoint2(CZConnectContext context) {
        String endpoint = String.format(submitJobEndpointFormat, restfulPrefix,
                context.getLakeHouseName(),
                context.getWorkspace());
        logger.debug("submit job endpoint: {}", endpoint);
        return context.toString() + endpoint;
    }

    /**
     * Picks the bare path by comparing the instance with the submit-job path, as the other legacy
     * builders do.
     */
    String cancelJobEndpoint(CZConnectContext context) {
        String endPoint = cancelJobEndpoint + context.getLakehouseInstance();
        if (context.getLakehouseInstance().equals(submitJobEndpoint)) {
            endPoint = cancelJobEndpoint;
        }
        return context + endPoint;
    }

    /**
     * Places the job id in the path, so id "j9" ends in "/jobs/j9/cancel".
     */
    String cancelJobEndpoint2(CZConnectContext context, String jobId) {
        String endpoint = String.format(cancelJobEndpointFormat, restfulPrefix,
                context.getLakeHouseName(),
                context.getWorkspace(),
                jobId);
        logger.debug("cancel job endpoint: {}", endpoint);
        return context.toString() + endpoint;
    }

    String getJobInfoEndpoint(CZConnectContext context) {
        String endPoint = getJobEndpoint + context.getLakehouseInstance();
        if (context.getLakehouseInstance().equals(submitJobEndpoint)) {
            endPoint = getJobEndpoint;
        }
        return context + endPoint;
    }

    /**
     * Puts the job id in the path and the type in the query, so "j9" and "t" end in
     * "/jobs/j9?type=t".
     */
    String getJobInfoEndpoint2(CZConnectContext context, String jobId, String type) {
        String endpoint = String.format(getJobEndpointFormat, restfulPrefix,
                context.getLakeHouseName(),
                context.getWorkspace(),
                jobId,
                type);
        logger.debug("get job endpoint: {}", endpoint);
        return context.toString() + endpoint;
    }

    String workspaceCrudEndpoint(CZConnectContext context) {
        String endPoint = workspaceCrudEndpoint + context.getLakehouseInstance();
        if (context.getLakehouseInstance().equals(submitJobEndpoint)) {
            endPoint = workspaceCrudEndpoint;
        }
        return context + endPoint;
    }

    String openTableEndpoint(CZConnectContext context) {
        String endPoint = openTableEndpoint + context.getLakehouseInstance();
        if (context.getLakehouseInstance().equals(submitJobEndpoint)) {
            endPoint = openTableEndpoint;
        }
        return context + endPoint;
    }

    /**
     * Inserts the schema and table as given, with no URL encoding, ending in
     * "/schemas/s/tables/t/open" for "s" and "t".
     */
    String openTableEndpoint2(CZConnectContext context, String schema, String table) {
        String endpoint = String.format(openTableEndpointFormat, restfulPrefix,
                context.getLakeHouseName(),
                context.getWorkspace(),
                schema,
                table);
        logger.debug("open table endpoint: {}", endpoint);
        return context.toString() + endpoint;
    }

    /**
     * Has only the template form and no legacy branch.
     */
    String streamingPipeEndpoint(CZConnectContext context) {
        String endpoint = String.format(streamingPipeEndpointFormat, restfulPrefix,
                context.getLakeHouseName(),
                context.getWorkspace());
        logger.debug("streaming pipe endpoint: {}", endpoint);
        return context + endpoint;
    }

    /**
     * One attempt with no wait.
     */
    String sendGetRequest(String url, String requestBody, CZConnectContext context) throws Exception {
        return sendGetRequest(url, requestBody, context, 1, 0);
    }

    /**
     * The time is taken after all retries and sleeps inside call. If call throws, httpCallEndMs
     * keeps its previous value.
     */
    HttpResponse httpExecute(HttpCall call) throws Exception {
        HttpResponse response = call.call();
        httpCallEndMs = System.currentTimeMillis();
        return response;
    }

    /**
     * Retries as retryResponse does, and returns the entity text of a 200 reply. EntityUtils uses
     * the entity's charset, or ISO-8859-1 when none is given.
     */
    String sendGetRequest(String url, String requestBody, CZConnectContext context, int max_retry, int interval) throws Exception {
        HttpGet httpGet = new HttpGet(url);
        // One id per call. retryResponse re-sends the same request object, so every retry carries
        // the same id.
        String requestId = UUID.randomUUID().toString();
        httpGet.setHeader("X-Request-ID", requestId);
        httpGet.setHeader("X-ElveRia-Token", context.getToken());
        httpGet.setHeader("instanceName", context.getLakeHouseName());
        logger.debug("request id: {}", requestId);
        HttpResponse response = httpExecute(() -> retryResponse(httpGet, max_retry, interval));
        // A non-200 reply never reaches this line, because retryResponse throws once its attempts
        // run out.
        return EntityUtils.toString(response.getEntity());
    }

    String sendPostRequest(String url, String requestBody, CZConnectContext context, String jobId) throws Exception {
        // One attempt with no wait.
        return sendPostRequest(url, requestBody, context, jobId, 1, 0);
    }


    String sendPostRequest(String url, String requestBody, CZConnectContext context, String jobId, int max_retry, int interval) throws Exception {
        logger.debug("ConnectUrl: " + url);
        HttpPost post = new HttpPost(url);
        // The JSON content type makes the body go out UTF-8 encoded.
        StringEntity stringEntity = new StringEntity(requestBody, ContentType.APPLICATION_JSON);
        post.setEntity(stringEntity);
        String requestId = UUID.randomUUID().toString();
        post.setHeader("X-ElveRia-Token", context.getToken());
        post.setHeader("instanceName", context.getLakeHouseName());
        post.setHeader("X-Request-ID", requestId);
        // The same id is sent under two header names.
        post.setHeader("requestId", requestId);
        // Every caller except submitStatement passes an empty job id here.
        post.setHeader("jobId", jobId);
        long startMs = System.currentTimeMillis();

        logger.debug(String.format("StartCallExecute: %s, %s, %s", startMs, requestId, jobId));
        HttpResponse response = httpExecute(() -> retryResponse(post, max_retry, interval));
        // Each timing header is parsed with Long.parseLong, so a non-numeric value throws
        // NumberFormatException out of this method.
        Header header = response.getFirstHeader("X-Metric-Gateway-Start-Ms");
        gatewayStartMs = header == null ? 0 : Long.parseLong(header.getValue());
        header = response.getFirstHeader("X-Metric-Gateway-End-Ms");
        gatewayEndMs = header == null ? 0 : Long.parseLong(header.getValue());
        header = response.getFirstHeader("CallSDKStart");
        gatewayCallSDkStartMs = header == null ? 0 : Long.parseLong(header.getValue());
        header = response.getFirstHeader("CallSDKEnd");
        gatewayCallSDkEndMs = header == null ? 0 : Long.parseLong(header.getValue());
        header = response.getFirstHeader("CallCoordinatorStart");
        gatewayCallCoordinatorStartMs = header == null ? 0 : Long.parseLong(header.getValue());
        header = response.getFirstHeader("CallCoordinatorEnd");
        gatewayCallCoordinatorEndMs = header == null ? 0 : Long.parseLong(header.getValue());
        logger.debug(String.format("CallExecute: %s,%s", System.currentTimeMillis() - startMs, System.currentTimeMillis()));
        // The body is read line by line by parseResponse, so line breaks are dropped.
        return parseResponse(response).toString();
    }

    /**
     * Submit makes a single attempt, while the other statements allow 3 attempts 3000 ms apart.
     */
    String submitStatement(String requestBody, CZConnectContext context, String jobId) throws Exception {
        String url;
        if (context.isUseNewRestful()) {
            url = submitJobEndpoint2(context);
        } else {
            url = submitJobEndpoint(context);
        }
        return sendPostRequest(url, requestBody, context, jobId);
    }

    String cancelStatement(String requestBody, CZConnectContext context,
                           String jobId) throws Exception {
        String url;
        if (context.isUseNewRestful()) {
            url = cancelJobEndpoint2(context, jobId);
        } else {
            url = cancelJobEndpoint(context);
        }
        logger.debug("CancelEndpoint: " + url);

        // Three attempts with 3000 ms between them allow up to 6 s of sleeping on top of request
        // time.
        return sendPostRequest(url, requestBody, context, "", 3, 3000);
    }

    String getJobInfoStatement(String requestBody, CZConnectContext context,
                               String jobId, String type) throws Exception {
        // The new form sends a GET with the job id and type in the URL, so the request body is
        // only logged; the legacy form POSTs the body.
        if (context.isUseNewRestful()) {
            String url = getJobInfoEndpoint2(context, jobId, type);
            logger.debug("getJobInfo: {} {}", url, requestBody);
            return sendGetRequest(url, requestBody, context, 3, 3000);
        } else {
            String url = getJobInfoEndpoint(context);
            logger.debug("getJobInfo: {} {}", url, requestBody);
            return sendPostRequest(url, requestBody, context, "", 3, 3000);
        }
    }

    /**
     * Has only a legacy path, whatever isUseNewRestful() returns.
     */
    String workspaceCrudStatement(String requestBody, CZConnectContext context) throws Exception {
        String url = workspaceCrudEndpoint(context);
        logger.debug("workspaceEndpoint: " + url);
        return sendPostRequest(url, requestBody, context, "", 3, 3000);
    }

    String openTableStatement(String requestBody, CZConnectContext context,
                              String schema, String table) throws Exception {
        String url;
        if (context.isUseNewRestful()) {
            url = openTableEndpoint2(context, schema, table);
        } else {
            url = openTableEndpoint(context);
        }
        logger.debug("openTableEndpoint: " + url);

        return sendPostRequest(url, requestBody, context, "", 3, 3000);
    }

    /**
     * Always uses the template URL, then sends like the other statements, with 3 attempts.
     */
    String streamingPipeStatement(String requestBody, CZConnectContext context) throws Exception {
        String url = streamingPipeEndpoint(context);
        logger.debug("streamingPipeEndpoint: " + url);

        return sendPostRequest(url, requestBody, context, "", 3, 3000);
    }

    /**
     * Sends one GET with no token header and no retryResponse, so the status code is not checked.
     * A failure shows up only as a missing or empty "JDBC" entry in the reply's data.
     */
    String getRegionHost(CZConnectContext czc) throws SQLException {

        String url = czc.getUrlForGetRegion();
        url += "?instanceName=" + czc.getLakeHouseName();
        HttpGet get = new HttpGet(url);
        String requestId = UUID.randomUUID().toString();
        get.setHeader("X-Request-ID", requestId);
        get.setHeader("requestId", requestId);

        try {
            Gson gson = new Gson();
            HttpResponse response = httpClient.execute(get);
            Map<Object, Object> dataMap = responseToJson(response, gson);

            // Any non-empty value passes this check. A non-string value then fails the cast below
            // with ClassCastException.
            if (dataMap == null || dataMap.get("JDBC") == null || dataMap.get("JDBC").toString().isEmpty()) {
                String errorMsg = String.format("Apply region url fail, instance: %s,requestId: %s, response: %s",
                        czc.getLakeHouseName(),
                        requestId,
                        response.toString());
                throw new SQLException(errorMsg);
            }

            logger.info("get region url success, {}", requestId);
            String regionUrl = (String) dataMap.get("JDBC");
            // strip the "jdbc:elveria://" prefix
            String regionHost = regionUrl.substring("jdbc:elveria://".length());
            // remove the last character if it's a '/'
            if (regionHost.endsWith("/") && regionHost.length() > 1) {
                regionHost = regionHost.substring(0, regionHost.length() - 1);
            }

            // remove the first part before the first '.' if it exists
            if (regionHost.indexOf(".") > 0) {
                regionHost = regionHost.substring(regionHost.indexOf(".") + 1);
            }
            return regionHost;
        } catch (Exception e) {
            // Every failure is wrapped in a new SQLException, including the one thrown above, so
            // the message ends up in the cause.
            throw new SQLException(e);
        }
    }

    /**
     * Serializes the context's request map with Gson and POSTs it as JSON to the token URL.
     */
    String getToken(CZConnectContext czc) throws SQLException {

        String url = czc.getUrlForGetToken();

        // build request body
        Map<String, Object> req = czc.getRequestBodyForGetToken();
        Gson gson = new Gson();
        String requestBody = gson.toJson(req);

        HttpPost post = new HttpPost(url);
        StringEntity stringEntity = new StringEntity(requestBody, ContentType.APPLICATION_JSON);
        post.setEntity(stringEntity);

        try {
            // Makes up to 3 rounds, each running retryResponse with up to 3 attempts, so up to 9
            // HTTP calls, with 3000 ms between rounds.
            int tried = 1;
            //当前尝试3次
            while (true) {
                // A new id for each round, kept the same across the retries inside it.
                String requestId = UUID.randomUUID().toString();
                post.setHeader("X-Request-ID", requestId);
                post.setHeader("requestId", requestId);
                logger.info("get token requestId: {}", requestId);
                HttpResponse response = retryResponse(post, 3, 3000);
                // Another round is started only by a 200 reply without a non-empty token. A
                // non-200 reply after retries throws from retryResponse and leaves the loop at
                // once through the catch.
                Map<Object, Object> dataMap = responseToJson(response, gson);
                if (dataMap != null && dataMap.get("token") != null && !dataMap.get("token").toString().isEmpty()) {
                    logger.info("get token success, {}", requestId);
                    return (String) dataMap.get("token");
                }
                //直接判断tried == 3
                if (tried == 3) {
                    String errorMsg = String.format("Apply lakehouse token fail, user: %s, instance: %s, response: %s, requestId: %s",
                            czc.getUserName(),
                            czc.getLakeHouseName(),
                            response,
                            requestId);
                    // Caught below and wrapped again, like any other failure in the loop.
                    throw new SQLException(errorMsg);
                }
                logger.info("try {} to get token...requestId: {}", tried, requestId);
                Thread.sleep(3000);
                tried++;
            }
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    /**
     * Re-executes the same request object on each attempt. With max_retry 3 and interval 3000,
     * attempts start at about 0, 3 s and 6 s, and a third failure throws with the body as message.
     * With max_retry below 1 nothing is sent and null is returned.
     */
    private HttpResponse retryResponse(HttpUriRequest post, int max_retry, int interval) throws Exception {
        HttpResponse response = null;
        // 最多尝试 max_retry 次
        for (int tried = 1; tried <= max_retry; tried++) {
            response = httpClient.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();
            String data = response.getStatusLine().getReasonPhrase();
            // The first attempt is logged without its count.
            if (max_retry > 1 && tried > 1) {
                logger.debug(String.format("ResponseCode %d, tryied: %d", statusCode, tried));
            } else {
                logger.debug(String.format("ResponseCode %d", statusCode));
            }
            // 判断是不是正常返回
            if (statusCode == 200) {
                break;
            }
            // coordinator 500 错误也处理
            if ((statusCode == 500 && data.contains("NoCoordinatorServing.")) || tried == max_retry) {
                throw new Exception(responseToString(response));
            }
            // read the failed reply to its end so its connection goes back to the pool
            EntityUtils.consume(response.getEntity());
            Thread.sleep(interval);
        }
        return response;
    }

    private Map<Object, Object> responseToJson(HttpResponse response, Gson gson) throws IOException {
        // The anonymous subclass captures the generic Map type that Gson needs for deserializing.
        Type type = new TypeToken<Map<Object, Object>>() {
        }.getType();
        // An empty body parses to null, so resp.get then throws NullPointerException, which the
        // callers wrap.
        Map<Object, Object> resp = gson.fromJson(parseResponse(response).toString(), type);
        // Round-trips "data" through Gson to get it back as a map of its own. A missing "data"
        // serializes to "null", which parses back to null, and callers treat null as failure.
        return gson.fromJson(gson.toJson(resp.get("data")), type);
    }

    private String responseToString(HttpResponse response) throws IOException {
        return parseResponse(response).toString();
    }

    private StringBuilder parseResponse(HttpResponse response) throws IOException {
        // InputStreamReader without a charset decodes with the platform default. The stream is
        // read to its end.
        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        StringBuilder result = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null) {
            // readLine strips the line terminators, so the lines are concatenated with nothing
            // between them.
            result.append(line);
        }
        return result;
    }

    /**
     * maxConcurrency is used only when the shared pool is disabled. Otherwise the pool is sized by
     * sharedConnectionManagerConcurrency.
     */
    public HttpHelper(int maxConcurrency) {
        logger.debug("initHttpClientPool: {}", maxConcurrency);
        HttpClientConnectionManager connectionManager;
        if (usingSharedConnectionManager) {
            logger.debug("using shared connection manager");
            // Locking the class ensures that constructors running at the same time create only one
            // shared pool.
            synchronized (HttpHelper.class) {
                if (sharedConnectionManager == null) {
                    sharedConnectionManager = createConnectionManager(sharedConnectionManagerConcurrency);
                }
            }
            connectionManager = sharedConnectionManager;
        } else {
            connectionManager = createConnectionManager(maxConcurrency);
        }
        // Connecting, leasing a pooled connection and waiting for socket data may each take up to
        // 120 s.
        RequestConfig requestConfig =
                RequestConfig.custom()
                        .setConnectTimeout(120000)
                        .setConnectionRequestTimeout(120000)
                        .setSocketTimeout(120000)
                        .build();
        httpClient =
                HttpClientBuilder.create()
                        .setConnectionManager(connectionManager)
                        .setDefaultRequestConfig(requestConfig)
                        .build();
    }

    /**
     * Pooled connections live at most 3600 s. The per-route cap equals the total, so a single host
     * can use the whole pool.
     */
    private static HttpClientConnectionManager createConnectionManager(int maxConcurrency) {
        PoolingHttpClientConnectionManager connectionManager =
                new PoolingHttpClientConnectionManager(3600, TimeUnit.SECONDS);
        connectionManager.setMaxTotal(maxConcurrency);
        connectionManager.setDefaultMaxPerRoute(maxConcurrency);
        connectionManager.setDefaultSocketConfig(
                SocketConfig.custom().setSoKeepAlive(true).build());
        return connectionManager;
    }

    /**
     * Lets httpExecute time any request lambda, retries included. It is declared to throw
     * Exception so that retryResponse's checked exceptions pass through.
     */
    @FunctionalInterface
    interface HttpCall {
        HttpResponse call() throws Exception;
    }
}
