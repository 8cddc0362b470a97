/*
 * Renders a home-screen widget for whatever the PlaybackService player holds: title, artist,
 * cover, a play/pause icon and prev/play/next buttons over a styled background. refresh reads the
 * shared PlaybackService.instance, builds one RemoteViews and applies it to every placed instance;
 * onUpdate simply delegates to it. Button taps return as broadcasts to onReceive, which drives the
 * player or opens MainActivity when no queue exists. The static art, artKey and background fields
 * are shared state that refresh reads, and refresh clears art and artKey once the queue is empty.
 */
package cx.vkm.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.RemoteViews;

import androidx.media3.common.MediaMetadata;

public class NowPlayingWidget extends AppWidgetProvider {
    static final String A_PREV = "cx.vkm.app.WIDGET_PREV";
    static final String A_PLAY = "cx.vkm.app.WIDGET_PLAY";
    static final String A_NEXT = "cx.vkm.app.WIDGET_NEXT";
    /**
     * Selects the fill in refresh; any value the switch does not name falls into the blur branch.
     */
    static String background = "blur"; // blur | cover | white | dark | black

    // обложка текущего трека и её ключ
    static Bitmap art = null;
    static Object artKey = null;

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] appWidgetIds) {
        refresh(ctx);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The superclass call comes first so standard widget broadcasts still reach onUpdate; only
        // the three custom actions are handled below.
        super.onReceive(ctx, intent);
        String action = intent.getAction();
        if (A_PREV.equals(action) || A_PLAY.equals(action) || A_NEXT.equals(action)) {
            PlaybackService s = PlaybackService.instance;
            // A tap acts on the player only with a non-empty queue; otherwise the same tap
            // launches the app.
            if (s != null && s.player != null && s.player.getMediaItemCount() != 0) {
                if (A_PLAY.equals(action)) {
                    if (s.player.isPlaying()) s.player.pause(); else s.player.play();
                } else if (A_NEXT.equals(action)) {
                    s.skipNext();
                } else {
                    s.skipPrev();
                }
            } else {
                // нет активного плеера — открываем приложение
                openApp(ctx);
            }
        }
    }

    static void openApp(Context ctx) {
        // NEW_TASK is required because a receiver context is not an activity; SINGLE_TOP reuses an
        // instance already on top.
        ctx.startActivity(new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    private static PendingIntent action(Context ctx, String a, int rc) {
        Intent i = new Intent(ctx, NowPlayingWidget.class).setAction(a);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent;
        // FLAG_IMMUTABLE keeps the receiving side from altering the intent.
        return PendingIntent.getBroadcast(ctx, rc, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void refresh(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, NowPlayingWidget.class));
        // With no placed widgets it returns before the cover is cleared, so art survives until a
        // widget exists.
        if (ids == null || ids.length == 0) return;
        PlaybackService s = PlaybackService.instance;
        String title = "KoroMusic", artist = "Нажмите, чтобы открыть";
        boolean playing = false;
        if (s != null && s.player != null && s.player.getMediaItemCount() > 0) {
            MediaMetadata m = s.player.getMediaMetadata();
            // An empty title keeps the default name, but a null artist becomes an empty string
            // rather than the hint text.
            if (m.title != null && m.title.length() > 0) title = m.title.toString();
            artist = m.artist != null ? m.artist.toString() : "";
            // playWhenReady also counts, so the pause icon shows while playback is requested but
            // not yet running, e.g. buffering.
            playing = s.player.isPlaying() || s.player.getPlayWhenReady();
        } else {
            // ничего не играет / очередь чиста — снимаем обложку и возвращаем дефолтный вид
            art = null;
            artKey = null;
        }

        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_now_playing);
        rv.setTextViewText(R.id.w_title, title);
        rv.setTextViewText(R.id.w_artist, artist);
        rv.setImageViewResource(R.id.w_play, playing ? R.drawable.w_pause : R.drawable.w_play);
        if (art != null) {
            rv.setImageViewBitmap(R.id.w_art, art);
        } else {
            rv.setImageViewResource(R.id.w_art, R.mipmap.ic_launcher_round);
        }

        // фон и палитра по выбранному стилю
        boolean white = "white".equals(background);
        // Only the white style uses dark text; all other styles use white text and a translucent
        // white subtitle.
        int fg = white ? Color.rgb(20, 20, 22) : Color.WHITE;
        int fgSub = white ? Color.argb(170, 20, 20, 22) : Color.argb(190, 255, 255, 255);
        Bitmap bg = null;
        int solid;
        switch (background) {
            case "white": solid = Color.WHITE; break;
            case "black": solid = Color.BLACK; break;
            case "dark":  solid = Color.rgb(28, 28, 30); break;
            // Cover uses the darkened average colour of the art, falling back to the dark grey
            // when there is none.
            case "cover": solid = (art != null) ? coverColor(art) : Color.rgb(28, 28, 30); break;
            case "blur":
            default:      solid = Color.rgb(28, 28, 30); if (art != null) bg = blurred(art); break;
        }
        if (bg != null) rv.setImageViewBitmap(R.id.w_bg, bg);
        else {
            // Solid styles still go through w_bg as a bitmap, a tiny 4x4 fill, so the same view
            // serves both cases.
            Bitmap solidBmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            solidBmp.eraseColor(solid);
            rv.setImageViewBitmap(R.id.w_bg, solidBmp);
        }
        rv.setTextColor(R.id.w_title, fg);
        rv.setTextColor(R.id.w_artist, fgSub);
        // красим кнопки в цвет заголовка
        for (int id : new int[]{R.id.w_prev, R.id.w_play, R.id.w_next}) rv.setInt(id, "setColorFilter", fg);

        rv.setOnClickPendingIntent(R.id.w_prev, action(ctx, A_PREV, 1));
        rv.setOnClickPendingIntent(R.id.w_play, action(ctx, A_PLAY, 2));
        rv.setOnClickPendingIntent(R.id.w_next, action(ctx, A_NEXT, 3));

        Intent open = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The info area and the cover both open the app; codes 4 and 5 give them separate
        // PendingIntents.
        rv.setOnClickPendingIntent(R.id.w_info, PendingIntent.getActivity(ctx, 4, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        rv.setOnClickPendingIntent(R.id.w_art, PendingIntent.getActivity(ctx, 5, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // One RemoteViews goes to all ids, so every instance shows identical content.
        mgr.updateAppWidget(ids, rv);
    }

    // мягко размытый и притушенный вариант обложки
    static Bitmap blurred(Bitmap src) {
        // Shrinking to 6x6 and stretching back to 320x120 with filtering smears 36 samples into a
        // blur without a kernel; copy makes the result mutable for the Canvas.
        Bitmap small = Bitmap.createScaledBitmap(src, 6, 6, true);
        Bitmap out = Bitmap.createScaledBitmap(small, 320, 120, true).copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(out);
        // Black at alpha 110 of 255, about 43 percent, dims the image so white text stays
        // readable.
        Paint p = new Paint(); p.setColor(Color.argb(110, 0, 0, 0));
        c.drawRect(0, 0, out.getWidth(), out.getHeight(), p);
        return out;
    }

    // средний цвет обложки, затемнённый для заливки
    static int coverColor(Bitmap src) {
        // Filtered scaling to a single pixel yields an approximate average colour.
        Bitmap one = Bitmap.createScaledBitmap(src, 1, 1, true);
        int c = one.getPixel(0, 0);
        // Each channel is scaled by 0.55 and alpha dropped, so (200, 100, 50) becomes opaque (110,
        // 55, 27).
        return Color.rgb((int) (Color.red(c) * 0.55), (int) (Color.green(c) * 0.55), (int) (Color.blue(c) * 0.55));
    }
}
