/*
 * Decodes an audio file or content Uri into PCM frames through native calls, and plays it as an
 * audio source with seek, pause, loop and listener callbacks. create checks the path, opens a
 * native decoder handle and stores the resolved format in config. markPrepared must be called
 * before start. start launches the decode thread, where decodeLoop pulls frames from the handle
 * and pushes them on. Seeks from any thread are queued in pendingTasks, and the decode thread
 * applies them between frames.
 */
package com.pridelix.StreamPusher.audio.filter;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.pridelix.StreamPusher.Manager;
import com.pridelix.StreamPusher.frame.AudioFrame;
import com.pridelix.StreamPusher.frame.AudioFrameFactory;
import com.pridelix.StreamPusher.sdk.SPAudioPlayer;
import com.pridelix.StreamPusher.utils.ALog;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class AudioFileSwParser extends AbstractAudioSource implements SPAudioPlayer {

    private SPAudioPlayerListener listener;
    /**
     * 0 means there is no decoder: create rejects 0, release sets it back to 0, and start refuses
     * to run on 0.
     */
    private long nativeHandle = 0;
    /**
     * Set from each decoded frame's pts by the decode thread, set to the target by seekTo, and
     * reset to 0 by stop.
     */
    private long currentPosition;

    /**
     * Output array that decodeFrame fills on every call, reused across frames on the decode
     * thread.
     */
    private long[] frameInfo = new long[2];
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * playing keeps decodeLoop running, paused tells onFinish to keep the position, and prepared
     * gates start and the late onPrepared call.
     */
    private boolean playing = false;
    private boolean paused;
    private boolean prepared;
    /**
     * Holds work queued for the decode thread, and is also the lock that guards it.
     */
    private final LinkedList<Runnable> pendingTasks;

    private AudioFileSwParser(String filePath) {
        this.filePath = filePath;
        threadName = "ffmpeg-decode-mp3";
        pendingTasks = new LinkedList<>();
    }

    /**
     * 创建MP3音频解析器
     *
     * @param decodeFilePath 音频资源路径
     */
    public static AudioFileSwParser create(String decodeFilePath) {
        try {
            if (Manager.appContext == null) {
                throw new UnsupportedOperationException("creat AudioFileWsParser failed : sdk has not init");
            }
            if (decodeFilePath == null) {
                throw new FileNotFoundException("file path is null");
            }
            ParcelFileDescriptor pfd = null;
            Uri uri = Uri.parse(decodeFilePath);
            if (uri.getScheme() != null) {
                pfd = Manager.appContext.getContentResolver().openFileDescriptor(uri, "r");
            } else {
                File file = new File(decodeFilePath);
                if (file.isDirectory() || !file.exists()) {
                    throw new FileNotFoundException("file path error");
                }
            }
            AudioFileSwParser audioParser = new AudioFileSwParser(decodeFilePath);
            audioParser.descriptor = pfd;
            AudioFormat param = new AudioFormat(
                    audioParser.config.sampleRate, audioParser.config.channelNum, audioParser.config.byteWidth);
            // The native side gets either the path string or the descriptor's FileDescriptor, plus
            // the requested format. A handle of 0 means it could not open the input.
            audioParser.nativeHandle = open(pfd == null ? audioParser.filePath : pfd.getFileDescriptor(), param);
            if (audioParser.nativeHandle == 0) {
                audioParser.releaseResources();
                throw new UnsupportedOperationException("creat AudioFileWsParser failed : unsupport format");
            }
            ALog.i("AudioFileSwParser", "createParser mDecodeFilePath : " + audioParser.filePath + " , duration : " + getDuration(audioParser.nativeHandle));
            ALog.i("AudioFileSwParser", "swdecode sampleRate : " + param.sampleRate + ", channelNum : " + param.channelNum + ", byteWidth: " + param.byteWidth);
            // sampleFormat and channelLayout are derived from param's byteWidth and channelNum
            // after open, and param then replaces config.
            param.sampleFormat = AudioFormat.sampleFormatOf(param.byteWidth);
            param.channelLayout = AudioFormat.channelLayoutOf(param.channelNum);
            audioParser.config = param;
            return audioParser;
        } catch (Throwable t) {
            // Checked exceptions such as FileNotFoundException reach the caller unwrapped, even
            // though create declares none.
            throw sneakyThrow(t);
        }
    }

    private static native long open(Object pfd, AudioFormat params);

    private static native long getDuration(long nativeHandle);

    /**
     * 跳到文件指定位置
     *
     * @param ms 要跳转到的时长
     */
    private static native void seekTo(long nativeHandle, long ms);

    private static native ByteBuffer decodeFrame(long nativeHandle, long[] frameInfo); // frameInfo : [ 0: dataSize  1: pts]

    private static native void close(long nativeHandle);

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public long getDuration() {
        return getDuration(nativeHandle);
    }

    @Override
    public long getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public void seekTo(final long ms) {
        // clear drops any seek not yet applied, so only the latest target runs. decodeLoop
        // executes the task before its next decodeFrame.
        synchronized (pendingTasks) {
            pendingTasks.clear();
            pendingTasks.addLast(new Runnable() {
                @Override
                public void run() {
                    seekTo(nativeHandle, ms);
                }
            });
        }

        // Updated at once, so getCurrentPosition shows the target before the decode thread applies
        // it.
        currentPosition = ms;
    }

    @Override
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    @Override
    public void setPlayerListener(SPAudioPlayerListener listener) {
        this.listener = listener;
        // A listener set after markPrepared still gets onPrepared here.
        if (this.listener != null && prepared) {
            this.listener.onPrepared(this);
        }
        ALog.i("AudioFileSwParser", "setPlayerListener  : " + listener);
    }

    @Override
    public synchronized void start() {
        // Throws after release (handle 0) or before markPrepared.
        if (nativeHandle != 0 && prepared) {
            ALog.i("AudioFileSwParser", "start ....");
            playing = true;
            paused = false;
            startThread();
        } else {
            throw new IllegalStateException("AudioPlayer has not inited yet");
        }
    }

    @Override
    public synchronized void pause() {
        ALog.i("AudioFileSwParser", "pause ....");
        // stop() resets currentPosition to 0 and clears paused, so the position is saved first.
        // The queued seek makes the next start resume there, and paused is set last so it
        // survives.
        long tempPos = currentPosition;
        stop();
        seekTo(tempPos);
        currentPosition = tempPos;
        paused = true;
    }

    @Override
    public synchronized void stop() {
        ALog.i("AudioFileSwParser", "stop ....");
        playing = false;
        stopThread();
        paused = false;
        currentPosition = 0;
    }

    @Override
    public void release() {
        // The decode thread is stopped first, so it never decodes on a closed handle.
        stop();
        close(nativeHandle);
        // With the handle zeroed, a later start throws instead of using the closed decoder.
        nativeHandle = 0;
        releaseResources();
    }

    public void markPrepared() {
        prepared = true;
        if (this.listener != null) {
            this.listener.onPrepared(this);
        }
    }

    @Override
    protected void decodeLoop() {
        boolean eof = false;
        while (!eof && playing) {
            synchronized (pendingTasks) {
                // Queued seeks run here, on the decode thread, between frames.
                while (!pendingTasks.isEmpty()) {
                    pendingTasks.removeFirst().run();
                }
            }
            ByteBuffer buffer = decodeFrame(nativeHandle, frameInfo);
            // Payloads of 0 or 1 bytes count as no frame.
            if (buffer != null && frameInfo[0] > 1L) {
                AudioFrame frame = AudioFrameFactory.obtain((int) frameInfo[0]);
                frame.put(buffer);
                pushFrame(frame);
                currentPosition = frameInfo[1];
                if (listener != null) {
                    listener.onProgressChanged(this, currentPosition);
                }
            } else {
                // A negative size marks end of input. If not at the end, continue retries. At the
                // end without looping, continue re-tests the while and eof ends the loop. At the
                // end with looping, seekTo(0) queues a rewind that runs on the next pass.
                eof = frameInfo[0] < 0;
                if (!eof || !looping) {
                    continue;
                }
                seekTo(0);
                eof = false;
            }
        }
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        // Read before the post. stop() and pause() clear playing, so a finish seen after that
        // reports no onCompletion.
        final boolean isPlaying = playing;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper under the parser's monitor, the same lock start, pause
                // and stop use. A paused parser keeps its saved position past this stop().
                synchronized (AudioFileSwParser.this) {
                    long tempPos = currentPosition;
                    boolean tempPaused = paused;
                    stop();
                    if (tempPaused) {
                        currentPosition = tempPos;
                    }
                }
                if (isPlaying && listener != null) {
                    listener.onCompletion(AudioFileSwParser.this);
                }
            }
        });
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the erased cast lets the
        // original throwable propagate. The return type only lets callers write throw.
        throw (T) thrown;
    }

}
