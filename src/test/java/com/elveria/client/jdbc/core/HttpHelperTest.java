/*
 * Tests HttpHelper against a StandInServer that is started once for the whole class on a free
 * port, plus two short-lived servers that only send failure replies. The token fetched in start is
 * kept in a static field, and ctx copies it into every context it builds, so start must run before
 * any other context is made. The newer flag passed to ctx chooses between the two request forms,
 * and data pulls the data object out of a JSON reply so the assertions can read its fields. The
 * retry tests count the requests that reach the server, and one also checks that no connection
 * stays leased in the shared pool.
 */
package com.elveria.client.jdbc.core;

import static org.junit.jupiter.api.Assertions.*;

import com.elveria.stubs.StandInServer;
import com.sun.net.httpserver.HttpServer;
import cz.shade.com.google.gson.JsonObject;
import cz.shade.com.google.gson.JsonParser;
import cz.shade.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpHelperTest {

    static StandInServer server;
    /**
     * One helper instance is shared by every test, so its pooled connections are shared as well.
     */
    static HttpHelper http = new HttpHelper(4);
    /**
     * Read each time ctx runs, so a context carries the token as it stood at that moment.
     */
    static String token;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, and server.port() reports the port it chose.
        server = StandInServer.start(0, "admin", "secret");
        // The token field is still null here, so the context used for this first token request
        // carries no token.
        token = http.getToken(ctx(false));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static CZConnectContext ctx(boolean newer) {
        CZConnectContext c = new CZConnectContext("http://localhost:" + server.port(), "demo", "ws", "admin", "secret");
        c.setToken(token);
        c.setUseNewRestful(newer);
        return c;
    }

    static JsonObject data(String reply) {
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("data");
    }

    @Test
    void tokenAndRegion() throws Exception {
        assertFalse(token.isEmpty());
        // A second getToken call is expected to return a different token from the one obtained in
        // start.
        assertNotEquals(token, http.getToken(ctx(false)));
        assertEquals("localhost:" + server.port(), http.getRegionHost(ctx(false)));
    }

    @Test
    void jobsOlderForm() throws Exception {
        CZConnectContext c = ctx(false);
        // In the older form the job id o1 travels inside the JSON body, next to the SQL text.
        assertEquals("RUNNING", data(http.submitStatement("{\"jobId\":\"o1\",\"sql\":\"select 1\"}", c, "x")).get("status").getAsString());
        JsonObject job = data(http.getJobInfoStatement("{\"jobId\":\"o1\"}", c, "o1", "t"));
        assertEquals("select 1", job.getAsJsonObject("request").get("sql").getAsString());
        assertEquals("demo", job.get("instance").getAsString());
        assertEquals("CANCELLED", data(http.cancelStatement("{\"jobId\":\"o1\"}", c, "o1")).get("status").getAsString());
    }

    @Test
    void jobsNewerForm() throws Exception {
        CZConnectContext c = ctx(true);
        // In the newer form the body holds no jobId, so the n1 in the reply can only come from the
        // argument.
        assertEquals("n1", data(http.submitStatement("{\"sql\":\"select 2\"}", c, "n1")).get("jobId").getAsString());
        JsonObject job = data(http.getJobInfoStatement("", c, "n1", "t"));
        assertEquals("ws", job.get("workspace").getAsString());
        assertEquals("select 2", job.getAsJsonObject("request").get("sql").getAsString());
        assertEquals("CANCELLED", data(http.cancelStatement("{}", c, "n1")).get("status").getAsString());
        // The cancel is expected to last, so a later lookup of n1 still reports CANCELLED.
        assertEquals("CANCELLED", data(http.getJobInfoStatement("", c, "n1", "t")).get("status").getAsString());
        // An unknown id must fail, and the server's message must appear in the exception.
        assertTrue(assertThrows(Exception.class, () -> http.getJobInfoStatement("", c, "n9", "t")).getMessage().contains("unknown job: n9"));
    }

    @Test
    void workspacesTablesAndPipes() throws Exception {
        CZConnectContext c = ctx(false);
        http.workspaceCrudStatement("{\"action\":\"create\",\"name\":\"b\"}", c);
        // Workspaces are created as b and then a, but the list is expected in sorted order, a
        // before b.
        http.workspaceCrudStatement("{\"action\":\"create\",\"name\":\"a\"}", c);
        assertEquals("[\"a\",\"b\"]", data(http.workspaceCrudStatement("{\"action\":\"list\"}", c)).get("workspaces").toString());
        assertEquals("t1", data(http.openTableStatement("{\"schema\":\"s1\",\"table\":\"t1\"}", c, "s1", "t1")).get("table").getAsString());
        // The body is empty and the newer form is used, so the schema s2 must come from the
        // arguments.
        JsonObject opened = data(http.openTableStatement("{}", ctx(true), "s2", "t2"));
        assertEquals("s2", opened.get("schema").getAsString());
        assertTrue(opened.get("opened").getAsBoolean());
        JsonObject first = data(http.streamingPipeStatement("{\"table\":\"p\"}", c));
        JsonObject second = data(http.streamingPipeStatement("{\"table\":\"q\"}", c));
        // Pipe ids are numeric strings that rise by one on each call; the test does not depend on
        // where they start.
        assertEquals(Integer.parseInt(first.get("pipeId").getAsString()) + 1, Integer.parseInt(second.get("pipeId").getAsString()));
        assertEquals("q", second.getAsJsonObject("request").get("table").getAsString());
    }

    @Test
    void nonOkReplyIsThrownWithItsBody() {
        CZConnectContext c = ctx(false);
        // A non-OK reply is expected to become an exception whose message carries the reply body.
        Exception e = assertThrows(Exception.class, () -> http.sendPostRequest(http.getJobInfoEndpoint(c), "{\"jobId\":\"nope\"}", c, ""));
        assertTrue(e.getMessage().contains("unknown job: nope"));
        c.setToken("bad");
        e = assertThrows(Exception.class, () -> http.submitStatement("{}", c, "j"));
        assertTrue(e.getMessage().contains("missing or unknown token"));
    }

    @Test
    void failingReplyIsRetriedUpToMaxRetry() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer busy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        busy.createContext("/", ex -> {
            hits.incrementAndGet();
            // Reads the whole request body before sending the 503 reply.
            ex.getRequestBody().readAllBytes();
            byte[] body = "busy".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(503, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        busy.start();
        try {
            String url = "http://localhost:" + busy.getAddress().getPort() + "/x";
            // With a limit of 3, exactly three requests must arrive, and the message must be the
            // body of the last reply.
            Exception e = assertThrows(Exception.class, () -> http.sendPostRequest(url, "{}", ctx(false), "j", 3, 10));
            assertEquals("busy", e.getMessage());
            assertEquals(3, hits.get());
            // the failed replies before the last must give their connections back to the pool
            assertEquals(0, ((PoolingHttpClientConnectionManager) HttpHelper.sharedConnectionManager).getTotalStats().getLeased());
            assertEquals("busy", assertThrows(Exception.class, () -> http.sendGetRequest(url, "", ctx(true), 3, 10)).getMessage());
            // The GET path adds another three attempts, so the count goes from 3 to 6.
            assertEquals(6, hits.get());
        } finally {
            busy.stop(0);
        }
    }

    @Test
    void noCoordinatorServingIsThrownAtOnce() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // A raw socket lets the test write the status line by hand, with its own reason phrase.
        try (ServerSocket raw = new ServerSocket(0)) {
            Thread t = new Thread(() -> {
                // Handles one connection at a time; an error ends the thread, and closing raw
                // makes accept throw, which ends it too.
                while (true) {
                    try (Socket s = raw.accept()) {
                        hits.incrementAndGet();
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                        int length = 0;
                        // Reads header lines up to the blank line; a stream that ends early throws
                        // on the null line and ends the thread.
                        for (String line; !(line = in.readLine()).isEmpty(); ) {
                            if (line.toLowerCase().startsWith("content-length:")) {
                                // 15 is the length of the prefix "content-length:", so what
                                // follows it is the number.
                                length = Integer.parseInt(line.substring(15).trim());
                            }
                        }
                        // Skips the request body; with US-ASCII, one char is one byte.
                        in.skip(length);
                        // The length of 7 matches the seven bytes of no coor.
                        s.getOutputStream().write(("HTTP/1.1 500 NoCoordinatorServing.\r\nContent-Length: 7\r\n"
                                + "Connection: close\r\n\r\nno coor").getBytes(StandardCharsets.US_ASCII));
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            t.start();
            String url = "http://localhost:" + raw.getLocalPort() + "/x";
            Exception e = assertThrows(Exception.class, () -> http.sendPostRequest(url, "{}", ctx(false), "j", 3, 10));
            assertEquals("no coor", e.getMessage());
            // The limit is 3 but only one request arrives: a 500 reply with this reason must be
            // thrown at once, with no retry.
            assertEquals(1, hits.get());
        }
    }

    @Test
    void tokenReplyWithoutTokenEndsInSqlException() {
        // The password is wrong, so the token reply holds no token, and getToken is expected to
        // throw SQLException.
        CZConnectContext c = new CZConnectContext("http://localhost:" + server.port(), "demo", "ws", "admin", "wrong");
        SQLException e = assertThrows(SQLException.class, () -> http.getToken(c));
        assertTrue(e.getMessage().contains("Apply lakehouse token fail"));
    }
}
