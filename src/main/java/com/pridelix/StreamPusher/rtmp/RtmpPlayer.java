/*
 * Plays an RTMP URL into an SPSurfaceView by one of two paths, chosen by enableSwDecoder before
 * start. The native path creates a player handle from the view and URL. The Java path builds a
 * StreamFileWriter video decoder and an AudioHwDecoder, then starts an RtmpSource that shares
 * their config objects. On the Java path, start also launches a loop thread that calls
 * processFrames until stopped. When a view is set, start also creates an EGL context and
 * initialises the view with it. stop joins the thread and then tears everything down under
 * playerLock, including the view and the context. The setters only take effect at the next start.
 */
package com.pridelix.StreamPusher.rtmp;

import android.os.SystemClock;

import com.pridelix.StreamPusher.audio.AudioHwDecoder;
import com.pridelix.StreamPusher.audio.AudioConfig;
import com.pridelix.StreamPusher.Decoder;
import com.pridelix.StreamPusher.PushManager;
import com.pridelix.StreamPusher.rtc.EglHelper;
import com.pridelix.StreamPusher.rtc.RenderView;
import com.pridelix.StreamPusher.sdk.SPSurfaceView;
import com.pridelix.StreamPusher.VideoProcessor;
import com.pridelix.StreamPusher.utils.ALog;
import com.pridelix.StreamPusher.TimeBase;
import com.pridelix.StreamPusher.video.VideoEncodeConfig;
import com.pridelix.StreamPusher.video.StreamFileWriter;

public class RtmpPlayer {
    private String rtmpUrl = "";
    private boolean softwareDecode = false;
    private long startTimeMs = 0L;
    private int videoClearCount = 0;
    private int audioClearCount = 0;
    /**
     * Guards the native handle, source, decoders, view and EGL context. processFrames takes it
     * too.
     */
    private final Object playerLock = new Object();
    /**
     * Guards loopThread separately, so starting or joining the thread does not hold playerLock.
     */
    private final Object threadLock = new Object();
    private Thread loopThread = null;
    /**
     * stop writes it on the caller's thread and the loop thread reads it, so volatile makes the
     * change visible there.
     */
    private volatile boolean running = false;
    private VideoEncodeConfig videoConfig = new VideoEncodeConfig();
    private AudioConfig audioConfig = new AudioConfig();
    private Decoder videoDecoder;
    private Decoder audioDecoder;
    private RtmpSource rtmpSource;
    private VideoProcessor.Session playerListener;
    private EglHelper rtcContext = null;
    private SPSurfaceView displayView;
    /**
     * Zero means no native player exists; a non-zero value makes a second software start return
     * early.
     */
    private long nativePlayer = 0L;

    /**
     * Does nothing without chat permission. A second call returns early on either decode path; the
     * EGL context and displayView.init are made only while no context is held.
     */
    public final void start() {
        ALog.i("RtmpPlayer", "start ...");
        if (!PushManager.getInstance().checkChatPermission()) {
            ALog.e("RtmpPlayer", "without auth ...");
        } else {
            // An exception from init is only logged, and setScalingType still runs on the view.
            if (this.displayView != null && this.rtcContext == null) {
                this.rtcContext = EglHelper.create();

                try {
                    this.displayView.init(this.rtcContext.getContextHandle(), null);
                } catch (Exception e) {
                    ALog.e("RtmpPlayer", "init exception ", e);
                }

                this.displayView.setScalingType(RenderView.ScalingType.SCALE_ASPECT_FIT);
            }

            synchronized(this.playerLock) {
                if (this.softwareDecode) {
                    if (this.nativePlayer != 0L) {
                        ALog.e("RtmpPlayer", "player already create ...");
                        return;
                    }

                    ALog.i("RtmpPlayer", "createMediaPlayer url " + this.rtmpUrl);
                    this.nativePlayer = this.createMediaPlayer(this.displayView, this.rtmpUrl);
                    // Returning here skips the thread block below, so the software path runs no
                    // processFrames loop.
                    return;
                } else {
                    if (this.rtmpSource != null) {
                        ALog.e("RtmpPlayer", "already start ...");
                        return;
                    }

                    this.videoDecoder = new StreamFileWriter(this.videoConfig, this.displayView);
                    this.audioDecoder = new AudioHwDecoder(this.audioConfig);
                    if (this.videoDecoder != null && this.audioDecoder != null) {
                        this.startTimeMs = SystemClock.elapsedRealtime();
                        this.playerListener = new VideoProcessor.Session() {
                        };
                        this.rtmpSource = new RtmpSource(this.videoConfig, this.audioConfig);
                        // The source gets videoConfig and audioConfig, which are the same objects
                        // the decoders were given above.
                        this.rtmpSource.setUrl(this.rtmpUrl).start();
                    } else {
                        ALog.e("RtmpPlayer", "Unsupport decoder !");
                        return;
                    }
                }
            }

            // The null check keeps a repeated start from launching a second loop thread.
            synchronized(this.threadLock) {
                if (this.loopThread != null) {
                    return;
                }

                this.running = true;
                this.loopThread = new Thread() {
                    @Override
                    public final void run() {
                        while(RtmpPlayer.this.running) {
                            RtmpPlayer.this.processFrames();
                        }

                    }
                };
                this.loopThread.start();
            }

            ALog.i("RtmpPlayer", "start done ...");
        }
    }

