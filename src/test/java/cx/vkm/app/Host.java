package cx.vkm.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part under Robolectric, for the tests and the start command: brings MainActivity up,
 * hands the page's plugin calls to the bridge as its JS does (androidBridge.postMessage), creates
 * the services that the app starts, and collects what the bridge sends back to the page.
 */
class Host {
    final Bridge bridge;
    final WebView web;
    final List<JSONObject> toPage = new ArrayList<>();
    ServiceController<PlaybackService> service;
    HttpServer server;
    String last;
    int callbackId;

    Host() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        web = bridge.getWebView();
    }

    /** Sends a plugin call as the page does; returns its callback id. */
    String call(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        JSONObject m = new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(m.toString());
        return id;
    }

    /** Runs the main looper task by task for about ms of clock time, in 10 ms steps. */
    void pump(long ms) throws Exception {
        for (long t = 0; t <= ms; t += 10) {
            Thread.sleep(2);
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                String js = shadowOf(web).getLastEvaluatedJavascript();
                // Each task sends at most one message; a new String is a new message.
                if (js != null && js != last) {
                    last = js;
                    toPage.add(new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))));
                }
            }
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(PlaybackService.class.getName())) {
                service = Robolectric.buildService(PlaybackService.class, started).create().startCommand(0, 1);
            }
        }
    }

    /** Pumps until the page got a message for the callback id (a result or a plugin event). */
    JSONObject await(String id) throws Exception {
        for (long end = SystemClock.uptimeMillis() + 20_000; SystemClock.uptimeMillis() < end; ) {
            for (JSONObject m : toPage) if (m.getString("callbackId").equals(id)) { toPage.remove(m); return m; }
            pump(10);
        }
        throw new AssertionError("no answer for call " + id);
    }

    /** The answer's data, failing when the call was rejected. */
    JSONObject result(String plugin, String method, String options) throws Exception {
        JSONObject m = await(call(plugin, method, options));
        if (!m.getBoolean("success")) throw new AssertionError(m.toString());
        return m.optJSONObject("data") != null ? m.getJSONObject("data") : new JSONObject();
    }

    /** The page plays two tracks, a (titled A by X) and b, of ms each, served from 127.0.0.1. */
    String play(int ms) throws Exception {
        server = serveWav(ms);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        return call("Player", "play", "{\"tracks\":[{\"id\":\"a\",\"url\":\"" + url + "/a\",\"title\":\"A\",\"artist\":\"X\"},"
                + "{\"id\":\"b\",\"url\":\"" + url + "/b\"}]}");
    }

    void close() {
        if (service != null) service.destroy();
        if (server != null) server.stop(0);
    }

    /** Serves a short 16-bit mono WAV of ms milliseconds under any path on 127.0.0.1. */
    static HttpServer serveWav(int ms) throws Exception {
        int rate = 8000, n = rate * ms / 1000;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("RIFF"); d.writeInt(Integer.reverseBytes(36 + 2 * n)); d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16)); d.writeShort(Short.reverseBytes((short) 1)); d.writeShort(Short.reverseBytes((short) 1));
        d.writeInt(Integer.reverseBytes(rate)); d.writeInt(Integer.reverseBytes(2 * rate));
        d.writeShort(Short.reverseBytes((short) 2)); d.writeShort(Short.reverseBytes((short) 16));
        d.writeBytes("data"); d.writeInt(Integer.reverseBytes(2 * n));
        for (int i = 0; i < n; i++) d.writeShort(Short.reverseBytes((short) (8000 * Math.sin(i * 0.3))));
        byte[] wav = b.toByteArray();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Paced at the audio's own rate, as a stream would be, since Robolectric's audio sink plays
        // whatever arrives at once.
        server.createContext("/", x -> {
            x.getResponseHeaders().add("Content-Type", "audio/wav");
            x.sendResponseHeaders(200, wav.length);
            try {
                for (int i = 0; i < wav.length; i += rate / 5) {
                    x.getResponseBody().write(wav, i, Math.min(rate / 5, wav.length - i));
                    x.getResponseBody().flush();
                    Thread.sleep(100);
                }
            } catch (Exception closed) {}
            x.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }
}
