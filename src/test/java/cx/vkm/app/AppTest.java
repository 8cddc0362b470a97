/*
 * Checks that the app starts under Robolectric with both plugins registered, and that a Player
 * state call answers before any playback with an empty queue and nothing playing.
 */
package cx.vkm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startsWithBothPluginsAndAnswersACall() throws Exception {
        Host host = new Host();
        assertNotNull(host.bridge.getPlugin("VkHttp"));
        assertNotNull(host.bridge.getPlugin("Player"));
        // Before anything plays, state answers without a player.
        JSONObject state = host.result("Player", "state", "{}");
        assertEquals(0, state.getInt("count"));
        assertEquals(false, state.getBoolean("playing"));
    }
}
