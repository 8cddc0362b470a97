/*
 * Drives PlayerPlugin through a Host, which sends calls as the page would and collects the
 * bridge's answers, with tracks served from a local HTTP server. Each test gets a fresh Host and
 * closes it afterwards, which destroys the service and stops the server. The tests cover queue
 * state and events, pause, seek and resume, the effect engines and their broadcasts, the option
 * flags and notification buttons, and the rejection of calls missing required values.
 */
package cx.vkm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.audiofx.AudioEffect;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerPluginTest {
    Host host;

    @Before
    public void start() { host = new Host(); }

    @After
    public void stop() { host.close(); }

    @Test
    public void playedTracksReachThePageAsEvents() throws Exception {
        // Listeners are added before play so the first play and transition events are not missed;
        // await returns the next message for a callback id.
        String played = host.call("Player", "addListener", "{\"eventName\":\"play\"}");
        String transition = host.call("Player", "addListener", "{\"eventName\":\"transition\"}");
        // play(1500) queues two 1.5 s tracks, a and b, and the call resolves once the player has
        // the queue.
        assertTrue(host.await(host.play(1500)).getBoolean("success"));
        JSONObject state = host.result("Player", "state", "{}");
        assertEquals("a", state.getString("id"));
        assertEquals(2, state.getInt("count"));
        host.await(played);
        // When a ends, the transition event carries the id of the new current item, b.
        assertEquals("b", host.await(transition).getJSONObject("data").getString("id"));
    }

    @Test
    public void pauseResumeAndSeekChangeTheState() throws Exception {
        String played = host.call("Player", "addListener", "{\"eventName\":\"play\"}");
        host.await(host.play(3000));
        host.await(played);
        host.result("Player", "pause", "{}");
        assertFalse(host.result("Player", "state", "{}").getBoolean("playing"));
        host.result("Player", "seek", "{\"position\":1200}");
        // While paused the position does not advance, so state reads exactly the 1200 ms just
        // sought to.
        assertEquals(1200, host.result("Player", "state", "{}").getLong("position"));
        host.result("Player", "resume", "{}");
        // Robolectric's sink plays faster than the stream comes, so playing flips back and forth:
        // the play event tells that resume started it again.
        host.await(played);
    }

    @Test
    public void effectsReportTheirEngineAndExternalOpensTheControlSession() throws Exception {
        // Kept until the service is up, then applied.
        host.result("Player", "setEffects", "{\"engine\":\"external\"}");
        host.await(host.play(300));
        // Applying the stored external config is seen as the last broadcast sent, one opening an
        // audio effect control session.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, sent.get(sent.size() - 1).getAction());

        JSONObject builtin = host.result("Player", "setEffects", "{\"engine\":\"builtin\",\"enabled\":true}");
        assertEquals("builtin", builtin.getString("engine"));
        // builtin reports no dynamics key, and leaving external sends the closing broadcast.
        assertFalse(builtin.has("dynamics"));
        assertEquals(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION, sent.get(sent.size() - 1).getAction());

        JSONObject system = host.result("Player", "setEffects", "{\"engine\":\"system\",\"enabled\":true}");
        assertEquals("system", system.getString("engine"));
        // The system engine reports dynamics, bass and virtualizer all as true here.
        assertTrue(system.getBoolean("dynamics") && system.getBoolean("bass") && system.getBoolean("virtualizer"));
    }

    @Test
    public void optionsSetTheFlagsAndTheNotificationButtons() throws Exception {
        host.await(host.play(300));
        host.result("Player", "setOptions", "{\"notifSeek\":true,\"notifClose\":false,\"stopOnTaskRemoved\":true,"
                + "\"pauseOnNoisy\":false,\"widgetBackground\":\"white\"}");
        assertTrue(PlaybackService.stopOnTaskRemoved);
        assertFalse(PlaybackService.pauseOnNoisy);
        assertEquals("white", NowPlayingWidget.background);
        // notifSeek on with notifClose off gives two media button preferences; the reverse setting
        // below gives one.
        assertEquals(2, PlaybackService.instance.session.getMediaButtonPreferences().size());
        host.result("Player", "setOptions", "{\"notifSeek\":false,\"notifClose\":true,\"stopOnTaskRemoved\":false,"
                + "\"pauseOnNoisy\":true,\"widgetBackground\":\"blur\"}");
        assertEquals(1, PlaybackService.instance.session.getMediaButtonPreferences().size());
    }

    @Test
    public void missingValuesReject() throws Exception {
        // play without tracks and seek without position both reject before reaching the player.
        assertFalse(host.await(host.call("Player", "play", "{}")).getBoolean("success"));
        assertFalse(host.await(host.call("Player", "seek", "{}")).getBoolean("success"));
    }
}
