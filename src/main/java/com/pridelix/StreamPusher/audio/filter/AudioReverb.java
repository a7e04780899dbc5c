package com.pridelix.StreamPusher.audio.filter;

/**
 * Reverb over interleaved 16-bit PCM, in the Freeverb manner: per channel four damped comb
 * filters in parallel, then two all-pass filters in series, mixed with the dry signal. One
 * instance per process, held in static state like AudioResampler. The level (1..5: larger room,
 * longer decay, more wet signal) is kept across release and init.
 */
public final class AudioReverb {

    private static final int[] COMB_TUNING = {1116, 1188, 1277, 1356};

    private static final int[] ALLPASS_TUNING = {556, 441};

    /** Delay added to every line of each further channel, so channels decorrelate. */
    private static final int STEREO_SPREAD = 23;

    private static final float INPUT_GAIN = 0.03f;

    private static int level = 1;

    private static boolean enabled = false;

    private static int channels = 0;

    /** [channel][filter] delay lines, their indexes, and each comb's low-pass state. */
    private static float[][][] combs;

    private static int[][] combIndex;

    private static float[][] combStore;

    private static float[][][] allpasses;

    private static int[][] allpassIndex;

    private AudioReverb() {
    }

    public static synchronized void init(AudioFormat format) {
        channels = format.channelNum;
        float scale = format.sampleRate / 44100f;
        combs = new float[channels][COMB_TUNING.length][];
        combIndex = new int[channels][COMB_TUNING.length];
        combStore = new float[channels][COMB_TUNING.length];
        allpasses = new float[channels][ALLPASS_TUNING.length][];
        allpassIndex = new int[channels][ALLPASS_TUNING.length];
        for (int c = 0; c < channels; c++) {
            for (int i = 0; i < COMB_TUNING.length; i++) {
                combs[c][i] = new float[Math.max(1, (int) ((COMB_TUNING[i] + c * STEREO_SPREAD) * scale))];
            }
            for (int i = 0; i < ALLPASS_TUNING.length; i++) {
                allpasses[c][i] = new float[Math.max(1, (int) ((ALLPASS_TUNING[i] + c * STEREO_SPREAD) * scale))];
            }
        }
        enabled = true;
    }

    public static synchronized boolean isEnabled() {
        return enabled;
    }

    public static synchronized void setLevel(int newLevel) {
        level = newLevel;
    }

    /**
     * Reads samplesPerChannel interleaved frames from in[off..] and writes the result to out[0..].
     * Returns the bytes written, or 0 when disabled or out is too small (the caller then passes
     * the frame on unchanged).
     */
    public static synchronized int process(byte[] in, int off, int samplesPerChannel, byte[] out) {
        int size = samplesPerChannel * channels * 2;
        if (!enabled || size > out.length) {
            return 0;
        }
        float feedback = 0.70f + 0.035f * (level - 1);
        float damp = 0.45f - 0.05f * (level - 1);
        float wet = 0.3f * level;
        for (int n = 0, pos = 0; n < samplesPerChannel; n++) {
            for (int c = 0; c < channels; c++, pos += 2) {
                float x = (short) ((in[off + pos] & 0xFF) | (in[off + pos + 1] << 8));
                float input = x * INPUT_GAIN;
                float y = 0;
                for (int i = 0; i < COMB_TUNING.length; i++) {
                    float[] line = combs[c][i];
                    int k = combIndex[c][i];
                    float delayed = line[k];
                    combStore[c][i] = delayed * (1 - damp) + combStore[c][i] * damp;
                    line[k] = input + combStore[c][i] * feedback;
                    combIndex[c][i] = (k + 1) % line.length;
                    y += delayed;
                }
                for (int i = 0; i < ALLPASS_TUNING.length; i++) {
                    float[] line = allpasses[c][i];
                    int k = allpassIndex[c][i];
                    float delayed = line[k];
                    line[k] = y + delayed * 0.5f;
                    allpassIndex[c][i] = (k + 1) % line.length;
                    y = delayed - y;
                }
                int v = Math.round(x + y * wet);
                v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
                out[pos] = (byte) v;
                out[pos + 1] = (byte) (v >> 8);
            }
        }
        return size;
    }

    public static synchronized void release() {
        enabled = false;
        combs = null;
        combIndex = null;
        combStore = null;
        allpasses = null;
        allpassIndex = null;
    }
}
