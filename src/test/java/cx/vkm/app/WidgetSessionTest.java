/*
 * Checks the home screen widget and the media session with real playback driven through a Host.
 * Covered are the widget's default and playing views and its colors per background, and widget
 * taps that emit next and prev or open the app once the player is closed. Also covered are the
 * session's custom seek and close commands, and how task removal treats a playing service. The
 * play listener is added in setup so that each test can wait for playback to begin, and a 30 s
 * track keeps the player busy throughout.
 */
package cx.vkm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.session.MediaController;

import com.google.common.util.concurrent.ListenableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetSessionTest {
    Application app = RuntimeEnvironment.getApplication();
    Host host;
    String played;

    @Before
    public void start() throws Exception {
        host = new Host();
        played = host.call("Player", "addListener", "{\"eventName\":\"play\"}");
    }

    @After
    public void stop() { host.close(); }

    /**
     * These helpers read a TextView's text or color, and the resource id that the play button's
     * drawable was created from, out of a rendered widget view.
     */
    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }
    static int color(View v, int id) { return ((TextView) v.findViewById(id)).getCurrentTextColor(); }
    static int icon(View v) { return shadowOf(((ImageView) v.findViewById(R.id.w_play)).getDrawable()).getCreatedFromResId(); }

    @Test
    public void widgetShowsTheQueueOrTheDefault() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.bridge.getContext()));
        int id = widgets.createWidget(NowPlayingWidget.class, R.layout.widget_now_playing);
        // Before any playback the widget shows its default prompt and the play icon.
        assertEquals("Нажмите, чтобы открыть", text(widgets.getViewFor(id), R.id.w_artist));
        assertEquals(R.drawable.w_play, icon(widgets.getViewFor(id)));

        host.await(host.play(30000));
        host.await(played);
        // setOptions redraws the widget, so the view read next shows the current track on the
        // white background.
        host.result("Player", "setOptions", "{\"widgetBackground\":\"white\"}");
        View v = widgets.getViewFor(id);
        assertEquals("A", text(v, R.id.w_title));
        assertEquals("X", text(v, R.id.w_artist));
        // While playing, the button shows the pause icon.
        assertEquals(R.drawable.w_pause, icon(v));
        // A white background gives a dark title color; black below gives white.
        assertEquals(Color.rgb(20, 20, 22), color(v, R.id.w_title));
        host.result("Player", "setOptions", "{\"widgetBackground\":\"black\"}");
        assertEquals(Color.WHITE, color(widgets.getViewFor(id), R.id.w_title));
        // The background is static, so it is set back to blur for later tests in the same process.
        host.result("Player", "setOptions", "{\"widgetBackground\":\"blur\"}");
    }

    @Test
    public void widgetTapsGiveNextAndPrevOrOpenTheApp() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.bridge.getContext()));
        int id = widgets.createWidget(NowPlayingWidget.class, R.layout.widget_now_playing);
        String next = host.call("Player", "addListener", "{\"eventName\":\"next\"}");
        String prev = host.call("Player", "addListener", "{\"eventName\":\"prev\"}");
        host.await(host.play(30000));
        host.await(played);
        // Taps on the widget's next and prev buttons reach the page as next and prev events.
        widgets.getViewFor(id).findViewById(R.id.w_next).performClick();
        host.await(next);
        widgets.getViewFor(id).findViewById(R.id.w_prev).performClick();
        host.await(prev);

        host.service.get().closeFromNotification();
        host.pump(50);
        // Earlier started activities are cleared so that the assertion sees only the one the play
        // tap starts once the player is closed.
        shadowOf(app).clearNextStartedActivities();
        widgets.getViewFor(id).findViewById(R.id.w_play).performClick();
        host.pump(50);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void customCommandsSeekAndClose() throws Exception {
        String closed = host.call("Player", "addListener", "{\"eventName\":\"closed\"}");
        host.await(host.play(30000));
        host.await(played);
        host.result("Player", "pause", "{}");
        // The controller connects on the main looper, which pump runs until the connection
        // completes.
        ListenableFuture<MediaController> connecting = new MediaController.Builder(app, host.service.get().session.getToken())
                .setApplicationLooper(Looper.getMainLooper()).buildAsync();
        while (!connecting.isDone()) host.pump(10);
        MediaController controller = connecting.get();

        host.result("Player", "seek", "{\"position\":25000}");
        controller.sendCustomCommand(PlaybackService.CMD_FWD, Bundle.EMPTY);
        host.pump(100);
        // From a paused 25000 ms, the forward command leaves the position at 29500 ms.
        assertEquals(29500, host.result("Player", "state", "{}").getLong("position"));
        host.result("Player", "seek", "{\"position\":4000}");
        controller.sendCustomCommand(PlaybackService.CMD_BACK, Bundle.EMPTY);
        host.pump(100);
        // From 4000 ms, the back command goes to 0.
        assertEquals(0, host.result("Player", "state", "{}").getLong("position"));
        controller.sendCustomCommand(PlaybackService.CMD_CLOSE, Bundle.EMPTY);
        host.await(closed);
        // Close emits closed and empties the queue, so state reports a count of 0.
        assertEquals(0, host.result("Player", "state", "{}").getInt("count"));
        controller.release();
    }

    @Test
    public void taskRemovedKeepsAPlayingServiceUnlessAskedToStop() throws Exception {
        host.await(host.play(30000));
        host.await(played);
        PlaybackService s = host.service.get();
        s.onTaskRemoved(null);
        // By default, removing the task leaves the playing service running.
        assertFalse(shadowOf(s).isStoppedBySelf());

        PlaybackService.stopOnTaskRemoved = true;
        s.onTaskRemoved(null);
        PlaybackService.stopOnTaskRemoved = false;
        // With stopOnTaskRemoved set, the service stops itself and playWhenReady is cleared; the
        // static flag is reset right after so it does not leak into other tests.
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertFalse(s.player.getPlayWhenReady());
    }
}
