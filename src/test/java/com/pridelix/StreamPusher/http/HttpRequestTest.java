package com.pridelix.StreamPusher.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.pridelix.StreamPusher.core.SdkTestBase;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** HttpRequest against a server on 127.0.0.1: the request it sends and the callback it makes. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private HttpServer server;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<String> callbacks = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the chosen one back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getFirst returns null when the header is absent. The expectations below show
            // application/json even for a GET without a body.
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "ok".getBytes(StandardCharsets.UTF_8);
            // The content length is the reply's 2 bytes; status 500 only for /fail.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Zero means the server stops without waiting for open exchanges.
        server.stop(0);
    }

    private HttpRequest request() {
        HttpRequest request = new HttpRequest();
        // Each callback becomes "tag status message", for example "0 200 OK" for tag 0.
        request.setCallback((tag, response) -> callbacks.add(tag + " " + response.getStatusCode() + " " + response.getMessage()));
        return request;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void postsTheBodyAndCallsBackWithTheStatus() {
        HttpRequest request = request();
        // The body is given as a supplier. No setMethod call is made, yet the server is expected
        // to see POST.
        request.setBody(() -> "{\"k\":1}");
        request.execute(url("/qos"), 0);
        assertEquals(List.of("POST application/json {\"k\":1}"), received);
        assertEquals(List.of("0 200 OK"), callbacks);
    }

    @Test
    public void sendsTheSetMethodAndTimeoutsAndKeepsTheReplyBody() {
        HttpRequest request = new HttpRequest();
        List<String> bodies = new CopyOnWriteArrayList<>();
        request.setCallback((tag, response) -> bodies.add(new String(response.getBody(), StandardCharsets.UTF_8)));
        request.setReadTimeout(1234);
        request.setConnectTimeout(567);
        request.execute(url("/get"), 0); // the default method
        request.setMethod("PUT");
        request.setBody(() -> "x");
        request.execute(url("/put"), 0);
        // The GET carried no body, so its record ends with the separating space.
        assertEquals(List.of("GET application/json ", "PUT application/json x"), received);
        assertEquals(List.of("ok", "ok"), bodies);
        // Reads the private connection field reflectively to check that both timeouts reached the
        // HttpURLConnection.
        HttpURLConnection connection = (HttpURLConnection) SdkTestBase.field(request, "connection");
        assertEquals(1234, connection.getReadTimeout());
        assertEquals(567, connection.getConnectTimeout());
    }

    @Test
    public void failuresStillCallBackExceptForAnEmptyUrl() throws Exception {
        HttpRequest request = request();
        request.execute(url("/fail"), 0);
        assertEquals("0 500 Internal Server Error", callbacks.get(0));

        int closed;
        // Binds to get a free port, then closes the socket, so nothing listens there and the
        // connection fails.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort();
        }
        request.execute("http://127.0.0.1:" + closed + "/qos", 0);
        // Status -1 is reported when no HTTP response came back; the message must carry the
        // failure's own text.
        assertTrue(callbacks.get(1).startsWith("0 -1 "));
        assertNotEquals("0 -1 null", callbacks.get(1)); // the failure's message

        request.execute("", 0);
        // An empty URL produces no callback, so the count stays at the two from before.
        assertEquals(2, callbacks.size());
    }
}
