/*
 * Runs background music playback as a Media3 session service. One ExoPlayer sends its audio
 * through the FxProcessor in dsp and, via a shared audio session id, through Android audio
 * effects. A ForwardingPlayer exposed to the MediaSession turns next and previous requests into
 * events instead of queue moves. Player state changes, transitions, errors and notification
 * actions are reported through emit to the listener stored in the static events field. Static
 * flags are read only when notifButtons, onTaskRemoved or applyOptions run, so a change takes
 * effect on the next call to one of them. applyEffects picks one engine per call and drives dsp,
 * the system effect chain, or an external effect session.
 */
package cx.vkm.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.DynamicsProcessing;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The static instance field points at the live service from onCreate until onDestroy clears it.
 */
public class PlaybackService extends MediaSessionService {
    static final String TAG = "VKM.Playback";

    /**
     * Receives every event emitted here; while it is null, emit drops events silently.
     */
    static Events events;
    /**
     * Read only by applyOptions, as the audio-focus argument of setAudioAttributes.
     */
    static boolean handleFocus = true;
    /**
     * Read only when notifButtons builds the list; an existing session sees a change only after
     * refreshButtons.
     */
    static boolean notifClose = true;
    static String notifCover = "track";
    static boolean notifExplicit;
    static boolean notifFrom = true;
    /**
     * When true, notifButtons adds the 10-second back and forward buttons.
     */
    static boolean notifSeek;
    /**
     * Passed to setHandleAudioBecomingNoisy in applyOptions, which overrides the true given to the
     * builder.
     */
    static boolean pauseOnNoisy = true;
    /**
     * When false, onTaskRemoved keeps the service alive while play is requested.
     */
    static boolean stopOnTaskRemoved;

    /**
     * The action strings must match the cases in onCustomCommand; onConnect grants all three to
     * every controller.
     */
    static final SessionCommand CMD_CLOSE = new SessionCommand("vkm.close", Bundle.EMPTY);
    static final SessionCommand CMD_BACK = new SessionCommand("vkm.back10", Bundle.EMPTY);
    static final SessionCommand CMD_FWD = new SessionCommand("vkm.fwd10", Bundle.EMPTY);

    /** Центральные частоты полос эквалайзера, Гц. */
    static final float[] EQ_FREQ = {32f, 63f, 125f, 250f, 500f, 1000f, 2000f, 4000f, 8000f, 16000f};

