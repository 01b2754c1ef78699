/*
 * Sends requests through NativeAndroid.sendHttpRequest to a local server and checks the
 * onHttpResponse call that reaches Haxe. That call carries a JSON array of the request id, status,
 * status message and body. One test checks that the method, header and body arrive and that an
 * error answer keeps its body. The other checks that a port with no listener gives status 0.
 */
package ceramic.android;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Job 13: HTTP requests from the game, answered by a local server. */
public class HttpTest extends HostTestCase
{
    @Test
    public void sendsTheRequestAndHandsTheAnswerToHaxe() throws Exception
    {
        start();
        final String[] received = new String[3];
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/scores", exchange -> {
            // Filled on the server's thread, and read only after the matching response has
            // arrived.
            received[0] = exchange.getRequestMethod();
            received[1] = exchange.getRequestHeaders().getFirst("X-Game");
            received[2] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = "nope".getBytes(StandardCharsets.UTF_8);
            // Replies with 404, so the body has to come from the error stream.
            exchange.sendResponseHeaders(404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            JSONObject params = new JSONObject()
                .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/scores")
                .put("method", "POST")
                .put("headers", new JSONObject().put("X-Game", "quiz"))
                .put("content", "{\"score\":3}")
                .put("timeout", 5);
            // A first request to another path makes a second onHttpResponse arrive, so the loop
            // below must pick the response by its id.
            NativeAndroid.sendHttpRequest("{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/other\"}");
            int id = NativeAndroid.sendHttpRequest(params.toString());

            JSONArray response;
            do {
                response = new JSONArray(await("onHttpResponse"));
            } while (response.getInt(0) != id);
            assertEquals(404, response.getInt(1));
            assertEquals("Not Found", response.getString(2));
            assertEquals("nope", response.getString(3));
            assertEquals("POST", received[0]);
            assertEquals("quiz", received[1]);
            assertEquals("{\"score\":3}", received[2]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void noAnswerGivesStatusZero() throws Exception
    {
        start();
        int port;
        // Opens a socket and closes it at once to get a port nothing listens on, so the connection
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        int id = NativeAndroid.sendHttpRequest("{\"url\":\"http://127.0.0.1:" + port + "/\"}");
        JSONArray response = new JSONArray(await("onHttpResponse"));
        assertEquals(id, response.getInt(0));
        assertEquals(0, response.getInt(1));
    }
}
