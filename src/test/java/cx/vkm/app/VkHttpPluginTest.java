/*
 * Sends VkHttp requests to a local echo server and checks the status, a response header and the
 * body for a GET and for a POST answered with 404. After the server stops, it checks that a call
 * without a url and a call to the dead address both reject.
 */
package cx.vkm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VkHttpPluginTest {
    @Test
    public void requestsComeBackWithStatusHeadersAndBody() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes method, one request header and the body; /gone answers 404.
        server.createContext("/", x -> {
            // The reply is the method, the X-Vk header and the request body joined by spaces, so a
            // plain GET gives "GET null " with a trailing space.
            byte[] out = (x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("X-Vk") + " "
                    + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().add("X-Echo", "yes");
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/gone") ? 404 : 200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        Host host = new Host();

        JSONObject get = host.result("VkHttp", "request", "{\"url\":\"" + url + "/\"}");
        assertEquals(200, get.getInt("status"));
        // The JDK server's Headers capitalize only the first letter of a name, so X-Echo goes out
        // as X-echo.
        assertEquals("yes", get.getJSONObject("headers").getString("X-echo"));
        assertEquals("GET null ", get.getString("data"));

        JSONObject post = host.result("VkHttp", "request", "{\"url\":\"" + url + "/gone\",\"method\":\"POST\","
                + "\"headers\":{\"X-Vk\":\"1\"},\"data\":\"hi\"}");
        // A 404 still resolves, and its body is read from the error stream: method POST, header 1,
        // body hi.
        assertEquals(404, post.getInt("status"));
        assertEquals("POST 1 hi", post.getString("data"));
        server.stop(0);

        // A call without a url rejects before any connection is tried.
        assertFalse(host.await(host.call("VkHttp", "request", "{}")).getBoolean("success"));
        // The server is gone: the connection is refused.
        assertFalse(host.await(host.call("VkHttp", "request", "{\"url\":\"" + url + "/\"}")).getBoolean("success"));
    }
}