    /**
     * Generated once in onCreate and shared by the player, the three OS effects and the external
     * control-session broadcasts, so all of them act on the same output.
     */
    int audioSession;
    BassBoost bass;
    DynamicsProcessing dp;
    ExoPlayer player;
    MediaSession session;
    Virtualizer virt;
    /**
     * Last config given to applyEffects; after the first call it is never null, because null input
     * is replaced by an empty object.
     */
    JSONObject fx = new JSONObject();
    /**
     * Installed as the only processor in the player's audio sink, so it sees all decoded audio.
     */
    final FxProcessor dsp = new FxProcessor();
    /**
     * applyEffects compares the requested engine with this value and opens or closes the external
     * session only when the value changes.
     */
    String engine = "builtin";

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // Every controller gets the single session built in onCreate.
        return session;
    }

    /** При свайпе из недавних играющий трек продолжает жить, если не задано stopOnTaskRemoved. */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // A swipe while play is requested and stopOnTaskRemoved is false returns here and playback
        // continues; when paused, or with the flag set, the service pauses and stops itself.
        if (player != null && player.getPlayWhenReady() && !stopOnTaskRemoved) return;
        if (player != null) player.pause();
        stopSelf();
    }

    /** Текущий экземпляр сервиса. */
    static PlaybackService instance;

    /**
     * The static field is copied into a local, so a reset to null between the check and the call
     * cannot throw. Listener exceptions are logged rather than thrown into player callbacks, and
     * null data becomes an empty object.
     */
    static void emit(String name, JSONObject data) {
        Events e = events;
        if (e != null) {
            try { e.emit(name, data != null ? data : new JSONObject()); }
            catch (Exception err) { Log.w(TAG, "emit", err); }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The id exists before the player is built, so the player and the effects can share it
        // from the start.
        audioSession = Util.generateAudioSessionIdV21(this);
        // Every HTTP stream uses a browser-like user agent, follows redirects across protocols
        // (for example http to https) and has 20-second connect and read timeouts.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/138.0.0.0 Safari/537.36")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(20000).setReadTimeoutMs(20000);

        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this) {
            @Override
            protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
                                               boolean enableAudioTrackPlaybackParams) {
                // The custom sink puts dsp into the processing chain; the playback-params setting
                // is forwarded as given.
                return new DefaultAudioSink.Builder(context)
                        .setAudioProcessors(new AudioProcessor[]{ dsp })
                        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                        .build();
            }
        };

        // Audio-focus handling and noisy pausing start enabled here, and applyOptions at the end
        // of onCreate re-applies both from the static flags. The network wake mode keeps the CPU
        // and Wi-Fi awake while streaming.
        player = new ExoPlayer.Builder(this, renderers)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this)
                        .setDataSourceFactory(new DefaultDataSource.Factory(this, http)))
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build();

        player.setAudioSessionId(audioSession);

        player.addListener(new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                // isPlaying also turns false during buffering stalls, so a pause event can be
                // emitted without the user pausing.
                emit(isPlaying ? "play" : "pause", null);
            }
            @Override public void onPlaybackStateChanged(int state) {
                // STATE_IDLE emits nothing.
                if (state == Player.STATE_ENDED) emit("ended", null);
                else if (state == Player.STATE_BUFFERING) emit("buffering", null);
                else if (state == Player.STATE_READY) emit("ready", null);
            }
            @Override public void onMediaItemTransition(MediaItem item, int reason) {
                // На каждом переходе подчищаем очередь ниже текущего трека.
                if (item == null || reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) return;
                JSONObject d = new JSONObject();
                try {
                    d.put("id", item.mediaId); d.put("reason", reason);
                } catch (Exception ignore) {}
                emit("transition", d);
                // Trimming is posted to the main looper, so it runs after this callback returns
                // instead of changing the playlist inside it. Example: at index 3, items 0 to 2
                // are removed and the current track becomes index 0.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The service may be destroyed before the posted task runs.
                    if (player == null) return;
                    int idx = player.getCurrentMediaItemIndex();
                    if (idx > 0) player.removeMediaItems(0, idx);
                });
            }
            @Override public void onPlayerError(PlaybackException error) {
                JSONObject d = new JSONObject();
                try {
                    // Only the error code name is sent, not the exception's message text.
                    d.put("message", error.getErrorCodeName());
                } catch (Exception ignore) {}
                emit("error", d);
            }
        });

        // Переключение треков — лишь сообщение наверх.
        ForwardingPlayer forwarding = new ForwardingPlayer(player) {
            // All four skip commands are advertised even when no neighbouring item exists, so
            // controllers and the notification keep showing next and previous.
            @Override public Player.Commands getAvailableCommands() {
                return super.getAvailableCommands().buildUpon()
                        .add(COMMAND_SEEK_TO_NEXT).add(COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                        .add(COMMAND_SEEK_TO_PREVIOUS).add(COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM).build();
            }
            @Override public boolean isCommandAvailable(int command) {
                if (command == COMMAND_SEEK_TO_NEXT || command == COMMAND_SEEK_TO_NEXT_MEDIA_ITEM
                        || command == COMMAND_SEEK_TO_PREVIOUS || command == COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM) return true;
                return super.isCommandAvailable(command);
            }
            // Skips never move within the player's queue; the event listener decides what plays
            // next.
            @Override public void seekToNext() { emit("next", null); }
            @Override public void seekToNextMediaItem() { emit("next", null); }
            @Override public void seekToPrevious() { emit("prev", null); }
            @Override public void seekToPreviousMediaItem() { emit("prev", null); }
        };

        Intent launch = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Android 12 and later require a mutability flag on PendingIntents; SINGLE_TOP reuses an
        // activity already on top instead of stacking another one.
        PendingIntent pi = PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        session = new MediaSession.Builder(this, forwarding)
                .setSessionActivity(pi)
                .setCallback(new MediaSession.Callback() {
                    @Override public MediaSession.ConnectionResult onConnect(
                            MediaSession s, MediaSession.ControllerInfo controller) {
                        // Each controller gets the default commands plus the three custom ones,
                        // along with the current notification buttons.
                        SessionCommands commands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS
                                .buildUpon().add(CMD_CLOSE).add(CMD_BACK).add(CMD_FWD).build();
                        return new MediaSession.ConnectionResult.AcceptedResultBuilder(s)
                                .setAvailableSessionCommands(commands)
                                .setMediaButtonPreferences(notifButtons())
                                .build();
                    }
                    @Override public ListenableFuture<SessionResult>
                    onCustomCommand(MediaSession s, MediaSession.ControllerInfo controller,
                                    SessionCommand command, Bundle args) {
                        // With no player the command is ignored, yet success is still returned;
                        // unknown actions also return success.
                        if (player != null) {
                            long pos = player.getCurrentPosition();
                            long dur = player.getDuration();
                            switch (command.customAction) {
                                case "vkm.close": closeFromNotification(); break;
                                // Example: at 4 s, back goes to 0 instead of -6 s.
                                case "vkm.back10": player.seekTo(Math.max(0, pos - 10_000)); break;
                                // Example: at 175 s of a 180 s track, forward lands at 179.5 s
                                // instead of past the end. With an unknown duration (C.TIME_UNSET
                                // is negative), the 10 s is added unclamped.
                                case "vkm.fwd10": player.seekTo(dur > 0 ? Math.min(dur - 500, pos + 10_000) : pos + 10_000); break;
                            }
                        }
                        return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
                    }
                })
                .build();

        // With the initial empty fx the engine stays builtin, so this creates no OS effects and
        // hands dsp the empty config.
        applyEffects(fx);
        applyOptions();
    }

    @Override
    public void onDestroy() {
        releaseEffects();
        // Effects and the external session are closed first; the session is then released before
        // the player it wraps.
        if ("external".equals(engine)) externalSession(false);
        if (session != null) { session.release(); session = null; }
        if (player != null) { player.release(); player = null; }
        instance = null;
        super.onDestroy();
    }

    // ---- эффекты: встроенный FxProcessor (по умолч.) /
    // стандартные AudioEffect Android (эквалайзер ОС) / открытый контроль
    // сеанса для сторонних ----

    void externalSession(boolean open) {
        // Broadcasts open or close for this audio session, so effect apps can attach to or detach
        // from this output; any failure is only logged.
        try {
            Intent i = new Intent(open
                    ? AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION
                    : AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
            i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSession);
            i.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
            i.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
            sendBroadcast(i);
        } catch (Throwable t) { Log.w(TAG, "external fx", t); }
    }

    /**
     * Only applyEffects calls this, for the system engine, when none of the three effects exists.
     * Each effect is created independently, so a device lacking one still gets the others, and a
     * failed creation leaves that field null.
     */
    void initEffects() {
        // Цепочка DynamicsProcessing: preEQ (эквалайзер) + компрессор (mbc) + лимитер.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The config fixes the band counts: one preEQ band per EQ_FREQ entry and 2
                // compressor bands, both used as indexes in applyEffects. Changing the length of
                // EQ_FREQ changes the preEQ band count too.
                DynamicsProcessing.Config config = new DynamicsProcessing.Config.Builder(
                        DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
                        /* channels */ 2,
                        /* preEq */ true, EQ_FREQ.length,
                        /* mbc */ true, /* mbcBands */ 2,
                        /* postEq */ false, /* postEqBands */ 0,
                        /* limiter */ true)
                        .build();
                // Priority 0 on audioSession attaches the effect to the player's output.
                dp = new DynamicsProcessing(0, audioSession, config);
            }
        } catch (Throwable t) {
            Log.w(TAG, "DynamicsProcessing недоступен", t);
            dp = null;
        }
        try { bass = new BassBoost(0, audioSession); } catch (Throwable t) { bass = null; }
        try { virt = new Virtualizer(0, audioSession); } catch (Throwable t) { virt = null; }
    }

    /**
     * All three fields are nulled even if a release throws, so initEffects can recreate them
     * later.
     */
    void releaseEffects() {
        try { if (dp != null) dp.release(); } catch (Throwable ignore) {}
        try { if (bass != null) bass.release(); } catch (Throwable ignore) {}
        try { if (virt != null) virt.release(); } catch (Throwable ignore) {}
        dp = null; bass = null; virt = null;
    }

    /**
     * Does nothing before the player exists or after onDestroy.
     */
    void applyOptions() {
        if (player == null) return;
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), handleFocus);
        player.setHandleAudioBecomingNoisy(pauseOnNoisy);
    }

    /**
     * Применяет полную цепочку эффектов.
     * Возвращает, какие блоки удалось поднять на этом устройстве.
     */
    JSONObject applyEffects(JSONObject o) {
        // fx is stored before any branch, so it holds the latest request for every engine.
        fx = o != null ? o : new JSONObject();

        JSONObject applied = new JSONObject();
        // Перед любыми ветками: если движок сменился — отпускаем/открываем
        // внешнюю сессию, и чистим нативные эффекты ОС, если движок не «system».
        String newEngine = fx.optString("engine", "builtin");
        // Example: builtin to external opens the session, external to system closes it, and asking
        // for the same engine twice sends nothing.
        if (!newEngine.equals(engine)) {
            if ("external".equals(engine)) externalSession(false);
            if ("external".equals(newEngine)) externalSession(true);
            engine = newEngine;
        }
        try { applied.put("engine", engine); } catch (Exception ignore) {}
        // Any engine other than system (builtin, external or an unrecognized name) frees the OS
        // effects, and dsp gets the config only for builtin. The result then holds only the engine
        // key.
        if (!"system".equals(engine)) {
            releaseEffects();
            dsp.setConfig("builtin".equals(engine) ? fx : null);
            return applied;
        }
        dsp.setConfig(null); // движок «системный» — встроенный процессор не нужен
        // OS effects are created on the first system call and kept until another engine or
        // onDestroy releases them.
        if (dp == null && bass == null && virt == null) initEffects();

        boolean enabled = fx.optBoolean("enabled", false);
        JSONObject eq = fx.optJSONObject("eq");
        JSONObject comp = fx.optJSONObject("compressor");
        JSONObject lim = fx.optJSONObject("limiter");
        JSONObject pre = fx.optJSONObject("preamp");

        // Each block needs the master enabled flag and its own on flag; a missing object counts as
        // off.
        boolean eqOn = enabled && eq != null && eq.optBoolean("on", false);
        boolean compOn = enabled && comp != null && comp.optBoolean("on", false);
        boolean limOn = enabled && lim != null && lim.optBoolean("on", false);
        boolean preOn = enabled && pre != null && pre.optBoolean("on", false);

        JSONArray gains = eq != null ? eq.optJSONArray("gains") : null;

        // Авто-предусилитель: глушим вход на величину самого большого
        // активного подъёма (EQ или компрессор), чтобы не уйти в клип.
        // lowAgc вдвое ослабляет это приглушение.
        double headroom = 0;
        // auto defaults to true when the preamp object lacks it.
        if (preOn && pre.optBoolean("auto", true)) {
            if (eqOn && gains != null) {
                for (int i = 0; i < EQ_FREQ.length; i++) {
                    headroom = Math.max(headroom, gains.optDouble(i, 0));
                }
            }
            // The 0.12 factor equals the compressor post-gain set below (12 dB × value/100).
            // Example: an EQ maximum of 6 dB and compressor bass 50 give 6 dB of headroom, so the
            // input gain is -6 dB, or -3 dB with lowAgc. Headroom starts at 0, so EQ cuts never
            // raise the gain.
            if (compOn) headroom = Math.max(headroom, Math.max(
                    comp.optDouble("bass", 0), comp.optDouble("treble", 0)) * 0.12);
        }
        double preGainDb = preOn && pre.optBoolean("auto", true)
                ? -headroom * (pre.optBoolean("lowAgc", false) ? 0.5 : 1.0)
                : 0;

        try {
            if (dp != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Band settings are rewritten below whether or not the whole chain is enabled.
                dp.setEnabled(enabled);
                // Both channels get identical settings; the count 2 matches the channel count in
                // initEffects.
                for (int ch = 0; ch < 2; ch++) {
                    dp.setInputGainbyChannel(ch, (float) preGainDb);

                    // 1) EQ — блок preEQ, 10 полос октавной сетки, гейн в дБ
                    DynamicsProcessing.Eq preEq = dp.getPreEqByChannelIndex(ch);
                    preEq.setEnabled(eqOn);
                    for (int i = 0; i < EQ_FREQ.length; i++) {
                        DynamicsProcessing.EqBand band = preEq.getBand(i);
                        // Граница полосы — геометрическое среднее между
                        // этой и следующей полосой, у последней — потолок.
                        float cutoff = (i + 1) < EQ_FREQ.length
                                ? (float) Math.sqrt(EQ_FREQ[i] * EQ_FREQ[i + 1])
                                : 20000f;
                        // Example: band 0 reaches sqrt(32 × 63) ≈ 44.9 Hz, and band 9 reaches
                        // 20000 Hz.
                        band.setCutoffFrequency(cutoff);
                        // Missing gains read as 0 dB, and bands that are off are set to 0 dB.
                        band.setGain(eqOn && gains != null ? (float) gains.optDouble(i, 0) : 0f);
                        band.setEnabled(eqOn);
                    }
                    // The edited band settings take effect by writing the Eq back for this
                    // channel.
                    dp.setPreEqByChannelIndex(ch, preEq);

                    // 2) Компрессор — mbc: бас (нижняя полоса) + трёбл (верхняя);
                    // компрессия давит, пост-гейн поднимает уровень обратно
                    DynamicsProcessing.Mbc mbc = dp.getMbcByChannelIndex(ch);
                    mbc.setEnabled(compOn);
                    // Values are read even with compression off, so the bands stay configured.
                    double cb = comp != null ? comp.optDouble("bass", 0) : 0;
                    double ct = comp != null ? comp.optDouble("treble", 0) : 0;
                    double[] band = { cb, ct };
                    float[] cutB = { 250f, 20000f };
                    for (int i = 0; i < 2; i++) {
                        DynamicsProcessing.MbcBand b = mbc.getBand(i);
                        b.setEnabled(compOn);
                        b.setCutoffFrequency(cutB[i]);
                        // Example: value 50 gives t 0.5, so threshold -20 dB, ratio 2.5:1 and
                        // post-gain 6 dB. Value 0 gives -10 dB, 1:1 and 0 dB; value 100 gives -30
                        // dB, 4:1 and 12 dB. The lower band ends at 250 Hz.
                        double t = band[i] / 100.0;
                        b.setThreshold((float) (-10 - 20 * t));   // мягкий порог при малом эффекте
                        b.setRatio((float) (1 + 3 * t));          // до 4:1 при максимуме
                        b.setAttackTime(10f);
                        b.setReleaseTime(150f);
                        b.setPostGain((float) (12 * t));
                    }
                    dp.setMbcByChannelIndex(ch, mbc);

                    // 3) Лимитер — потолок, не даёт клиппить (+ постгейн по желанию)
                    DynamicsProcessing.Limiter limiter = dp.getLimiterByChannelIndex(ch);
                    limiter.setEnabled(limOn);
                    // Without a limiter object only the enabled state changes, and earlier
                    // parameters stay. The defaults are attack 1 ms, release 60 ms, ratio 10,
                    // threshold -2 dB and post-gain 0.
                    if (lim != null) {
                        limiter.setAttackTime((float) lim.optDouble("attack", 1));
                        limiter.setReleaseTime((float) lim.optDouble("release", 60));
                        limiter.setRatio((float) lim.optDouble("ratio", 10));
                        limiter.setThreshold((float) lim.optDouble("threshold", -2));
                        limiter.setPostGain((float) lim.optDouble("postGain", 0));
                    }
                    dp.setLimiterByChannelIndex(ch, limiter);
                }
                // dynamics is true only if every call above succeeded; any exception sets it to
                // false.
                applied.put("dynamics", true);
            } else {
                applied.put("dynamics", false);
            }
        } catch (Throwable t) {
            Log.w(TAG, "dp", t);
            try { applied.put("dynamics", false); } catch (Exception ignore) {}
        }

        try {
            JSONObject b = fx.optJSONObject("bass");
            // The value is scaled ×10 into the 0–1000 strength range and capped at 1000; for
            // example 50 becomes 500 and 150 becomes 1000.
            int s = (b != null && b.optBoolean("on", false)) ? b.optInt("value", 0) * 10 : 0;
            // Strength is set only while the effect is enabled with a positive value. The bass key
            // reports whether the effect exists, not whether it is on.
            if (bass != null) { bass.setEnabled(enabled && s > 0); if (enabled && s > 0) bass.setStrength((short) Math.min(1000, s)); }
            applied.put("bass", bass != null);
        } catch (Throwable t) { Log.w(TAG, "bass", t); }

        try {
            JSONObject v = fx.optJSONObject("virtualizer");
            // Uses the same scaling, cap and reporting as the bass boost above.
            int s = (v != null && v.optBoolean("on", false)) ? v.optInt("value", 0) * 10 : 0;
            if (virt != null) { virt.setEnabled(enabled && s > 0); if (enabled && s > 0) virt.setStrength((short) Math.min(1000, s)); }
            applied.put("virtualizer", virt != null);
        } catch (Throwable t) { Log.w(TAG, "virt", t); }

        return applied;
    }

    // Виджет переключает треки так же, как системные кнопки: лишь сообщение наверх.
    void skipNext() { emit("next", null); }
    void skipPrev() { emit("prev", null); }

    // ---- шторка: кнопки закрытия и перемотки (можно отключить) ----

    List<CommandButton> notifButtons() {
        // The close button comes first, then back and forward, all in the overflow slot.
        ImmutableList.Builder<CommandButton> buttons = ImmutableList.builder();
        if (notifClose) {
            buttons.add(new CommandButton.Builder(CommandButton.ICON_UNDEFINED)
                    .setCustomIconResId(R.drawable.ic_notif_close)
                    .setDisplayName("Закрыть")
                    .setSessionCommand(CMD_CLOSE)
                    .setSlots(CommandButton.SLOT_OVERFLOW)
                    .build());
        }
        if (notifSeek) {
            buttons.add(new CommandButton.Builder(CommandButton.ICON_SKIP_BACK_10)
                    .setDisplayName("Назад на 10 с")
                    .setSessionCommand(CMD_BACK)
                    .setSlots(CommandButton.SLOT_OVERFLOW)
                    .build());
            buttons.add(new CommandButton.Builder(CommandButton.ICON_SKIP_FORWARD_10)
                    .setDisplayName("Вперёд на 10 с")
                    .setSessionCommand(CMD_FWD)
                    .setSlots(CommandButton.SLOT_OVERFLOW)
                    .build());
        }
        return buttons.build();
    }

    void refreshButtons() {
        // Pushes a fresh list to connected controllers after notifClose or notifSeek changes; does
        // nothing before the session exists.
        if (session != null) session.setMediaButtonPreferences(notifButtons());
    }

    void closeFromNotification() {
        if (player == null) return;
        // Pausing, stopping and clearing the queue leave the notification with nothing to resume;
        // the service itself keeps running, and the closed event lets the listener react.
        player.pause();
        player.stop();
        player.clearMediaItems();
        emit("closed", null);
    }

    /**
     * A single callback receives every event name; data is never null when delivered through emit.
     */
    interface Events {
        void emit(String name, JSONObject data);
    }
}
