/*
 * Bridges the page's Player calls to the running PlaybackService and its ExoPlayer, and forwards
 * the service's events back to the page as plugin events. Every player touch is posted to the main
 * looper. play goes through withService, which starts the service and polls until its player
 * exists. add, pause, resume and seek go through onPlayer, which resolves without acting when
 * there is no player. Effect settings sent before the service is up wait in fx and are applied on
 * the first withService pass that finds the player, while setOptions writes static flags shared
 * with PlaybackService and NowPlayingWidget.
 */
package cx.vkm.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.exoplayer.ExoPlayer;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Joins the page to PlaybackService: player calls, effects and options go down, every emitted
 * event comes back as a plugin event. Player calls run on the main looper, the player's.
 */
@CapacitorPlugin(name = "Player")
public class PlayerPlugin extends Plugin {
    /** События, после которых виджет показывает другое. */
    static final List<String> WIDGET_EVENTS = Arrays.asList("play", "pause", "transition", "closed");

    /**
     * Posting everything to this handler keeps fx, starting and the widget statics on one thread;
     * the cover download thread only posts its result back here.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /** Effect config set before the service was up; applied when it starts. */
    JSONObject fx;
    /** A start was asked for and the service is not up yet. */
    boolean starting;

    /**
     * A player operation that may throw; run turns any exception it throws into a rejection of the
     * call.
     */
    interface Action { void run(ExoPlayer p) throws Exception; }

    @Override
    public void load() {
        // Sets the static callback the service reports events through; a later load replaces it.
        PlaybackService.events = (name, data) -> {
            // A payload that fails conversion is only logged, so the widget step below still runs
            // for that event.
            try { notifyListeners(name, JSObject.fromJSONObject(data)); }
            catch (Exception e) { Log.w(PlaybackService.TAG, "event", e); }
            // Only play, pause, transition and closed trigger the cover check and widget redraw,
            // posted to the main looper where loadCover reads the player.
            if (WIDGET_EVENTS.contains(name)) main.post(() -> { loadCover(); NowPlayingWidget.refresh(getContext()); });
        };
    }

    /** Runs a on the main looper once the service is up, starting it when it is not. */
    void withService(PluginCall call, Action a) {
        // Each pass re-reads PlaybackService.instance, so a service that came up between passes is
        // picked up on the next one.
        main.post(() -> {
            PlaybackService s = PlaybackService.instance;
            if (s == null || s.player == null) {
                // startService is sent only on the first failed pass; starting suppresses repeats
                // while the check is reposted every 20 ms, and the call stays pending meanwhile.
                if (!starting) getContext().startService(new Intent(getContext(), PlaybackService.class));
                starting = true;
                main.postDelayed(() -> withService(call, a), 20);
                return;
            }
            // Cleared once the player exists, so a later stop and restart sends startService
            // again.
            starting = false;
            // Pending effects are applied before the action, so a play asked for after setEffects
            // starts with them; clearing fx makes them apply once.
            if (fx != null) { s.applyEffects(fx); fx = null; }
            run(call, s.player, a);
        });
    }

    /** Runs a on the main looper with the player; before anything plays it only resolves. */
    void onPlayer(PluginCall call, Action a) {
        main.post(() -> {
            PlaybackService s = PlaybackService.instance;
            // With no service or player, run skips the action and still resolves, so a pause or
            // seek before any play succeeds as a no-op.
            run(call, s != null ? s.player : null, a);
        });
    }

    /**
     * Resolves with no data after the action succeeds, or rejects with the exception's message;
     * String.valueOf turns a null message into the text "null".
     */
    static void run(PluginCall call, ExoPlayer p, Action a) {
        try {
            if (p != null) a.run(p);
            call.resolve();
        } catch (Exception e) {
            call.reject(String.valueOf(e.getMessage()), e);
        }
    }