    private native long createMediaPlayer(SPSurfaceView surfaceView, String url);

    private native long destroyMediaPlayer(long player);

    /**
     * The thread is joined before any teardown, so processFrames cannot be holding playerLock or
     * reading rtmpSource while those objects are stopped and cleared.
     */
    public final void stop() {
        ALog.i("RtmpPlayer", "stop ...");
        synchronized(this.threadLock) {
            if (this.loopThread != null) {
                this.running = false;
                // The interrupt cuts short the 50 ms sleep in processFrames, which swallows it.
                // The loop then sees running is false and exits.
                this.loopThread.interrupt();

                try {
                    this.loopThread.join();
                } catch (InterruptedException e) {
                    ;
                }

                this.loopThread = null;
            }
        }

        synchronized(this.playerLock) {
            if (this.nativePlayer != 0L) {
                this.destroyMediaPlayer(this.nativePlayer);
                this.nativePlayer = 0L;
            }

            if (this.rtmpSource != null) {
                this.rtmpSource.stop();
                this.rtmpSource = null;
            }

            if (this.videoDecoder != null) {
                this.videoDecoder.stop();
                this.videoDecoder = null;
            }

            if (this.audioDecoder != null) {
                this.audioDecoder.stop();
                this.audioDecoder = null;
            }

            // The view is released and forgotten here, so a later start draws nothing unless
            // setDisplayView is called again. A fresh EGL context is then created, because
            // rtcContext is cleared too.
            if (this.displayView != null) {
                this.displayView.release();
                this.displayView = null;
            }

            if (this.rtcContext != null) {
                this.rtcContext.release();
                this.rtcContext = null;
            }
        }

        ALog.i("RtmpPlayer", "stop done ...");
    }

    /**
     * Each call waits about 50 ms before taking playerLock, so the loop wakes roughly twenty times
     * a second.
     */
    public final void processFrames() {
        try {
            Thread.sleep(50L);
        } catch (InterruptedException e) {
            ;
        }

        synchronized(this.playerLock) {
            // Delays are fixed at zero, so neither clear branch runs.
            long audioDelay = 0L;
            if (audioDelay > 750L) {
                ALog.e("RtmpPlayer", "player clear audio, delay:" + audioDelay + ", count:" + ++this.audioClearCount);
                ((TimeBase) null).update(this.rtmpSource.getTimestamp());
                TimeBase.reset();
            }

            long videoDelay = 0L;
            if (videoDelay > 750L) {
                ALog.e("RtmpPlayer", "player clear video, delay:" + videoDelay + ", count:" + ++this.videoClearCount);
            }

        }
    }

    /**
     * Returns this so that calls can be chained, like the other setters.
     */
    public final RtmpPlayer setDisplayView(SPSurfaceView view) {
        ALog.i("RtmpPlayer", "setDisplayView " + view);
        this.displayView = view;
        return this;
    }

    public final SPSurfaceView getDisplayView() {
        ALog.i("RtmpPlayer", "getDisplayView " + this.displayView);
        return this.displayView;
    }

    public final RtmpPlayer setRtmpUrl(String url) {
        ALog.i("RtmpPlayer", "setRtmpUrl " + url);
        this.rtmpUrl = url;
        return this;
    }

    public final RtmpPlayer setOnStartListener(Decoder.Callback listener) {
        ALog.i("RtmpPlayer", "setOnStartListener " + listener);
        return this;
    }

    /**
     * start reads the flag, so it must be set beforehand. No method sets it back to false.
     */
    public final RtmpPlayer enableSwDecoder() {
        ALog.i("RtmpPlayer", "enableSwDecoder ...");
        this.softwareDecode = true;
        return this;
    }

    public final RtmpPlayer enableOpenSL() {
        ALog.i("RtmpPlayer", "enableOpenSL ...");
        return this;
    }
}
