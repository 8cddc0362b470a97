/*
 * Applies a configurable effects chain to interleaved 16-bit PCM as a Media3 audio processor.
 * setConfig builds a fresh Params from a JSON object and publishes it through a volatile field.
 * queueInput reads that snapshot once per buffer, recomputes filter coefficients only when the
 * snapshot reference changes, then runs every frame through the chain. onConfigure fixes sample
 * rate and channel count and forces recomputation, while onFlush and onReset clear the filter,
 * envelope and limiter state. Only the first two channels pass through EQ, shelf and compressor;
 * the limiter and clamp touch every channel.
 */
package cx.vkm.app;

import androidx.media3.common.C;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native audio effects chain, run inside the player pipeline as an AudioProcessor.
 *
 * Order: preamp → 10-band EQ → bass shelf → compressor
 * (two-band LP split) → stereo widener → limiter → output clamp.
 * 16-bit PCM in, 16-bit PCM out; config arrives as a JSON object.
 */
public final class FxProcessor extends BaseAudioProcessor {

    /**
     * Center frequencies in Hz of the ten peaking bands; the length also sizes the gain array, the
     * coefficient table and the per-band filter state.
     */
    static final float[] EQ_FREQ = {32, 63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};

    /**
     * One parsed configuration; defaults leave everything off, with unity pre and post gain, width
     * 1 and a limiter threshold of -2 dB, about 0.794 linear.
     */
    static final class Params {
        boolean on;
        boolean eqOn;
        double preGain = 1;
        double[] eq = new double[EQ_FREQ.length];
        boolean compOn;
        double compLow, compHigh;
        double bassDb;
        double width = 1;
        boolean limOn;
        double limThr = Math.pow(10, -0.1), limRatio = 10, limAtt = 1, limRel = 60, limPost = 1;
    }

    /**
     * Read once at the start of each queueInput, so a whole buffer is processed with one
     * consistent Params even if a new one is published meanwhile.
     */
    private volatile Params params = new Params();

    // ---- processing state ----
    private int rate = 44100;
    private int channels = 2;
    /**
     * Params whose coefficients are currently loaded; compared by reference, so any new snapshot
     * triggers recompute and null forces one.
     */
    private Params applied;

    /** biquad coefficients per EQ band: {b0,b1,b2,a1,a2} with a0 == 1. */
    private double[][] eqCoef = new double[EQ_FREQ.length][5];
    private double[] shelfCoef = new double[5];

    /** per band, per channel: {x1,x2,y1,y2}. */
    private double[][][] eqState = new double[EQ_FREQ.length][2][4];
    private double[][] shelfState = new double[2][4];
    /**
     * One-pole low-pass state for the compressor band split, sized for two channels, matching the
     * per-channel loop that stops after channel 1.
     */
    private final double[] lpState = new double[2];
    private final double[] envLow = new double[2], envHigh = new double[2];
    /**
     * Smoothed limiter gain shared by all channels, so every channel is reduced equally.
     */
    private double limGain = 1;

