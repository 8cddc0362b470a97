/*
 * Performs one HTTP request per call with HttpURLConnection on a new thread, and resolves with the
 * status, the response headers and the body as text. The method defaults to GET, request headers
 * come from an optional object, and an optional data string is sent as a UTF-8 body. Failures to
 * connect, send or read reject the call with the exception's message.
 */
package cx.vkm.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * HTTP for the page, made natively: outside the WebView's CORS rules and with the app's own
 * headers. Each request runs on its own thread; 4xx/5xx answers resolve like any other.
 */
@CapacitorPlugin(name = "VkHttp")
public class VkHttpPlugin extends Plugin {

    @PluginMethod
    public void request(PluginCall call) {
        String url = call.getString("url");
        // A missing url rejects at once, before any thread is created.
        if (url == null) { call.reject("url is required"); return; }
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setInstanceFollowRedirects(true);
                // setRequestMethod throws for a method name HttpURLConnection does not accept,
                // which rejects the call.
                c.setRequestMethod(call.getString("method", "GET"));
                JSObject headers = call.getObject("headers", new JSObject());
                for (Iterator<String> k = headers.keys(); k.hasNext(); ) {
                    String name = k.next();
                    // Each key of the headers object becomes one request header, replacing any
                    // earlier value of the same name.
                    c.setRequestProperty(name, headers.getString(name));
                }
                String data = call.getString("data");
                if (data != null) {
                    c.setDoOutput(true);
                    try (OutputStream out = c.getOutputStream()) { out.write(data.getBytes(StandardCharsets.UTF_8)); }
                }
                // getResponseCode sends the request and reads the status, before the headers and
                // body are read.
                int status = c.getResponseCode();
                JSObject got = new JSObject();
                // A header that repeats, such as several Set-Cookie lines, is joined into one
                // value with a comma and a space.
                for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                    // The status line comes under a null name.
                    if (h.getKey() != null) got.put(h.getKey(), String.join(", ", h.getValue()));
                }
                // From 400 on, getInputStream would throw, so the error stream is read instead; it
                // can be null when there is no body, which leaves data empty.
                InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) != -1; ) body.write(buf, 0, n);
                    in.close();
                }
                JSObject r = new JSObject();
                r.put("status", status);
                r.put("headers", got);
                // The body is decoded as UTF-8 whatever charset the response headers name.
                r.put("data", body.toString("UTF-8"));
                call.resolve(r);
            } catch (Exception e) {
                call.reject(String.valueOf(e.getMessage()), e);
            } finally {
                // Releases the connection on success and on failure alike.
                if (c != null) c.disconnect();
            }
        }).start();
    }
}
