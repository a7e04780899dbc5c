/*
 * Decodes the audio file at a path shared by all instances into PCM frames on a background thread
 * and pushes them down the filter chain. start launches the thread. The thread first tries the
 * native decoder through open, decodeFrame and close, and on API 18 and up falls back to
 * MediaExtractor with MediaCodec. Either loop runs until outputDone is set, at end of stream or by
 * stop, and stop then joins the thread. The ParseListener hears begin, end or abort, and
 * completion or failure is posted as a ProgressEvent carrying the file path or a reason.
 */
package com.pridelix.StreamPusher.audio.filter;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.event.ProgressEvent;
import com.pridelix.StreamPusher.pool.PooledFrame;
import com.pridelix.StreamPusher.collector.FuncProcEvent;
import com.pridelix.StreamPusher.utils.ALog;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * <p>
 * 音乐文件解析filter
 * 支持硬件解码及软件解码
 * </p>
 */
public class AudioFileParser extends FilterChain {

    /**
     * Forwards parse lifecycle to an AudioLoopFilter. Every call is guarded by
     * controller.bgmPlaying, so repeated begin, or end/abort without a begin, does nothing. Only
     * classes of this package can construct one.
     */
    public static class ParseListener {

        /**
         * The loop filter whose bgmPlaying flag, data type and PCM player these calls switch.
         */
        final AudioLoopFilter controller;

        ParseListener(AudioLoopFilter ctrl) {
            this.controller = ctrl;
        }

        /**
         * The flag is set before updateDataType and createPcmPlayer run.
         */
        public void begin() {
            if (controller.bgmPlaying) {
                return;
            }
            controller.bgmPlaying = true;
            controller.updateDataType();
            controller.createPcmPlayer();
        }

        public void end() {
            if (!controller.bgmPlaying) {
                return;
            }
            controller.bgmPlaying = false;
            controller.updateDataType();
            controller.releasePcmPlayer(false);
        }

        /**
         * Takes the same steps as end; here it is called on failure paths, while end follows a
         * finished decode loop.
         */
        public void abort() {
            if (!controller.bgmPlaying) {
                return;
            }
            controller.bgmPlaying = false;
            controller.updateDataType();
            controller.releasePcmPlayer(false);
        }

    }

    /**
     * Serializes start and stop, so a new parse thread is made only after the previous one has
     * been joined.
     */
    private Object lock = new Object();

    /**
     * Last format passed to configure. It starts as 0 Hz, 0 channels and 0 bytes, so any file with
     * a nonzero rate differs from it and triggers configure.
     */
    private AudioFormat format = null;

    private Thread parseThread = null;

    private ParseListener listener = null;

    /**
     * Static, so every parser instance and buildTrackKey read the same path; it must be set before
     * start, which rejects null.
     */
    private static String filePath = null;

    /**
     * Both flags true means idle. start clears them, and the end of decoding or stop sets them;
     * isParsing reads them.
     */
    private boolean inputDone = true;

    private boolean outputDone = true;

    /**
     * Static rate and codec name of the last file decoded, kept for buildTrackKey.
     */
    private static int sampleRate;

    private static String codecName;

    /**
     * Swdecode version
     */
    private long nativeHandle = 0;
    /**
     * One-slot out parameter that decodeFrame fills with the frame size; a negative value marks
     * end of stream.
     */
    private int[] frameSize = new int[1];

    public AudioFileParser() {
        format = new AudioFormat(0, 0, 0);
    }

    public final void setListener(ParseListener listener) {
        this.listener = listener;
    }

    public static void setFilePath(String filePath) {
        AudioFileParser.filePath = filePath;
    }

    public final FilterChain getOutput() {
        return this;
    }