    /**
     * A null config or enabled false yields an all-off snapshot; any missing section or key falls
     * back to its opt default.
     */
    void setConfig(JSONObject cfg) {
        Params p = new Params();
        p.on = cfg != null && cfg.optBoolean("enabled", false);
        if (!p.on) { params = p; return; }

        JSONObject eq = cfg.optJSONObject("eq");
        JSONObject cmp = cfg.optJSONObject("compressor");
        JSONObject lim = cfg.optJSONObject("limiter");
        JSONObject pre = cfg.optJSONObject("preamp");
        JSONObject bass = cfg.optJSONObject("bass");
        JSONObject virt = cfg.optJSONObject("virtualizer");

        p.eqOn = eq != null && eq.optBoolean("on", false);
        JSONArray gains = eq != null ? eq.optJSONArray("gains") : null;
        // Largest positive boost in dB from EQ gains and the shelf estimate; starting at zero
        // means cuts never lessen the auto preamp attenuation.
        double peak = 0;
        for (int i = 0; i < EQ_FREQ.length; i++) {
            p.eq[i] = (p.eqOn && gains != null) ? gains.optDouble(i, 0) : 0;
            if (p.eqOn) peak = Math.max(peak, p.eq[i]);
        }
        if (bass != null && bass.optBoolean("on", false)) {
            double bv = bass.optDouble("value", 0);
            p.bassDb = 12.0 * (bv / 100.0);          // 12 dB at full scale
            peak = Math.max(peak, p.bassDb * 0.6);   // estimated boost from the shelf
        }
        p.compOn = cmp != null && cmp.optBoolean("on", false);
        if (p.compOn) {
            p.compLow = cmp.optDouble("bass", 0) / 100.0;
            p.compHigh = cmp.optDouble("treble", 0) / 100.0;
        }
        if (virt != null && virt.optBoolean("on", false)) {
            // Virtualizer value maps linearly to width: 0 leaves width at 1, 100 gives 1.8.
            p.width = 1 + (virt.optDouble("value", 0) / 100.0) * 0.8;
        }
        p.limOn = lim != null && lim.optBoolean("on", false);
        if (p.limOn) {
            // Threshold and post gain arrive in dB and are stored linear; ratio, attack and
            // release are floored so the gain exponent and time constants stay positive.
            p.limThr = Math.pow(10, lim.optDouble("threshold", -2) / 20.0);
            p.limRatio = Math.max(1, lim.optDouble("ratio", 10));
            p.limAtt = Math.max(0.1, lim.optDouble("attack", 1));
            p.limRel = Math.max(1, lim.optDouble("release", 60));
            p.limPost = Math.pow(10, lim.optDouble("postGain", 0) / 20.0);
        }
        double gainDb = 0;
        // Auto preamp cuts by the estimated peak, or half of it with lowAgc; a 6 dB EQ peak gives
        // preGain about 0.501, or about 0.708 with lowAgc.
        if (pre != null && pre.optBoolean("on", false) && pre.optBoolean("auto", true)) {
            gainDb = -peak * (pre.optBoolean("lowAgc", false) ? 0.5 : 1.0);
        }
        p.preGain = Math.pow(10, gainDb / 20.0);
        params = p; // publish (volatile) — audio thread recomputes on change
    }

