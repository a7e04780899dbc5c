/*
 * Wraps one process-wide native resampler whose state lives in static fields; configure sets it up
 * and release tears it down.
 */
package com.pridelix.StreamPusher.audio.filter;

public class AudioResampler {

    private static boolean sameFormat = false;

    private static boolean initialized = false;

    /**
     * Native init runs only when the formats differ and no setup exists yet. initialized is set
     * even for equal formats, so a later configure with different formats skips init until
     * release.
     */
    public static void configure(AudioFormat input, AudioFormat output) {
        sameFormat = input.isSameFormat(output);

        if (!sameFormat) {
            if (!initialized) {
                resamplerInit(input.sampleRate, input.channelLayout, input.sampleFormat,
                        output.sampleRate, output.channelLayout, output.sampleFormat);
            }
        }
        initialized = true;
    }

    public static int convert(byte[] inBuffer, byte[] outBuffer) {
        return resamplerConvert(inBuffer, outBuffer);
    }

    /**
     * Native release runs only when the last configure saw different formats after a setup; both
     * flags are then reset.
     */
    public static void release() {
        if (!sameFormat) {
            if (initialized) {
                resamplerRelease();
            }
        }
        initialized = false;
        sameFormat = false;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    private static final native void resamplerInit(int inSampleRate, int inChannelLayout, int inSampleFormat, int outSampleRate, int outChannelLayout, int outSampleFormat);

    private static final native void resamplerRelease();

    private static final native int resamplerConvert(byte[] inBuf, byte[] outBuf);

}