    /**
     * Builds one MediaItem per track object. An absent id or url becomes an empty string, an
     * absent title or artist becomes null, and a cover string becomes the artwork URI that
     * loadCover downloads later. A non-object element makes getJSONObject throw, which run reports
     * as a rejection.
     */
    static List<MediaItem> items(JSArray tracks) throws Exception {
        List<MediaItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            String cover = t.optString("cover", null);
            items.add(new MediaItem.Builder()
                    .setMediaId(t.optString("id"))
                    .setUri(t.optString("url"))
                    .setMediaMetadata(new MediaMetadata.Builder()
                            .setTitle(t.optString("title", null))
                            .setArtist(t.optString("artist", null))
                            .setArtworkUri(cover != null ? Uri.parse(cover) : null)
                            .build())
                    .build());
        }
        return items;
    }

    @PluginMethod
    public void play(PluginCall call) {
        JSArray tracks = call.getArray("tracks");
        if (tracks == null) { call.reject("tracks is required"); return; }
        // Index and position default to 0, so a call with only tracks starts the first track from
        // its beginning; position is in milliseconds.
        int index = call.getInt("index", 0);
        long position = call.getInt("position", 0);
        // Only play may start the service; items are built inside the action, so bad track data
        // rejects the call instead of throwing here.
        withService(call, p -> {
            // Replaces the whole queue; prepare then loads the start item, and play begins output
            // once it is ready.
            p.setMediaItems(items(tracks), index, position);
            p.prepare();
            p.play();
        });
    }

    @PluginMethod
    public void add(PluginCall call) {
        JSArray tracks = call.getArray("tracks");
        if (tracks == null) { call.reject("tracks is required"); return; }
        // Appends to the end of the current queue; with no player it resolves without adding
        // anything.
        onPlayer(call, p -> p.addMediaItems(items(tracks)));
    }

    @PluginMethod
    public void pause(PluginCall call) { onPlayer(call, ExoPlayer::pause); }

    @PluginMethod
    public void resume(PluginCall call) { onPlayer(call, ExoPlayer::play); }

    @PluginMethod
    public void seek(PluginCall call) {
        // Read as an Integer so that a missing position can be told apart from 0.
        Integer position = call.getInt("position");
        if (position == null) { call.reject("position is required"); return; }
        onPlayer(call, p -> p.seekTo(position));
    }

    @PluginMethod
    public void state(PluginCall call) {
        // Without a player it answers false, zeros and a null id, so the page can poll state
        // before anything plays.
        main.post(() -> {
            PlaybackService s = PlaybackService.instance;
            ExoPlayer p = s != null ? s.player : null;
            MediaItem item = p != null ? p.getCurrentMediaItem() : null;
            // getDuration gives C.TIME_UNSET until the current item's length is known; it is
            // reported as 0 in that case.
            long duration = p != null ? p.getDuration() : C.TIME_UNSET;
            JSObject r = new JSObject();
            r.put("playing", p != null && p.isPlaying());
            r.put("position", p != null ? p.getCurrentPosition() : 0);
            r.put("duration", duration != C.TIME_UNSET ? duration : 0);
            r.put("id", item != null ? item.mediaId : null);
            r.put("count", p != null ? p.getMediaItemCount() : 0);
            call.resolve(r);
        });
    }

    @PluginMethod
    public void setEffects(PluginCall call) {
        JSObject config = call.getData();
        main.post(() -> {
            PlaybackService s = PlaybackService.instance;
            // Without a service the config is stored and the call resolves with no data; only the
            // latest stored config survives, and withService applies it once the player is up.
            if (s == null) { fx = config; call.resolve(); return; }
            // With a service up, the JSONObject that applyEffects returns becomes the call's
            // result.
            try { call.resolve(JSObject.fromJSONObject(s.applyEffects(config))); }
            catch (Exception e) { call.reject(String.valueOf(e.getMessage()), e); }
        });
    }

    @PluginMethod
    public void setOptions(PluginCall call) {
        main.post(() -> {
            // Each flag keeps its current value when its key is absent, so a call may set any
            // subset of them.
            PlaybackService.handleFocus = call.getBoolean("handleFocus", PlaybackService.handleFocus);
            PlaybackService.pauseOnNoisy = call.getBoolean("pauseOnNoisy", PlaybackService.pauseOnNoisy);
            PlaybackService.notifClose = call.getBoolean("notifClose", PlaybackService.notifClose);
            PlaybackService.notifSeek = call.getBoolean("notifSeek", PlaybackService.notifSeek);
            PlaybackService.notifCover = call.getString("notifCover", PlaybackService.notifCover);
            PlaybackService.notifExplicit = call.getBoolean("notifExplicit", PlaybackService.notifExplicit);
            PlaybackService.notifFrom = call.getBoolean("notifFrom", PlaybackService.notifFrom);
            PlaybackService.stopOnTaskRemoved = call.getBoolean("stopOnTaskRemoved", PlaybackService.stopOnTaskRemoved);
            NowPlayingWidget.background = call.getString("widgetBackground", NowPlayingWidget.background);
            PlaybackService s = PlaybackService.instance;
            // A running service is told to reapply its options and rebuild its buttons; without
            // one, only the statics change.
            if (s != null) { s.applyOptions(); s.refreshButtons(); }
            // The widget redraws either way, so a new widgetBackground shows even when nothing is
            // playing.
            NowPlayingWidget.refresh(getContext());
            call.resolve();
        });
    }

    /** Обложка текущего трека для виджета: грузится в фоне, один раз на адрес. */
    void loadCover() {
        PlaybackService s = PlaybackService.instance;
        MediaItem item = s != null && s.player != null ? s.player.getCurrentMediaItem() : null;
        Uri uri = item != null ? item.mediaMetadata.artworkUri : null;
        // No current item or no artwork clears both the bitmap and its key, so the widget drops a
        // stale cover.
        if (uri == null) { NowPlayingWidget.art = null; NowPlayingWidget.artKey = null; return; }
        String key = uri.toString();
        // A key equal to the last request returns early, so repeated play and pause events fetch a
        // cover only once.
        if (key.equals(NowPlayingWidget.artKey)) return;
        // The key is set before the download starts, so events arriving during it do not start a
        // second fetch.
        NowPlayingWidget.artKey = key;
        // Reading from the network happens off the main looper; decodeStream returns null for data
        // it cannot decode.
        new Thread(() -> {
            try (InputStream in = new URL(key).openStream()) {
                Bitmap b = BitmapFactory.decodeStream(in);
                main.post(() -> {
                    // If the track changed during the download, artKey no longer matches and the
                    // older bitmap is dropped.
                    if (!key.equals(NowPlayingWidget.artKey)) return;
                    NowPlayingWidget.art = b;
                    NowPlayingWidget.refresh(getContext());
                });
            } catch (Exception e) { Log.w(PlaybackService.TAG, "cover", e); }
        }).start();
    }
}
