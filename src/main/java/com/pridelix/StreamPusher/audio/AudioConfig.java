/*
 * Holds the audio encoder settings (sample rate, channels, bitrate, echo cancellation), either as
 * defaults or copied from a StreamConfig.
 */
package com.pridelix.StreamPusher.audio;

import com.pridelix.StreamPusher.report.StreamConfig;

public final class AudioConfig {
    public int bitrate; // 所期望的编码码率
    public int channelCount = 1;
    public boolean echoCancellation = false;
    public int sampleRate = 44100;

    {
        // Runs after the field defaults, so it gives 44100 * 1 << 4 = 705600, then / 8 = 88200.
        bitrate = (sampleRate * channelCount << 4) / 8;
    }

    public AudioConfig() {
    }

    public AudioConfig(StreamConfig config) {
        this.sampleRate = config.audioSampleRate;
        this.channelCount = config.audioChannels;
        this.bitrate = config.audioByteRate;
        this.echoCancellation = config.echoCancellation;
    }

}