    /**
     * Returns at once if a parse is running. A null path is reported through listener.abort and an
     * error event, without starting a thread.
     */
    public final void start() {
        if (isParsing()) {
            return;
        }

        if (filePath == null) {
            if (listener != null) {
                listener.abort();
            }
            Event event = ProgressEvent.create(3375);
            event.description = "file path is null";
            event.post();
            return;
        }

        // The check is repeated under the lock because another caller may have started a parse
        // after the unlocked check.
        synchronized (lock) {
            if (isParsing()) {
                ALog.i("AudioFileParser", "now is parsing audio file, no need start again.");
                return;
            }

            // A finished thread may still be in its last steps, so it is joined before the flags
            // are reset for the new one.
            if (parseThread != null) {
                try {
                    parseThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Cleared before the thread starts, so isParsing is true as soon as start returns.
            inputDone = false;
            outputDone = false;

            parseThread = new Thread("music file parse thread") {
                @Override
                public final void run() {
                    // Works on a copy of the current format, so format stays unchanged unless the
                    // file's format differs.
                    final AudioFormat fmt = new AudioFormat(format.sampleRate, format.channelNum, format.byteWidth);
                    /**先使用软件解码*/
                    nativeHandle = open(filePath, fmt);
                    // A zero handle means the native decoder could not open the file. The hardware
                    // path is then tried on API 18 and up; below that the parse fails with an
                    // unknown file format event.
                    if (nativeHandle != 0) {/**非0表示解码启动成功*/
                        ALog.i("AudioFileParser", "startSwParser mDecodeFilePath : " + filePath);
                        ALog.i("AudioFileParser", "swdecode sampleRate : " + fmt.sampleRate + ", channelNum : " + fmt.channelNum + ", byteWidth: " + fmt.byteWidth);
                        sampleRate = fmt.sampleRate;
                        // The sample and channel codes are recomputed from the width and channel
                        // count read back from fmt after open.
                        fmt.sampleFormat = AudioFormat.toSampleFormat(fmt.byteWidth);
                        fmt.channelLayout = AudioFormat.toChannelLayout(fmt.channelNum);
                        if (!format.isSameFormat(fmt)) {
                            format = fmt;
                            configure(format);
                        }
                        AudioFileParser.this.runSoftwareDecode();
                        // The handle is closed and zeroed on this thread after the loop ends,
                        // whether at end of stream or through stop.
                        close(nativeHandle);
                        nativeHandle = 0;
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        ALog.i("AudioFileParser", "startHwParser mDecodeFilePath : " + filePath);
                        AudioFileParser.this.runHardwareDecode();
                    } else {
                        if (listener != null) {
                            listener.abort();
                        }
                        Event event = ProgressEvent.create(3375);
                        event.description = "unknown file format";
                        event.post();
                    }
                    // Marks the parser idle whichever path ran or failed, so a later start can
                    // launch again.
                    inputDone = true;
                    outputDone = true;
                }

            };

            parseThread.start();
        }
    }

    /**
     * Pulls frames from the native decoder until outputDone. A frame with a positive size is
     * copied into a pooled frame and dispatched. A null or empty result with size 0 just loops
     * again, and a negative size ends the loop and posts the completion event. For example, sizes
     * 4096, 0 and -1 give one dispatched frame, one retry, then the end. stop ends the loop early,
     * and listener.end runs either way.
     */
    private void runSoftwareDecode() {
        if (listener != null) {
            listener.begin();
        }

        byte[] buffer;
        while (!outputDone) {
            buffer = decodeFrame(nativeHandle, frameSize);
            if (buffer != null && frameSize[0] > 0) {
                PooledFrame frame = PooledFrame.obtainPooled(frameSize[0]);
                frame.write(buffer);
                dispatchData(frame);
            } else {
                outputDone = frameSize[0] < 0;
                if (outputDone) {
                    inputDone = true;
                    Event event = ProgressEvent.create(5309);
                    event.description = filePath;
                    event.post();
                }
            }
        }

        if (listener != null) {
            listener.end();
        }

    }

    /**
     * Decodes with MediaExtractor and MediaCodec through the buffer-array API. Each turn feeds at
     * most one compressed sample and drains at most one output buffer, waiting up to 5000
     * microseconds for each. Input end of stream is queued as an empty buffer with the end flag,
     * and output ends when a buffer carries that flag back. Setup failures release what was made,
     * call listener.abort and post an error event.
     */
    private void runHardwareDecode() {

        // Extractor gets information about the stream
        MediaExtractor extractor = new MediaExtractor();

        // Try to set the source, this might fail
        try {
            extractor.setDataSource(filePath);
        } catch (IOException e) {
            e.printStackTrace();
            extractor.release();
            if (listener != null) {
                listener.abort();
            }
            Event event = ProgressEvent.create(3375);
            event.description = "read file error";
            event.post();
            return;
        }

        // Try and get the format from the extractor
        MediaFormat format = null;
        // Only the first track whose MIME type starts with audio/ is selected; later audio tracks
        // are ignored.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat trackFormat = extractor.getTrackFormat(i);
            String mime = trackFormat.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                extractor.selectTrack(i);
                format = trackFormat;
                break;
            }
        }

        // exit if format is null
        if (format == null) {
            Log.e("AudioFileParser", "not a valid file with audio track..");
            extractor.release();
            if (listener != null) {
                listener.abort();
            }
            Event event = ProgressEvent.create(3375);
            event.description = "unknown file format";
            event.post();
            return;
        }

        AudioFormat oldFormat = this.format;
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelNum = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // The width is fixed at 2 bytes rather than read from the track, and configure runs only
        // if rate, channels or width changed.
        this.format = new AudioFormat(sampleRate, channelNum, 2);
        if (!this.format.isSameFormat(oldFormat)) {
            configure(this.format);
        }


        MediaCodec codec = null;
        // The actual decoder
        String mime = format.getString(MediaFormat.KEY_MIME);

        try {
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            // Stored for buildTrackKey, which the statistics event below uses.
            codecName = codec.getCodecInfo().getName();
            codec.start();
            //report statistical data;
            FuncProcEvent fe = new FuncProcEvent(FuncProcEvent.FuncName.AUMIX, buildTrackKey(), FuncProcEvent.FuncAction.OPEN);
            fe.build().send();
        } catch (Exception e) {
            e.printStackTrace();
            // codec stays null if createDecoderByType threw, so only a created decoder is
            // released.
            if (codec != null) {
                codec.release();
            }
            extractor.release();
            if (listener != null) {
                listener.abort();
            }
            Event event = ProgressEvent.create(3375);
            event.description = "unsupported file format";
            event.post();
            return;
        }

        // Media buffers
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        ByteBuffer[] outputBuffers = codec.getOutputBuffers();

        // Stats
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        if (listener != null) {
            listener.begin();
        }
        try {
            while (!outputDone) {

                // Pass compressed data to the codec
                int inputBufIndex;
                // Once end of stream has been queued, no more input is fed and the loop only
                // drains output.
                if (!inputDone) {
                    inputBufIndex = codec.dequeueInputBuffer(5000);
                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf = inputBuffers[inputBufIndex];
                        int sampleSize = extractor.readSampleData(dstBuf, 0);
                        if (sampleSize < 0) {
                            Log.i("AudioFileParser", "saw input EOS.");
                            inputDone = true;
                            codec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            long presentationTimeUs = extractor.getSampleTime();
                            codec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, 0);
                            extractor.advance();
                        }
                    }
                }

                // Get decoded stream from the decoder
                int outputBufIndex = codec.dequeueOutputBuffer(info, 5000);
                if (outputBufIndex >= 0) {
                    // Config buffers carry no PCM. They are released and the rest of this turn,
                    // including the end-flag check, is skipped.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Log.i("AudioFileParser", "audio encoder: codec config buffer");
                        codec.releaseOutputBuffer(outputBufIndex, false);
                        continue;
                    }
                    // Only the valid region, from offset to offset plus size, is copied into a
                    // pooled frame.
                    if (info.size != 0) {
                        ByteBuffer outBuf = outputBuffers[outputBufIndex];
                        outBuf.position(info.offset);
                        outBuf.limit(info.offset + info.size);
                        PooledFrame frame = PooledFrame.obtainPooled(info.size);
                        frame.write(outBuf);
                        codec.getOutputFormat();
                        dispatchData(frame);
                    }

                    codec.releaseOutputBuffer(outputBufIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.i("AudioFileParser", "saw output EOS.");
                        outputDone = true;
                        Event event = ProgressEvent.create(5309);
                        event.description = filePath;
                        event.post();
                    }
                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The cached output array is stale after this notice, so it is fetched again
                    // before the next index is used.
                    outputBuffers = codec.getOutputBuffers();
                    Log.i("AudioFileParser", "output buffers have changed.");
                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = codec.getOutputFormat();
                    Log.i("AudioFileParser", "output format has changed to " + outFormat);
                }
            }
            if (listener != null) {
                listener.end();
            }
        } catch (Exception e) {
            // Any exception in the loop leads to abort and an error event instead of end.
            if (listener != null) {
                listener.abort();
            }
            Event event = ProgressEvent.create(3375);
            event.description = "parse file error";
            event.post();
            ALog.e("AudioFileParser", "" + e.getMessage());
        } finally {
            // Runs on every path after the codec started. A failing stop is ignored so that
            // release still happens.
            try {
                codec.stop();
            } catch (Exception ignore) {
            }
            codec.release();
            extractor.release();
        }

    }

    /**
     * Setting both flags ends either decode loop at its next check. The join then waits for the
     * thread, which on the native path also closes the handle. The lock is held while joining, so
     * a concurrent start waits.
     */
    public final void stop() {
        synchronized (lock) {
            inputDone = true;
            outputDone = true;
            if (parseThread != null) {
                try {
                    parseThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                parseThread = null;
            }
        }
    }

    /**
     * True from start until the thread or stop marks both flags done.
     */
    public final synchronized boolean isParsing() {
        return !inputDone || !outputDone;
    }

    /**
     * Shortens codecName to its second-to-last dot segment, so a.b.c becomes b, and stores that
     * back into codecName. The result is path-rate-name, for example /x.mp3-44100-b. A name with
     * no dot is used whole, and a null name prints as null.
     */
    public static String buildTrackKey() {
        if (codecName != null) {
            String[] split = codecName.split("\\.");
            if (split.length > 1) {
                codecName = split[split.length - 2];
            }
        }
        return filePath + "-" + sampleRate + "-" + codecName;
    }

    /**
     * Native decoder entry points; open returns 0 when the file cannot be decoded.
     */
    private static native long open(String filePath, AudioFormat format);

    private static native byte[] decodeFrame(long handler, int[] frameSize);

    private static native void close(long handler);

}