    @Override
    protected AudioFormat onConfigure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        // queueInput reads and writes samples as shorts, so only 16-bit PCM is accepted.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw new UnhandledAudioFormatException(inputAudioFormat);
        }
        rate = inputAudioFormat.sampleRate;
        channels = inputAudioFormat.channelCount;
        applied = null; // force recompute
        return inputAudioFormat; // pass-through format
    }

    @Override protected void onFlush() { resetState(); }

    @Override protected void onReset() { resetState(); }

    private void resetState() {
        // Reallocated with at least two channel slots so the per-channel loop always has state for
        // each channel it handles.
        eqState = new double[EQ_FREQ.length][Math.max(2, channels)][4];
        shelfState = new double[Math.max(2, channels)][4];
        Arrays.fill(lpState, 0);
        Arrays.fill(envLow, 0);
        Arrays.fill(envHigh, 0);
        limGain = 1;
    }

    /**
     * Rebuilds all band coefficients, including zero-gain ones, plus the 105 Hz shelf at the
     * current rate, then records p as applied.
     */
    private void recompute(Params p) {
        for (int i = 0; i < EQ_FREQ.length; i++) peaking(eqCoef[i], EQ_FREQ[i], 1.1, p.eq[i]);
        lowShelf(shelfCoef, 105, p.bassDb);
        applied = p;
    }

    /** RBJ peaking EQ, normalized to a0 = 1. */
    private void peaking(double[] c, double freq, double q, double db) {
        // Frequencies at or above Nyquist are pulled to 90% of it; at 22050 Hz the 16000 Hz band
        // becomes 9922.5 Hz.
        double f = freq < rate / 2.0 ? freq : rate / 2.0 * 0.9;
        double a = Math.pow(10, db / 40);
        double w0 = 2 * Math.PI * f / rate;
        double alpha = Math.sin(w0) / (2 * q);
        double cosW = Math.cos(w0);
        // Zero dB gives a = 1, making numerator equal denominator, a flat response.
        double a0 = 1 + alpha / a;
        c[0] = (1 + alpha * a) / a0;
        c[1] = (-2 * cosW) / a0;
        c[2] = (1 - alpha * a) / a0;
        c[3] = (-2 * cosW) / a0;
        c[4] = (1 - alpha / a) / a0;
    }

    /** RBJ low shelf (shelf slope S = 1), normalized. */
    private void lowShelf(double[] c, double freq, double db) {
        double a = Math.pow(10, db / 40);
        double w0 = 2 * Math.PI * freq / rate;
        double cosW = Math.cos(w0);
        // This is 2·sqrt(A)·alpha with alpha = sin(w0)/2·sqrt(2), the slope-1 case.
        double twoSqrtAAlpha = 2 * Math.sqrt(a) * (Math.sin(w0) / 2 * Math.sqrt(2.0));
        double a0 = (a + 1) + (a - 1) * cosW + twoSqrtAAlpha;
        c[0] = a * ((a + 1) - (a - 1) * cosW + twoSqrtAAlpha) / a0;
        c[1] = 2 * a * ((a - 1) - (a + 1) * cosW) / a0;
        c[2] = a * ((a + 1) - (a - 1) * cosW - twoSqrtAAlpha) / a0;
        c[3] = -2 * ((a - 1) + (a + 1) * cosW) / a0;
        c[4] = ((a + 1) + (a - 1) * cosW - twoSqrtAAlpha) / a0;
    }

    private static double biquad(double[] c, double[] s, double x) {
        double y = c[0] * x + c[1] * s[0] + c[2] * s[1] - c[3] * s[2] - c[4] * s[3];
        s[1] = s[0]; s[0] = x;
        s[3] = s[2]; s[2] = y;
        return y;
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        int remaining = inputBuffer.remaining();
        if (remaining == 0) return;
        ByteBuffer out = replaceOutputBuffer(remaining);
        Params p = params;
        // When disabled, bytes are copied unaltered and all filter state is left untouched.
        if (!p.on) { out.put(inputBuffer); out.flip(); return; }
        if (applied != p) recompute(p);

        inputBuffer.order(ByteOrder.LITTLE_ENDIAN);
        out.order(ByteOrder.LITTLE_ENDIAN);
        // Two bytes per sample times channel count; 4096 bytes of stereo gives 1024 frames.
        int frames = remaining / (2 * channels);
        double[] in = new double[channels];

        // two-band compressor: one-pole split at 250 Hz feeding two env followers
        double compAttC = Math.exp(-1.0 / (rate * 0.010));   // per-frame env coefficients
        double compRelC = Math.exp(-1.0 / (rate * 0.150));
        // Limiter time constants from milliseconds; at 44100 Hz a 1 ms attack spans 44.1 samples,
        // a coefficient near 0.978.
        double limAttC = Math.exp(-1.0 / (p.limAtt / 1000.0 * rate));
        double limRelC = Math.exp(-1.0 / (p.limRel / 1000.0 * rate));
        // Coefficient for a 250 Hz one-pole low-pass; lo plus hi always sums back to the input
        // sample.
        double lpAlpha = 1 - Math.exp(-2 * Math.PI * 250 / rate);

        for (int f = 0; f < frames; f++) {
            // Samples are scaled to roughly -1..1 and the preamp applied before any filter.
            for (int c = 0; c < channels; c++) in[c] = inputBuffer.getShort() / 32768.0 * p.preGain;

            for (int c = 0; c < channels && c < 2; c++) {
                double s = in[c];
                if (p.eqOn) {
                    for (int b = 0; b < EQ_FREQ.length; b++) {
                        // Zero-gain bands are skipped, so their state stays frozen until the band
                        // becomes nonzero.
                        if (p.eq[b] != 0) s = biquad(eqCoef[b], eqState[b][c], s);
                    }
                }
                if (p.bassDb > 0) s = biquad(shelfCoef, shelfState[c], s);
                if (p.compOn) {
                    lpState[c] += lpAlpha * (s - lpState[c]);
                    double lo = lpState[c], hi = s - lo;
                    // Each band is compressed on its own and summed; with both amounts zero,
                    // compress returns its input and the sum equals s.
                    s = compress(lo, envLow, c, p.compLow, compAttC, compRelC)
                            + compress(hi, envHigh, c, p.compHigh, compAttC, compRelC);
                }
                in[c] = s;
            }

            // stereo widener (M/S)
            if (channels >= 2 && p.width != 1) {
                double l = in[0], r = in[1];
                // Mid is kept and side scaled by width; at 1.8 a hard-left frame (1, 0) becomes
                // (1.4, -0.4).
                double m = (l + r) * 0.5, sd = (l - r) * 0.5 * p.width;
                in[0] = m + sd; in[1] = m - sd;
            }

            if (p.limOn) {
                double peakL = 0;
                for (int c = 0; c < channels; c++) peakL = Math.max(peakL, Math.abs(in[c]));
                // A peak above threshold gets a gain mapping it to
                // threshold·(peak/threshold)^(1/ratio); threshold 0.5, ratio 10 and peak 1.0 give
                // 2^-0.9, about 0.536.
                double target = peakL > p.limThr
                        ? Math.pow(peakL / p.limThr, 1.0 / p.limRatio - 1.0)
                        : 1.0;
                // A falling target uses the attack coefficient, a rising one the release
                // coefficient, so reduction engages fast and recovers slowly.
                limGain = target < limGain
                        ? limGain * limAttC + (1 - limAttC) * target
                        : limGain * limRelC + (1 - limRelC) * target;
                for (int c = 0; c < channels; c++) in[c] *= limGain * p.limPost;
            }

            for (int c = 0; c < channels; c++) {
                // safety clamp (tanh knee just below full scale)
                double s = in[c];
                double sa = Math.abs(s), knee = 0.89;
                // Magnitudes above 0.89 are bent by tanh toward 1.0 without reaching it; an input
                // of 1.0 becomes about 0.974.
                if (sa > knee) s = Math.signum(s) * (Math.tanh((sa - knee) / 0.11) * 0.11 + knee);
                int v = Math.max(-32768, Math.min(32767, (int) Math.round(s * 32767)));
                out.putShort((short) v);
            }
        }
        // Marks all input consumed, including trailing bytes short of a full frame.
        inputBuffer.position(inputBuffer.limit());
        out.flip();
    }

    /**
     * Envelope follows |x| with kA rising and kR falling; amount 0..1 moves threshold from -10 to
     * -30 dB, ratio from 1 to 4 and makeup from 0 to 9 dB.
     */
    private static double compress(double x, double[] env, int c, double amount, double kA, double kR) {
        if (amount <= 0) return x;
        double a = Math.abs(x);
        env[c] = a > env[c]
                ? env[c] * kA + (1 - kA) * a
                : env[c] * kR + (1 - kR) * a;
        double thr = Math.pow(10, (-10 - amount * 20) / 20);
        double ratio = 3 * amount + 1;
        double makeup = Math.pow(10, (9 * amount) / 20);
        // With amount 0.5, threshold is 0.1, ratio 2.5 and makeup about 1.68; an envelope of 0.2
        // gives gain 2^-0.6, about 0.66.
        double gain = env[c] > thr ? Math.pow(env[c] / thr, 1.0 / ratio - 1.0) : 1.0;
        return x * gain * makeup;
    }
}
