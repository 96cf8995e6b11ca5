/*
 * A stand-in for the lakehouse REST gateway and ingestion service, used for running the examples
 * and tests. It is not a lakehouse: it keeps tokens, jobs, workspaces and pipe requests in memory
 * and answers from what it was sent.
 */
package com.elveria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import cz.shade.com.google.gson.Gson;
import cz.shade.com.google.gson.GsonBuilder;
import cz.shade.com.google.gson.JsonElement;
import cz.shade.com.google.gson.JsonObject;
import cz.shade.com.google.gson.JsonParseException;
import cz.shade.com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {

    /** Answers one matched request. */
    @FunctionalInterface
    interface Handler {
        Reply handle(Request request) throws Exception;
    }

    record Route(String method, Pattern path, boolean needsToken, Handler handler) {
    }

    record Reply(int status, String contentType, byte[] body) {
    }

    record Job(String jobId, String status, String instance, String workspace, JsonElement request) {
    }

    /** One request: its path match, query, headers and raw body; the JSON form is parsed on demand. */
    static final class Request {
        final HttpExchange exchange;
        final Matcher path;
        final byte[] body;
        private JsonObject json;

        Request(HttpExchange exchange, Matcher path, byte[] body) {
            this.exchange = exchange;
            this.path = path;
            this.body = body;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String query(String name) {
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name)) {
                    return kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                }
            }
            return null;
        }

        /** The body as a JSON object; an empty body is an empty object. */
        JsonObject json() {
            if (json == null) {
                json = body.length == 0 ? new JsonObject()
                        : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            return json;
        }

        String field(String name) {
            JsonElement e = json().get(name);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final String API = "/api/v1/lh/instances/([^/]+)/workspaces/([^/]+)";

    private final String user;
    private final String password;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Route> routes = new ArrayList<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final Set<String> workspaces = Collections.synchronizedSet(new TreeSet<>());
    private final List<JsonElement> pipes = Collections.synchronizedList(new ArrayList<>());

    private StandInServer(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        // REST gateway; other services register their routes here too.
        route("POST", "/auth/token", false, this::token);
        route("GET", "/region", false, this::region);
        route("POST", "/lh/submitJob", true, r -> submit(r, r.query("instanceName"), r.field("workspace")));
        route("POST", API + "/jobs", true, r -> submit(r, r.path.group(1), r.path.group(2)));
        route("POST", "/lh/getJob", true, r -> job(r.field("jobId"), false));
        route("GET", API + "/jobs/([^/]+)", true, r -> job(r.path.group(3), false));
        route("POST", "/lh/cancelJob", true, r -> job(r.field("jobId"), true));
        route("POST", API + "/jobs/([^/]+)/cancel", true, r -> job(r.path.group(3), true));
        route("POST", "/lh/workspaces", true, this::workspaces);
        route("POST", "/lh/openTable", true, r -> openTable(r.field("schema"), r.field("table")));
        route("POST", API + "/schemas/([^/]+)/tables/([^/]+)/open", true,
                r -> openTable(r.path.group(3), r.path.group(4)));
        route("POST", API + "/common_api/streaming_pipe", true, this::streamingPipe);

        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts listening on port (0 picks a free one); user and password are the only valid login. */
    public static StandInServer start(int port, String user, String password) throws IOException {
        return new StandInServer(port, user, password);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    void route(String method, String path, boolean needsToken, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), needsToken, handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Reply reply;
        try {
            reply = dispatch(exchange, method, path);
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            reply = error(400, "bad request body: " + e.getMessage());
        } catch (Exception e) {
            reply = error(500, e.toString());
        }
        System.out.println(method + " " + path + " -> " + reply.status());
        exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private Reply dispatch(HttpExchange exchange, String method, String path) throws Exception {
        for (Route route : routes) {
            Matcher m = route.path().matcher(path);
            if (route.method().equals(method) && m.matches()) {
                Request request = new Request(exchange, m, exchange.getRequestBody().readAllBytes());
                String token = request.header("X-ElveRia-Token");
                if (route.needsToken() && (token == null || !tokens.contains(token))) {
                    return error(401, "missing or unknown token");
                }
                return route.handler().handle(request);
            }
        }
        return error(404, "no endpoint for " + method + " " + path);
    }

    private Reply token(Request r) {
        if (!user.equals(r.field("username")) || !password.equals(r.field("password"))) {
            return json(200, map("code", "AUTH_FAILED", "data", null));
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return ok(map("token", token));
    }

    private Reply region(Request r) {
        String host = r.header("Host");
        host = host == null ? r.exchange.getLocalAddress().getHostString() : host.replaceFirst(":\\d+$", "");
        return ok(map("JDBC", "jdbc:elveria://" + r.query("instanceName") + "." + host + ":" + port() + "/"));
    }

    private Reply submit(Request r, String instance, String workspace) {
        String id = r.field("jobId");
        if (id == null || id.isEmpty()) {
            id = r.header("jobId");
        }
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        Job job = new Job(id, "RUNNING", instance, workspace, r.json());
        jobs.put(id, job);
        return ok(map("jobId", job.jobId(), "status", job.status()));
    }

    private Reply job(String id, boolean cancel) {
        Job job = null;
        if (id != null) {
            job = cancel ? jobs.computeIfPresent(id, (k, j) -> new Job(k, "CANCELLED", j.instance(), j.workspace(), j.request()))
                    : jobs.get(id);
        }
        return job == null ? error(404, "unknown job: " + id) : ok(job);
    }

    private Reply workspaces(Request r) {
        String action = r.field("action");
        String name = r.field("name");
        if ("create".equals(action) && name != null) {
            workspaces.add(name);
        } else if (!"list".equals(action)) {
            return error(400, "expected action \"create\" with a name, or \"list\"; got " + action);
        }
        synchronized (workspaces) {
            return ok(map("workspaces", new ArrayList<>(workspaces)));
        }
    }

    private Reply openTable(String schema, String table) {
        return ok(map("schema", schema, "table", table, "opened", true));
    }

    private Reply streamingPipe(Request r) {
        int n;
        synchronized (pipes) {
            pipes.add(r.json());
            n = pipes.size();
        }
        return ok(map("pipeId", String.valueOf(n), "request", r.json()));
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    static Reply json(int status, Object body) {
        return new Reply(status, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static Reply ok(Object data) {
        return json(200, map("data", data));
    }

    static Reply error(int status, String message) {
        return json(status, map("code", status, "message", message));
    }

    /**
     * Arguments: --port N --user U --password P (defaults 8123, admin, admin); --schemas FILE also
     * serves the ingestion service with the tables in FILE, staging bulk loads under --staging DIR
     * (default target/staging).
     */
    public static void main(String[] args) throws IOException {
        int port = 8123;
        String user = "admin";
        String password = "admin";
        String schemas = null;
        String staging = "target/staging";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--user" -> user = args[i + 1];
                case "--password" -> password = args[i + 1];
                case "--schemas" -> schemas = args[i + 1];
                case "--staging" -> staging = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option: " + args[i]);
            }
        }
        StandInServer server = start(port, user, password);
        if (schemas != null) {
            new IngestionService(java.nio.file.Path.of(schemas), java.nio.file.Path.of(staging)).register(server.server);
        }
        System.out.println("stand-in gateway listening on port " + server.port() + " (all interfaces), user " + user);
    }
}
