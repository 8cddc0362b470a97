package cx.vkm.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (tools/start.sh), not a test: brings the app up under Robolectric, then does
 * the page's part, which Robolectric's WebView cannot run. Each line `Plugin.method {json}` read
 * from standard input goes to the bridge; `wait ms` lets the app run. It prints every resolve,
 * reject and Player event that the bridge sends back to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static final String[] EVENTS = {"play", "pause", "ended", "buffering", "ready", "transition", "error", "closed", "next", "prev"};

    @Test
    public void run() throws Exception {
        Host host = new Host();
        System.out.println("started: " + host.web.getUrl() + ", plugins VkHttp " + (host.bridge.getPlugin("VkHttp") != null)
                + ", Player " + (host.bridge.getPlugin("Player") != null));
        Map<String, String> listeners = new HashMap<>();
        for (String e : EVENTS) listeners.put(host.call("Player", "addListener", "{\"eventName\":\"" + e + "\"}"), e);
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = in.readLine()) != null; ) lines.put(l);
            } catch (Exception ignore) {}
        });
        reader.start();
        for (long idle = 0; reader.isAlive() || !lines.isEmpty() || idle < 1500; ) {
            String line = lines.poll();
            if (line != null && !line.isBlank()) {
                idle = 0;
                String[] p = line.trim().split("[ .]", 3);
                if (p[0].equals("wait")) host.pump(Long.parseLong(p[1]));
                else host.call(p[0], p[1], p.length > 2 ? p[2] : "{}");
            }
            host.pump(10);
            idle++;
            for (JSONObject m : host.toPage) {
                String event = listeners.get(m.getString("callbackId"));
                if (event != null) System.out.println("event " + event + " " + m.optJSONObject("data"));
                else if (m.getBoolean("success")) System.out.println("resolve " + m.getString("pluginId") + "." + m.getString("methodName") + " " + m.optJSONObject("data"));
                else System.out.println("reject " + m.getString("pluginId") + "." + m.getString("methodName") + " " + m.getJSONObject("error").optString("message"));
            }
            host.toPage.clear();
        }
    }
}
