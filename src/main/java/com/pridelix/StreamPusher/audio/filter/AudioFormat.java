/*
 * Holds PCM parameters as rate, channel count and byte width, plus the sample and channel codes
 * derived from them that the resampler hands to native code.
 */
package com.pridelix.StreamPusher.audio.filter;

import android.util.Log;

public final class AudioFormat {

    public int sampleRate;
    public int sampleFormat;
    public int channelLayout;
    public int channelNum;
    public int byteWidth;

    /**
     * Maps byte widths 1, 2, 4 and 8 to codes 0, 1, 2 and 4; any other width is logged and treated
     * as 2 bytes, code 1.
     */
    public static int toSampleFormat(int width) {
        switch (width) {
            case 0x01:
                return 0;
            case 0x02:
                return 1;
            case 0x04:
                return 2;
            case 0x08:
                return 4;
            default:
                Log.e("AFormat", "unsupport bitWidth : " + width);
                return 1;
        }
    }

    /**
     * Any channel count other than 1, 2, 4 or 8 is logged and gets the same code as 2 channels.
     */
    public static int toChannelLayout(int channelNum) {
        int chLayout;
        switch (channelNum) {
            case 1:
                chLayout = 4;
                break;
            case 2:
                chLayout = 3;
                break;
            case 4:
                chLayout = 263;
                break;
            case 8:
                chLayout = 1599;
                break;
            default:
                chLayout = 3;
                Log.e("AFormat", "unsupport channel count : " + channelNum);
                break;
        }
        return chLayout;
    }

    public AudioFormat(int sampleRate, int channelNum, int byteWidth) {
        this.sampleRate = sampleRate;
        this.channelNum = channelNum;
        this.sampleFormat = toSampleFormat(byteWidth);
        this.byteWidth = byteWidth;
        this.channelLayout = toChannelLayout(channelNum);
    }

    /**
     * Ignores the derived codes, so formats with equal rate, channels and width match; null never
     * matches.
     */
    public final boolean isSameFormat(AudioFormat another) {
        return another != null &&
                channelNum == another.channelNum &&
                sampleRate == another.sampleRate &&
                byteWidth == another.byteWidth;
    }

}
