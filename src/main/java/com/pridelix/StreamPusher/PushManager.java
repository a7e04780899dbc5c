/*
 * Runs a singleton that turns public calls into numbered user events and handles each one on the
 * event bus, building and wiring capture sources, audio filtering, encoders, the RTMP pusher and
 * the recorder. Each public method only posts an event through sendEvent(), and eventListener's
 * switch calls the matching private "Indeed" method, so init() must run first or every call
 * returns false. Event 0, posted at the end of init(), builds the pipeline from the videoParams,
 * audioParams and pushConfig that init() prepared just before posting it. Four more subscribers
 * pass status, connection, progress and push-state events to the SDK's listeners or into the
 * shared pushState. pushLock guards the pusher's source wiring against pushState, and encoderLock
 * guards video encoder creation and the NV21 conversion buffers.
 */
package com.pridelix.StreamPusher;

import android.Manifest;
import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;

import cnc.cad.validsdk.ValidParam;
import cnc.cad.validsdk.ValidSdk;

import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.audio.AudioConfig;
import com.pridelix.StreamPusher.audio.AudioHwEncoder;
import com.pridelix.StreamPusher.audio.AudioSource;
import com.pridelix.StreamPusher.audio.AudioSwEncoder;
import com.pridelix.StreamPusher.audio.AudioFilter;
import com.pridelix.StreamPusher.audio.OpenSLRecorder;
import com.pridelix.StreamPusher.audio.filter.AudioFileParser;
import com.pridelix.StreamPusher.audio.filter.AudioFilterManager;
import com.pridelix.StreamPusher.audio.filter.AudioFormat;
import com.pridelix.StreamPusher.camera.CameraOrientation;
import com.pridelix.StreamPusher.event.ConnectEvent;
import com.pridelix.StreamPusher.event.ErrorEvent;
import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.event.EventBus;
import com.pridelix.StreamPusher.event.ProgressEvent;
import com.pridelix.StreamPusher.event.StatusEvent;
import com.pridelix.StreamPusher.event.Subscriber;
import com.pridelix.StreamPusher.event.UserEvent;
import com.pridelix.StreamPusher.muxer.FFmpegMuxer;
import com.pridelix.StreamPusher.muxer.GIFMuxer;
import com.pridelix.StreamPusher.muxer.MuxerParameters;
import com.pridelix.StreamPusher.rtc.BluetoothHelper;
import com.pridelix.StreamPusher.rtc.CameraCapturer;
import com.pridelix.StreamPusher.collector.FuncProcEvent;
import com.pridelix.StreamPusher.collector.PushStartEvent;
import com.pridelix.StreamPusher.collector.PushStopEvent;
import com.pridelix.StreamPusher.report.StreamConfig;
import com.pridelix.StreamPusher.rtmp.RtmpPusher;
import com.pridelix.StreamPusher.sdk.OnErrorListener;
import com.pridelix.StreamPusher.sdk.SPConfig;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.sdk.SPSurfaceView;
import com.pridelix.StreamPusher.sdk.SPVideoFilter;
import com.pridelix.StreamPusher.utils.ALog;
import com.pridelix.StreamPusher.utils.AudioEffector;
import com.pridelix.StreamPusher.video.CustomVideoSource;
import com.pridelix.StreamPusher.video.HardwareVideoEncoder;
import com.pridelix.StreamPusher.video.SurfaceVideoEncoder;
import com.pridelix.StreamPusher.video.VideoEncodeConfig;
import com.pridelix.StreamPusher.video.VideoSource;
import com.pridelix.StreamPusher.video.VideoSwEncoder;
import com.pridelix.StreamPusher.video.YuvConvertor;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Holds every pipeline object as instance fields and hands them from the event handlers to the
 * private methods below, so nearly all state is shared between the bus threads and the public
 * callers.
 */
public class PushManager
{
    /**
     * Set once, by the first init() call, to the application context. Later init() calls keep it,
     * so the cleanup thread, the bluetooth check and orientation lookups always use the first
     * context.
     */
    public static Context appContext = null;

    /**
     * volatile so the double-checked locking in getInstance() never hands out a reference before
     * the constructor has finished.
     */
    private static volatile PushManager instance = null;

    /**
     * Snapshot of what is live (pushing, mute, flash, filter, sizes, which tracks exist). It is
     * written by the event handlers and by the ErrorEvent subscriber, and getPushState() returns a
     * clone of it.
     */
    private SPManager.PushState pushState = new SPManager.PushState();
    /**
     * Guards the rtmpPusher source wiring together with pushState.hasVideo and hasAudio, so camera
     * and mic failure handlers cannot interleave with init or recording setup.
     */
    private final Object pushLock = new Object();

    /**
     * Guards the creation of eventListener and every post made by sendEvent(), so an event is
     * posted only once the user event subscriber exists.
     */
    private final Object listenerLock = new Object();

    /**
     * Built fresh from the caller's SPConfig on each init(). Most handlers read it without a null
     * check, so they depend on init() having run.
     */
    private StreamConfig pushConfig = null;
    /**
     * Null when the config has no video. pushVideoFrame(), setFpsIndeed() and the bitrate setter
     * test it before use.
     */
    private VideoEncodeConfig videoParams = null;
    private AudioConfig audioParams = null;
    /**
     * Recording limits and output naming. It is created in init() and again by startRecordIndeed()
     * when still null, and setConfigIndeed() updates it.
     */
    private MuxerParameters recordConfig = null;
    /**
     * Held while the video encoder is replaced in event 0, and while the NV21 buffers and
     * videoSource are used in pushVideoFrame() or dropped in clearRawBuffers().
     */
    private final Object encoderLock = new Object();
    private Encoder videoEncoder = null;
    private Encoder audioEncoder = null;
    /**
     * Camera source or custom source, chosen in event 0 by pushConfig.cameraVideoSource. It takes
     * frames, filters, watermarks and camera commands.
     */
    private VideoProcessor videoSource = null;
    /**
     * Either a recorder-backed source or a filter-only source. Its frames are forwarded to
     * audioFilter through the frame listener set in event 0.
     */
    private VideoProcessor audioSource = null;
    /**
     * Mixes and processes captured audio. From startPushStreamIndeed() on, it hands its output to
     * audioEncoder through setDataListener().
     */
    private AudioFilterManager audioFilter = null;
    private Muxer recorder;
    /**
     * Created with the manager and reused across init() calls. Event 0 stops it and points it at
     * the current URL and encoders.
     */
    private RtmpPusher rtmpPusher = new RtmpPusher();
    /**
     * Main-looper handler, made lazily in event 0. It is used to create and release
     * bluetoothHelper on the main thread.
     */
    private Handler mainHandler = null;
    /**
     * Credential set for the validation SDK, built on the first successful authenticate() and
     * reused after that.
     */
    private ValidParam validParam = null;

    /**
     * Created on the main thread once the bluetooth permission check passes, and released on the
     * main thread by releaseAudio().
     */
    BluetoothHelper bluetoothHelper = null;

    private Subscriber eventListener = null;
    private Subscriber errorListener = null;
    private Subscriber connectErrorListener = null;
    private Subscriber stateListener = null;
    private Subscriber pushStateListener = null;
    /**
     * Five direct buffers for the NV21-to-I420 conversion in pushVideoFrame(). They are sized from
     * videoParams on first use, and clearRawBuffers() drops all five together.
     */
    private ByteBuffer rawInputBuffer = null;
    private ByteBuffer rawChromaBuffer = null;
    private ByteBuffer yBuffer = null;
    private ByteBuffer uBuffer = null;
    private ByteBuffer vBuffer = null;

    /**
     * Loads the two native libraries when the class is first initialised, before any instance or
     * static method can run.
     */
    static
    {
        System.loadLibrary("rtmp");
        System.loadLibrary("adapter");
    }

    private PushManager()
    {
    }

    /**
     * Returns the one shared instance. The lock is taken only while the field is still null, and
     * the second null check inside it keeps two racing first calls from making two managers.
     */
    public static PushManager getInstance()
    {
        if (instance == null)
        {
            synchronized (PushManager.class)
            {
                if (instance == null)
                {
                    instance = new PushManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reads /proc/cpuinfo into a map keyed by the text before the first ": " on each line. For
     * example, "Hardware\t: X" gives the key "Hardware" and the value "X" after trimming. Lines
     * without ": " are skipped, a repeated key keeps its last value, and any read failure is
     * logged and yields whatever was read so far, possibly an empty map.
     */
    private static Map readCpuInfo() {
        Map<String, String> map = new HashMap<String, String>();
        try {
            Scanner s = new Scanner(new File("/proc/cpuinfo"));
            while (s.hasNextLine()) {
                String line = s.nextLine();
                String[] vals = line.split(": ");
                if(vals.length>1) {
                    map.put(vals[0].trim(), vals[1].trim());
                }
            }
            s.close();
        } catch (Exception e) {
            ALog.e("Manager", "getCpuInfoMap error");
        }

        return map;
    }

    /**
     * Synchronized, so two init() calls cannot interleave. It rebuilds pushConfig, registers each
     * of the five subscribers only the first time (later calls reuse the registered ones), resets
     * pushState, derives videoParams, audioParams and recordConfig, and finally posts sticky event
     * 0. The parameter objects must exist before that post, because the event 0 handler reads them
     * to build encoders and sources.
     */
    public final synchronized void init(Context context, SPConfig config)
    {
        ALog.i("Manager", "init ... ");

        pushConfig = new StreamConfig(config);

        // Only the first context is kept. The logger is also set up just once, together with it.
        if (appContext == null)
        {
            appContext = context.getApplicationContext();
            ALog.init(context);
        }

        // Double-checked under listenerLock, the same lock sendEvent() takes. No event can be
        // posted while eventListener is half set up.
        if (eventListener == null)
        {
            synchronized (listenerLock)
            {
                if (eventListener == null)
                {
                    final PushManager manager = this;
                    eventListener = new Subscriber()
                    {
                        @Override
                        public final void onEvent(Event event)
                        {
                            ALog.d("Manager", "event id = " + event.code + ", " + Thread.currentThread());

                            // Removes this code's entry from UserEvent's table before the event is
                            // handled, whether or not authentication later stops it.
                            UserEvent.removeFromTable(event.code);

                            // Codes 0, 9, 10 and 23 (initialise, resume, pause, release) skip
                            // authentication. Every other user command first runs authenticate(),
                            // which may block for up to about two seconds, and the command is
                            // dropped when it returns false.
                            if (event.code != 0 &&
                                    event.code != 9 &&
                                    event.code != 10 &&
                                    event.code != 23
                                    ) // 非必须事件，执行鉴权流程
                            {
                                if (!authenticate())
                                {
                                    return;
                                }
                            }

                            switch (event.code)
                            {
                                // Initialise: deletes leftover temporary recordings, then rebuilds
                                // in order the video source, video encoder, audio encoder, pusher
                                // wiring and audio capture. The encoders must exist before the
                                // pusher is given them, and the audio filter must exist before the
                                // capture source starts feeding frames into it.
                                case 0:
                                    ALog.i("Manager", "checkDisk ...");
                                    // Runs on its own thread so listing and deleting files never
                                    // blocks event handling. It returns quietly when there is no
                                    // storage dir or no Recorder folder.
                                    new Thread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            File root = AudioEffector.getStorageDir(appContext);
                                            if (root == null)
                                            {
                                                return;
                                            }
                                            File recorderDir = new File(root, "Recorder");
                                            if (!recorderDir.exists())
                                            {
                                                return;
                                            }
                                            File[] files = recorderDir.listFiles();
                                            for (File file : files)
                                            {
                                                String fileName = file.getName();
                                                // Only the text after the last dot counts:
                                                // "clip.2.tmp" is deleted, while a file named just
                                                // "tmp", with no dot, gives a single part and is
                                                // kept.
                                                String[] names = fileName.split("\\.");
                                                if (names.length > 1)
                                                {
                                                    String type = names[names.length - 1];
                                                    if (type.equals("tmp"))
                                                    {
                                                        file.delete();
                                                    }
                                                }
                                            }
                                        }
                                    }).start();


                                    // 初始化视频摄取
                                    ALog.i("Manager", "initVideoSource " + manager.pushConfig.cameraVideoSource);
                                    // The previous source, if any, is resumed before the field is
                                    // replaced by a new one just below.
                                    if (manager.videoSource != null)
                                    {
                                        manager.videoSource.resume();
                                    }
                                    // Without a camera, frames come in through pushVideoFrame().
                                    // Stale NV21 buffers are dropped here so that the next frame
                                    // reallocates them at the current videoParams size.
                                    if (!manager.pushConfig.cameraVideoSource)
                                    {
                                        if (manager.videoParams != null)
                                        {
                                            manager.videoSource = new CustomVideoSource(manager.videoParams);
                                        } else
                                        {
                                            manager.videoSource = null;
                                        }
                                        if (manager.rawInputBuffer != null) {
                                            clearRawBuffers();
                                        }
                                    } else
                                    {
                                        // The camera source is tied to the preview surface. A null
                                        // videoParams leaves no video source, and the frame and
                                        // camera calls below then do nothing.
                                        if (manager.videoParams != null)
                                        {
                                            ALog.i("Manager", "initVideoSource 2 ...");
                                            manager.videoSource = new VideoSource(manager.videoParams);
                                            // 关联显示层给编码器
                                            manager.videoSource.setSurfaceView(manager.pushConfig.surfaceView);
                                        } else
                                        {
                                            manager.videoSource = null;
                                        }
                                    }

                                    // 初始化视频编码器
                                    if (manager.videoEncoder != null)
                                    {
                                        manager.videoEncoder.stop();
                                    }
                                    // The encoder is replaced under encoderLock so that
                                    // pushVideoFrame() never uses videoSource while the encoder
                                    // wiring changes.
                                    synchronized (manager.encoderLock)
                                    {
                                        if (manager.pushConfig.hasVideo)
                                        {
                                            // Hard and hard-HEVC modes use the surface encoder on
                                            // API 18 and up, and the buffer-based hardware encoder
                                            // on API 16 and 17. Soft mode uses the software
                                            // encoder, and any other mode leaves no encoder.
                                            if (manager.pushConfig.encoderMode == SPConfig.ENCODER_MODE_HARD || manager.pushConfig.encoderMode == SPConfig.ENCODER_MODE_HARD_HEVC)
                                            {
                                                if (Build.VERSION.SDK_INT >= 18)
                                                {
                                                    manager.videoEncoder = new SurfaceVideoEncoder(manager.videoParams, manager.pushConfig.surfaceView);
                                                } else if (Build.VERSION.SDK_INT >= 16)
                                                {
                                                    manager.videoEncoder = new HardwareVideoEncoder(manager.videoParams);
                                                }
                                            } else if (manager.pushConfig.encoderMode == SPConfig.ENCODER_MODE_SOFT)
                                            {
                                                manager.videoEncoder = new VideoSwEncoder(manager.videoParams);
                                            } else
                                            {
                                                manager.videoEncoder = null;
                                            }
                                        } else
                                        {
                                            manager.videoEncoder = null;
                                        }
                                    }
                                    // setSink returns the encoder itself, so isReady() runs on the
                                    // same encoder once it is linked to the source. A missing
                                    // encoder while video is configured is reported as a parameter
                                    // error instead.
                                    if (manager.videoEncoder != null)
                                    {
                                        // 关联视频提供对象给编码器
                                        manager.videoEncoder.setSink(manager.videoSource).isReady();

                                    } else if (manager.pushConfig.hasVideo)
                                    {
                                        ALog.e("Manager", "encoderMode =" + manager.pushConfig.encoderMode + " error mode!");

                                        Event optionError = StatusEvent.create(SPManager.ERROR_PARAM);
                                        optionError.description = "encoderMode =" + manager.pushConfig.encoderMode + " error mode!";
                                        optionError.post();
                                    }

                                    // 初始化音频编码器
                                    if (manager.audioEncoder != null)
                                    {
                                        manager.audioEncoder.stop();
                                    }
                                    // Same mode selection as video. A hard mode on API 16 and up
                                    // gets the hardware AAC path, and soft mode gets the software
                                    // one.
                                    if (manager.pushConfig.hasAudio)
                                    {
                                        if (manager.pushConfig.encoderMode == SPConfig.ENCODER_MODE_HARD || manager.pushConfig.encoderMode == SPConfig.ENCODER_MODE_HARD_HEVC)
                                        {
                                            if (Build.VERSION.SDK_INT >= 16)
                                            {
                                                manager.audioEncoder = new AudioHwEncoder(manager.audioParams);
                                            }
                                        } else if (manager.pushConfig.encoderMode == SPConfig.ENCODER_MODE_SOFT)
                                        {
                                            manager.audioEncoder = new AudioSwEncoder(manager.audioParams);
                                        } else
                                        {
                                            ALog.e("Manager", "encoderMode =" + manager.pushConfig.encoderMode + " error mode!");
                                            manager.audioEncoder = null;
                                        }
                                    } else
                                    {
                                        manager.audioEncoder = null;
                                    }

                                    // A separate check, so an audio encoder left unset for any
                                    // reason is also reported as ERROR_PARAM when audio is on.
                                    if (manager.audioEncoder == null && manager.pushConfig.hasAudio)
                                    {
                                        ALog.e("Manager", "encoderMode =" + manager.pushConfig.encoderMode + " error mode!");
                                        Event optionError = StatusEvent.create(SPManager.ERROR_PARAM);
                                        optionError.description = "encoderMode =" + manager.pushConfig.encoderMode + " error mode!";
                                        optionError.post();
                                    }

                                    // 初始化推流组件
                                    if (manager.rtmpPusher != null)
                                    {
                                        // Stopped before it is pointed at the possibly new URL and
                                        // encoders, so it never keeps streaming with the old
                                        // wiring.
                                        manager.rtmpPusher.stop();
                                    }
                                    StreamConfig.setChannelId(manager.pushConfig.rtmpUrl);
                                    // prepareCallback() returns the pusher, so the URL is set on
                                    // the same object after the callback setup.
                                    manager.rtmpPusher.prepareCallback().setUrl(manager.pushConfig.rtmpUrl);
                                    synchronized (manager.pushLock)
                                    {
                                        // Uses pushState.hasVideo and hasAudio, not pushConfig, so
                                        // a track that earlier failed to open (camera or mic error
                                        // handlers) stays detached.
                                        if (manager.pushState.hasVideo)
                                        {
                                            manager.rtmpPusher.setVideoSource(manager.videoEncoder, manager.videoParams);
                                        } else
                                        {
                                            manager.rtmpPusher.setVideoSource(null, null);
                                        }
                                        if (manager.pushState.hasAudio)
                                        {
                                            manager.rtmpPusher.setAudioSource(manager.audioEncoder, manager.audioParams);
                                        } else
                                        {
                                            manager.rtmpPusher.setAudioSource(null, null);
                                        }
                                    }

                                    {
                                        // 初始化音频采集设备
                                        if (manager.pushConfig.audioSourceMode == SPManager.AudioSourceMode.AUDIORECORD_MODE)
                                        {
                                            // 初始化AudioRecord音频采集和过滤
                                            releaseAudio();
                                            // With no audio, no parameters or no surface, the
                                            // return leaves the whole event handler with
                                            // audioSource null. The frame listener, bluetooth
                                            // setup and start below are skipped.
                                            if (!manager.pushConfig.hasAudio || manager.audioParams == null || manager.pushConfig.surfaceView == null)
                                            {
                                                manager.audioSource = null;
                                                return;
                                            }
                                            // When the app supplies audio itself, a filter-only
                                            // source is used, fed by pushCustomAudioData().
                                            // Otherwise a capture source is built from
                                            // audioParams, with echo cancellation enabled per
                                            // audioParams.echoCancellation.
                                            if (!manager.pushConfig.audioSourceEnabled)
                                            {
                                                ALog.e("Manager", "init CustomAudioSource()..");
                                                manager.audioSource = new AudioFilter();
                                            } else
                                            {
                                                ALog.e("Manager", "init AudioSource()..");
                                                manager.audioSource = new AudioSource(manager.audioParams);
                                                manager.audioSource.setState(1);
                                                manager.audioSource.setEnabled(manager.audioParams.echoCancellation);
                                            }
                                            // The filter is built from the configured sample rate
                                            // and channel count and initialised before any frame
                                            // can reach it through the listener set below.
                                            manager.audioFilter = new AudioFilterManager(new AudioFormat(manager.audioParams.sampleRate, manager.audioParams.channelCount, 2));
                                            manager.audioFilter.initFilter();
                                            if (manager.mainHandler == null)
                                            {
                                                manager.mainHandler = new Handler(appContext.getMainLooper());
                                            }
                                            // The permission check and the bluetooth helper run on
                                            // the main looper. When the permission is missing, a
                                            // ProgressEvent reports ERROR_NO_BLUETOOTH_PERMISSION
                                            // and no helper is created.
                                            manager.mainHandler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    //判断权限
                                                    int permissionState = PermissionChecker.checkCallingOrSelfPermission(appContext, Manifest.permission.BLUETOOTH);
                                                    String log = "";
                                                    if (permissionState != PermissionChecker.PERMISSION_GRANTED)
                                                    {
                                                        log = "Without permission of Bluetooth !";
                                                        ALog.e("Manager", log);
                                                        Event permissionEvent = ProgressEvent.create(SPManager.ERROR_NO_BLUETOOTH_PERMISSION);
                                                        permissionEvent.description = log;
                                                        permissionEvent.post();
                                                        return;
                                                    }
                                                    manager.bluetoothHelper = BluetoothHelper.create(appContext);
                                                    manager.bluetoothHelper.setListener(new BluetoothHelper.Listener()
                                                    {
                                                    });
                                                }
                                            });

                                            // The field is copied into a local first, so a release
                                            // that nulls audioFilter between the check and the
                                            // feed cannot turn into a null call here.
                                            manager.audioSource.setFrameListener(new VideoProcessor.FrameListener()
                                            {
                                                @Override
                                                public final void onFrame(Frame frame)
                                                {
                                                    AudioFilterManager audioFilter = manager.audioFilter;
                                                    if (audioFilter == null)
                                                    {
                                                        return;
                                                    }

                                                    audioFilter.feedAudio(frame);
                                                }
                                            });


                                            // Only the capture source is started here. The
                                            // filter-only source runs on frames pushed by the app.
                                            if (manager.pushConfig.audioSourceEnabled)
                                            {
                                                manager.audioSource.start();
                                            }
                                        } else if (manager.pushConfig.audioSourceMode == SPManager.AudioSourceMode.OPENSLES_MODE)
                                        {
                                            // OpenSL mode needs only hasAudio. It always uses the
                                            // native recorder and always starts it, with the same
                                            // filter, bluetooth and listener setup as the other
                                            // mode.
                                            releaseAudio();
                                            if (!manager.pushConfig.hasAudio)
                                            {
                                                manager.audioSource = null;
                                                return;
                                            }
                                            manager.audioSource = new OpenSLRecorder();
                                            manager.audioFilter = new AudioFilterManager(new AudioFormat(manager.audioParams.sampleRate, manager.audioParams.channelCount, 2));
                                            manager.audioFilter.initFilter();
                                            if (manager.mainHandler == null)
                                            {
                                                manager.mainHandler = new Handler(appContext.getMainLooper());
                                            }
                                            manager.mainHandler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    //判断权限
                                                    int permissionState = PermissionChecker.checkCallingOrSelfPermission(appContext, Manifest.permission.BLUETOOTH);
                                                    String log = "";
                                                    if (permissionState != PermissionChecker.PERMISSION_GRANTED)
                                                    {
                                                        log = "Without permission of Bluetooth !";
                                                        ALog.e("Manager", log);
                                                        Event permissionEvent = ProgressEvent.create(SPManager.ERROR_NO_BLUETOOTH_PERMISSION);
                                                        permissionEvent.description = log;
                                                        permissionEvent.post();
                                                        return;
                                                    }
                                                    manager.bluetoothHelper = BluetoothHelper.create(appContext);
                                                    manager.bluetoothHelper.setListener(new BluetoothHelper.Listener()
                                                    {
                                                    });
                                                }
                                            });

                                            manager.audioSource.setFrameListener(new VideoProcessor.FrameListener()
                                            {
                                                @Override
                                                public final void onFrame(Frame frame)
                                                {
                                                    AudioFilterManager audioFilter = manager.audioFilter;
                                                    if (audioFilter == null)
                                                    {
                                                        return;
                                                    }

                                                    audioFilter.feedAudio(frame);
                                                }
                                            });
                                            manager.audioSource.start();
                                        }
                                    }
                                    break;
                                case 1:
                                    // The push-start report is sent only when
                                    // startPushStreamIndeed() succeeded, so an empty URL produces
                                    // the error event and no report.
                                    if (startPushStreamIndeed())
                                        (new PushStartEvent(manager.pushState, manager.videoParams)).build().send();
                                    break;
                                case 2:
                                    // Stopping always reports a user stop, even when nothing was
                                    // pushing.
                                    stopPushStreamIndeed();
                                    (new PushStopEvent("user stop push stream !")).build().send();
                                    break;
                                case 3:
                                    switchCameraIndeed();
                                    FuncProcEvent cam = new FuncProcEvent(FuncProcEvent.FuncName.CAMERA, String.valueOf(CameraCapturer.getCameraId()), FuncProcEvent.FuncAction.MODIFY);
                                    cam.build().send();
                                    break;
                                case 4:
                                    // The payload is 0 or 1, because setFlashMode() turns every
                                    // other value into 0.
                                    final int flashMode = (Integer) event.payload;
                                    flashCameraIndeed(flashMode);
                                    break;
                                case 5:
                                    int muteMode = (Integer) event.payload;
                                    boolean isMute = (muteMode == 1);
                                    ALog.d("Manager", "muteMic : " + isMute);
                                    // Acts only on a real change. The stored mute flag flips only
                                    // when a filter exists, so without audio the request changes
                                    // nothing and no mute is applied.
                                    if (manager.pushState.isMute != isMute)
                                    {
                                        if (audioFilter != null)
                                        {
                                            manager.pushState.isMute = !manager.pushState.isMute;
                                            audioFilter.setMute(manager.pushState.isMute);
                                        }

                                        ALog.d("Manager", "set muteMic " + manager.pushState.isMute);
                                    }
                                    break;
                                case 6:
                                    flipCameraIndeed();
                                    break;
                                case 7:
                                    // The payload must be a FilterType. Its alias and level are
                                    // reported as "alias-level", for example "beauty-3" for an
                                    // alias "beauty" at level 3.
                                    SPManager.FilterType filterType = (SPManager.FilterType) event.payload;
                                    switchFilterIndeed(filterType);
                                    FuncProcEvent filterEvent = new FuncProcEvent(FuncProcEvent.FuncName.FILTER, filterType.getAlias() + "-" + filterType.getLevel(), FuncProcEvent.FuncAction.MODIFY);
                                    filterEvent.build().send();
                                    break;
                                case 8:
                                    SPConfig spConfig = (SPConfig) event.payload;
                                    setConfigIndeed(spConfig);
                                    break;
                                case 9:
                                    onResumeIndeed();
                                    break;
                                case 10:
                                    onPauseIndeed();
                                    break;
                                case 11:
                                    int manualMode = (Integer) event.payload;
                                    // Only 1 selects manual focus. setCameraFocusMode() passes
                                    // other integers through unchanged, and they reach
                                    // setFocusMode() as given.
                                    manager.pushConfig.cameraManualFocus = (manualMode == 1);
                                    setCameraFocusModeIndeed(manualMode);
                                    break;
                                case 12:
                                    // Only 1 turns the loop on. Any other value turns it off, and
                                    // nothing happens when there is no audio filter.
                                    int loopState = (Integer) event.payload;
                                    if (audioFilter != null)
                                    {
                                        ALog.d("Manager", "switchAudioLoopIndeed 1 " + ", state : " + loopState);
                                        audioFilter.setLoopEnabled(loopState == 1);
                                        ALog.d("Manager", "switchAudioLoopIndeed 2");
                                    }
                                    break;
                                case 13:
                                    // The payload is the OutputFormat ordinal set by
                                    // startRecord(). startRecordIndeed() turns it back into the
                                    // enum.
                                    int format = (Integer) event.payload;
                                    startRecordIndeed(format);
                                    FuncProcEvent record = new FuncProcEvent(FuncProcEvent.FuncName.RECORD, "1", FuncProcEvent.FuncAction.OPEN);
                                    record.build().send();
                                    break;
                                case 14:
                                    stopRecordIndeed();
                                    FuncProcEvent stopRecord = new FuncProcEvent(FuncProcEvent.FuncName.RECORD, "0", FuncProcEvent.FuncAction.CLOSE);
                                    stopRecord.build().send();
                                    break;
                                case 15:
                                    // Reads back the keys written by showWaterMarkTime(). The key
                                    // names must match exactly there.
                                    Bundle textParam = (Bundle) event.payload;
                                    float xOffset = textParam.getFloat("xoffset");
                                    float yOffset = textParam.getFloat("yoffset");
                                    float textSize = textParam.getFloat("size");
                                    int color = textParam.getInt("color");
                                    float alpha = textParam.getFloat("alpha");
                                    showWaterMarkTimeIndeed(xOffset, yOffset, textSize, color, alpha);
                                    FuncProcEvent water = new FuncProcEvent(FuncProcEvent.FuncName.WATER, "1", FuncProcEvent.FuncAction.OPEN);
                                    water.build().send();
                                    break;
                                case 16:
                                    hideWaterMarkTimeIndeed();
                                    FuncProcEvent waterTime = new FuncProcEvent(FuncProcEvent.FuncName.WATER, "0", FuncProcEvent.FuncAction.CLOSE);
                                    waterTime.build().send();
                                    break;
                                case 17:
                                    // The width key is spelled "diaplaywidth" both here and in
                                    // showWaterMarkLogo(). Both spots must stay in step, or the
                                    // width reads as 0.
                                    Bundle imageParam = (Bundle) event.payload;
                                    String imagePath = imageParam.getString("path");
                                    float imageX = imageParam.getFloat("xoffset");
                                    float imageY = imageParam.getFloat("yoffset");
                                    float imageWidth = imageParam.getFloat("diaplaywidth");
                                    float imageHeight = imageParam.getFloat("displayheight");
                                    float imageAlpha = imageParam.getFloat("alpha");
                                    showWaterMarkLogoIndeed(imagePath, imageX, imageY, imageWidth, imageHeight, imageAlpha);
                                    FuncProcEvent waterImage = new FuncProcEvent(FuncProcEvent.FuncName.WATER, "1", FuncProcEvent.FuncAction.OPEN);
                                    waterImage.build().send();
                                    break;
                                case 18:
                                    hideWaterMarkLogoIndeed();
                                    FuncProcEvent waterImageHide = new FuncProcEvent(FuncProcEvent.FuncName.WATER, "0", FuncProcEvent.FuncAction.CLOSE);
                                    waterImageHide.build().send();
                                    break;
                                case 19:
                                    int reverbLevel = (Integer) event.payload;
                                    if (audioFilter != null)
                                    {
                                        ALog.d("Manager", "switchAudioReverbIndeed 1 " + ", level : " + reverbLevel);
                                        audioFilter.setReverbLevel(reverbLevel);
                                        ALog.d("Manager", "switchAudioLoopIndeed 2");
                                    }
                                    // Reported even when there is no audio filter, using the raw
                                    // payload as the value.
                                    FuncProcEvent reverb = new FuncProcEvent(FuncProcEvent.FuncName.AUEFF, String.valueOf(event.payload), FuncProcEvent.FuncAction.MODIFY);
                                    reverb.build().send();
                                    break;
                                case 20:
                                    // The file is handed to the filter as a path. Without a filter
                                    // the request is dropped without any report.
                                    String path = (String) event.payload;
                                    if (audioFilter != null)
                                    {
                                        audioFilter.playFile(path);
                                    }
                                    break;
                                case 21:
                                    if (audioFilter != null)
                                    {
                                        audioFilter.stopFile();
                                    }
                                    // The close report carries the current track key from
                                    // AudioFileParser and is sent whether or not a filter existed.
                                    FuncProcEvent mixClose = new FuncProcEvent(FuncProcEvent.FuncName.AUMIX, AudioFileParser.buildTrackKey(), FuncProcEvent.FuncAction.CLOSE);
                                    mixClose.build().send();
                                    break;
                                case 22:
                                    float volume = (Float) event.payload;
                                    if (audioFilter != null)
                                    {
                                        audioFilter.setBgmVolume(volume);
                                    }
                                    break;
                                case 23:
                                    // Release frees the audio chain and the NV21 buffers. It
                                    // leaves the video source, the encoders and the pusher as they
                                    // are.
                                    releaseAudio();
                                    if (manager.rawInputBuffer != null)
                                    {
                                        clearRawBuffers();
                                    }
                                    break;
                                case 24:
                                    SPVideoFilter videoFilter = (SPVideoFilter) event.payload;
                                    setFilterIndeed(videoFilter);
                                    break;
                                case 25:
                                    // The payload is passed on as a raw List, exactly as the
                                    // caller gave it to setVideoFilters().
                                    List videoFilters = (List) event.payload;
                                    setFiltersIndeed(videoFilters);
                                    break;
                                case 26:
                                    float micVolume = (Float) event.payload;
                                    if (audioFilter != null)
                                    {
                                        audioFilter.setMicVolume(micVolume);
                                    }
                                    break;
                                case 27:
                                    SPManager.PreProcessHandler handler = (SPManager.PreProcessHandler) event.payload;
                                    setPreProcessHandlerIndeed(handler);
                                    break;
                                case 28:
                                    // Reads the "path" and "level" keys written by
                                    // setStyleFilterModel().
                                    Bundle styleFilter = (Bundle) event.payload;
                                    String modelPath = styleFilter.getString("path");
                                    int styleLevel = styleFilter.getInt("level");
                                    setStyleFilterModelIndeed(modelPath, styleLevel);
                                    break;
                                // Code 5007 recomputes the output size. It is not
                                // authentication-exempt, so it runs only after a successful check.
                                case 5007:
                                    adjustVideoSize();
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    // This subscriber takes only UserEvent posts, all delivered under the SINGLE
                    // thread mode. Commands are handled one after another in posting order.
                    eventListener.setEventType(UserEvent.class.getSimpleName())
                            .setThreadMode(Subscriber.ThreadMode.SINGLE);
                    EventBus.getDefault().register(eventListener);
                }
            }
        }


        // Forwards every StatusEvent, such as the ERROR_PARAM and 1101 events posted here, to the
        // app's error listener by code and description.
        if (errorListener == null)
        {
            errorListener = new Subscriber()
            {
                @Override
                public final void onEvent(Event event)
                {
                    OnErrorListener errorListener = SPManager.getOnErrorListener();
                    if (errorListener != null)
                    {
                        errorListener.onError(event.code, event.description);
                    }
                }
            };
            errorListener.setEventType(StatusEvent.class.getSimpleName());
            EventBus.getDefault().register(errorListener);
        }

        // Passes ConnectEvents such as the 2001 and 2105 posted by authenticate() to the error
        // listener. Every branch forwards the event's own code and description.
        if (connectErrorListener == null)
        {
            connectErrorListener = new Subscriber()
            {
                @Override
                public final void onEvent(Event event)
                {
                    OnErrorListener errorListener = SPManager.getOnErrorListener();
                    switch (event.code)
                    {
                        case 2001:
                            if (errorListener != null)
                            {
                                errorListener.onError(2001, event.description);
                            }
                            break;
                        case 2105:
                            if (errorListener != null)
                            {
                                errorListener.onError(2105, event.description);
                            }
                            break;
                        default:
                            if (errorListener != null)
                            {
                                errorListener.onError(event.code, event.description);
                            }
                            break;
                    }
                }
            };
            connectErrorListener.setEventType(ConnectEvent.class.getSimpleName());
            EventBus.getDefault().register(connectErrorListener);
        }

        if (stateListener == null)
        {
            final PushManager manager = this;
            // Handles ProgressEvents. It forwards state codes to the state listener, keeps the
            // pusher's video and audio wiring in step with camera and mic results, and sends
            // errors on to the error listener.
            stateListener = new Subscriber()
            {
                @Override
                public final void onEvent(Event event)
                {
                    SPManager.OnStateListener progressListener = SPManager.getOnStateListener();
                    OnErrorListener errorListener = SPManager.getOnErrorListener();
                    switch (event.code)
                    {
                        case SPManager.STATE_PUSH_SUCCESS:
                        case SPManager.STATE_PUSH_SPEED:
                            if (progressListener != null)
                            {
                                progressListener.onState(event.code, event.description);
                            }
                            break;
                        case SPManager.STATE_FRAME_RATE:
                            if (progressListener != null)
                            {
                                progressListener.onState(SPManager.STATE_FRAME_RATE, event.description);
                            }
                            break;
                        case SPManager.STATE_ENCODE_FRAME_RATE:
                            if (progressListener != null)
                            {
                                progressListener.onState(SPManager.STATE_ENCODE_FRAME_RATE, event.description);
                            }
                            break;
                        case SPManager.STATE_CAMERA_OPEN_SUCCESS:
                            // Camera opened: if video was detached, it is reattached. While
                            // pushing, the pusher is restarted so that the new track takes effect,
                            // and hasVideo is set again.
                            if (manager.pushConfig.hasVideo)
                            {
                                synchronized (manager.pushLock)
                                {
                                    if (!manager.rtmpPusher.isVideoEnabled())
                                    {
                                        if (manager.pushState.isPushing)
                                        {
                                            manager.rtmpPusher.stop();
                                            manager.rtmpPusher.setVideoSource(manager.videoEncoder, manager.videoParams);
                                            manager.rtmpPusher.videoEnabled = true;
                                            manager.rtmpPusher.start();
                                        } else
                                        {
                                            manager.rtmpPusher.setVideoSource(manager.videoEncoder, manager.videoParams);
                                            manager.rtmpPusher.videoEnabled = true;
                                        }
                                        manager.pushState.hasVideo = true;
                                        ALog.d("Manager", "CAMERA_OPEN_SUCCESS: mPushState.hasVideo = " + manager.pushState.hasVideo + " !");
                                    }

                                    // Preview size follows the display rotation. With defaultWidth
                                    // 1280, defaultHeight 720 and orientation 90, the preview
                                    // becomes 720 wide by 1280 high, while 0 or 180 keeps 1280 by
                                    // 720.
                                    if (manager.videoParams.displayOrientation == 90 || manager.videoParams.displayOrientation == 270)
                                    {
                                        manager.pushState.previewWidth = manager.videoParams.defaultHeight;
                                        manager.pushState.previewHeight = manager.videoParams.defaultWidth;
                                    } else
                                    {
                                        manager.pushState.previewWidth = manager.videoParams.defaultWidth;
                                        manager.pushState.previewHeight = manager.videoParams.defaultHeight;
                                    }
                                }
                            }
                            break;
                        case SPManager.STATE_VIDEO_BITRATE:
                            if (progressListener != null)
                            {
                                progressListener.onState(SPManager.STATE_VIDEO_BITRATE, event.description);
                            }
                            break;
                        case SPManager.STATE_BGM_PLAY_COMPLETION:
                            if (progressListener != null)
                            {
                                progressListener.onState(SPManager.STATE_BGM_PLAY_COMPLETION, event.description);
                            }
                            break;
                        case SPManager.STATE_VIDEO_RESOLUTION_CHANGED:
                            if (progressListener != null)
                            {
                                progressListener.onState(SPManager.STATE_VIDEO_RESOLUTION_CHANGED, String.valueOf(event.description));
                            }
                            break;
                        case SPManager.ERROR_NO_BLUETOOTH_PERMISSION:
                            if (progressListener != null)
                            {
                                progressListener.onState(SPManager.ERROR_NO_BLUETOOTH_PERMISSION, String.valueOf(event.description));
                            }
                            // 向外部抛出错误
                            if (errorListener != null)
                            {
                                errorListener.onError(event.code, event.description);
                            }
                            break;
                        case SPManager.ERROR_PUSH_DISCONN:
                            // A disconnect stops encoders and pusher, which also posts isPushing
                            // false, before the error reaches the app.
                            manager.stopPushStreamIndeed();
                            // 继续向外部抛出该错误
                            if (errorListener != null)
                            {
                                errorListener.onError(event.code, event.description);
                            }
                            break;
                        case SPManager.ERROR_CAMERA_OPEN_FAILED:
                            // Camera failed: if video was on, it is detached, and when pushing the
                            // pusher is restarted so the stream keeps going with audio only.
                            // hasVideo becomes false so later init wiring and recording skip
                            // video.
                            synchronized (manager.pushLock)
                            {
                                if (!manager.rtmpPusher.isVideoEnabled())
                                {
                                    return;
                                }
                                if (manager.pushState.isPushing)
                                {
                                    manager.rtmpPusher.stop();
                                    manager.rtmpPusher.setVideoSource(null, null);
                                    manager.rtmpPusher.videoEnabled = false;
                                    manager.rtmpPusher.start();
                                } else
                                {
                                    manager.rtmpPusher.setVideoSource(null, null);
                                    manager.rtmpPusher.videoEnabled = false;
                                }
                                manager.pushState.hasVideo = false;
                                ALog.d("Manager", "CAMERA_OPEN_ERROR: mPushState.hasVideo = " + manager.pushState.hasVideo + " !");
                            }

                            // 继续向外部抛出该错误
                            if (errorListener != null)
                            {
                                errorListener.onError(event.code, event.description);
                            }
                            break;
                        case SPManager.ERROR_CAMERA_SWITCH_PENDING:
                            // 向外部抛出错误
                            if (errorListener != null)
                            {
                                errorListener.onError(event.code, event.description);
                            }
                            break;
                        case SPManager.ERROR_VIDEO_FILTER_FAILED:
                            // 向外部抛出错误
                            if (errorListener != null)
                            {
                                errorListener.onError(event.code, event.description);
                            }
                            break;
                        case SPManager.ERROR_MIC_OPEN_FAILED:
                            // Mic failed: mirrors the camera case for audio. The audio track is
                            // detached, the pusher is restarted if pushing, and hasAudio is
                            // cleared.
                            synchronized (manager.pushLock)
                            {
                                if (!manager.rtmpPusher.isAudioEnabled())
                                {
                                    return;
                                }
                                if (manager.pushState.isPushing)
                                {
                                    manager.rtmpPusher.stop();
                                    manager.rtmpPusher.setAudioSource(null, null);
                                    manager.rtmpPusher.audioEnabled = false;
                                    manager.rtmpPusher.start();
                                } else
                                {
                                    manager.rtmpPusher.setAudioSource(null, null);
                                    manager.rtmpPusher.audioEnabled = false;
                                }
                                manager.pushState.hasAudio = false;
                                ALog.d("Manager", "MIC_OPEN_ERROR: mPushState.hasAudio = " + manager.pushState.hasAudio + " !");
                            }

                            // 继续向外部抛出该错误
                            if (errorListener != null)
                            {
                                errorListener.onError(event.code, event.description);
                            }
                            break;
                        case 3343:
                            // Sets codecType to 0 and links the encoder to the source again
                            // through setSink/isReady, so the encoder picks up the changed type.
                            manager.videoParams.codecType = 0;
                            if (manager.videoEncoder != null)
                            {
                                manager.videoEncoder.setSink(manager.videoSource).isReady();
                            }
                            break;
                        default:
                            // 向外部抛出错误
                            if (errorListener != null)
                            {
                                errorListener.onError(event.code, event.description);
                            }
                            break;
                    }
                }
            };
            stateListener.setEventType(ProgressEvent.class.getSimpleName());
            EventBus.getDefault().register(stateListener);
        }

        // Handles ErrorEvents under POSTING mode. Codes 5000 to 5006 write their payload straight
        // into pushState, which keeps isPushing and the other flags in step with what the handlers
        // post.
        if (pushStateListener == null)
        {
            final PushManager manager = this;
            pushStateListener = new Subscriber()
            {
                @Override
                public final void onEvent(Event event)
                {
                    SPManager.OnStateListener progressListener = SPManager.getOnStateListener();
                    switch (event.code)
                    {
                        // isPushing is set only here, from the true/false posted by
                        // startPushStreamIndeed() and stopPushStreamIndeed(). setConfig() and the
                        // setters read that value.
                        case 5000:
                            manager.pushState.isPushing = (Boolean) event.payload;
                            break;
                        case 5001:
                            manager.pushState.isMute = (Boolean) event.payload;
                            break;
                        case 5002:
                            manager.pushState.isFlashing = (Boolean) event.payload;
                            break;
                        case 5003:
                            manager.pushState.filter = (SPManager.FilterType) event.payload;
                            break;
                        case 5004:
                            manager.pushState.isSupportFlash = (Boolean) event.payload;
                            break;
                        case 5005:
                            manager.pushState.audioLoopActive = (Boolean) event.payload;
                            break;
                        case 5006:
                            manager.pushState.audioReverbLevel = (Integer) event.payload;
                            break;
                        case SPManager.STATE_CAMERA_OPEN_SUCCESS:
                            if (manager.pushConfig.surfaceView != null)
                            {
                                // A payload of 1 turns on the first mirror flag of the surface
                                // view and any other value turns it off. The second flag is always
                                // false.
                                manager.pushConfig.surfaceView.setMirror(((Integer) event.payload).intValue() == 1, false);
                            }
                            if (progressListener != null)
                            {
                                progressListener.onState(SPManager.STATE_CAMERA_OPEN_SUCCESS, String.valueOf(event.payload));
                            }
                            break;
                        case SPManager.STATE_RECORD_RECORD_SUCCEED:
                        case SPManager.STATE_RECORD_NO_ENOUGH_SPACE:
                        case SPManager.STATE_RECORD_PERIOD_NOT_ENOUGH:
                        case SPManager.STATE_RECORD_RECORD_FAILED:
                        case SPManager.STATE_RECORD_EARLY_TERMINATION_RISK:
                        case SPManager.STATE_RECORD_PERIOD_EXCEEDS_LIMIT:
                            if (progressListener != null)
                            {
                                progressListener.onState(event.code, event.description);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            pushStateListener.setEventType(ErrorEvent.class.getSimpleName())
                    .setThreadMode(Subscriber.ThreadMode.POSTING);
            EventBus.getDefault().register(pushStateListener);
        }

        // The flags are reset before the video and audio blocks below set them, so no state from a
        // previous session carries over.
        pushState.reset();

        if (pushConfig.hasVideo)
        {
            videoParams = new VideoEncodeConfig(appContext, pushConfig);

            // The size is reported as JSON text. A 1280x720 config posts {"w":1280,"h":720}.
            String sizes = "{\"w\":" + videoParams.width + ",\"h\":" + videoParams.height + "}";
            Event sizeEvent = ProgressEvent.create(SPManager.STATE_VIDEO_RESOLUTION_CHANGED);
            sizeEvent.description = sizes;
            sizeEvent.post();
        } else
        {
            pushState.hasVideo = false;
            videoParams = null;
        }
        if (pushConfig.hasAudio)
        {
            audioParams = new AudioConfig(pushConfig);
        } else
        {
            pushState.hasAudio = false;
            audioParams = null;
        }
        // The pusher's track flags are taken from pushState after the block above has set them, so
        // a config without audio starts with audioEnabled false.
        rtmpPusher.audioEnabled = pushState.hasAudio;
        rtmpPusher.videoEnabled = pushState.hasVideo;

        recordConfig = new MuxerParameters(pushConfig);

        // 初始化指令
        sendEvent(0, true, null);

    }

    /**
     * Posted as a sticky event. Like every call below, it returns false when init() has never run,
     * because sendEvent() then has no subscriber and posts nothing.
     */
    public final boolean release()
    {
        return sendEvent(23, true, null);
    }

    public final void setPreProcessHandler(SPManager.PreProcessHandler handler)
    {
        sendEvent(27, true, handler);
    }

    public final boolean startPush()
    {
        return sendEvent(1, false, null);
    }

    public final boolean stopPush()
    {
        return sendEvent(2, false, null);
    }

    /**
     * Copies count bytes from offset into a pooled frame stamped with the given time, and returns
     * whatever the audio source's shouldProcess() reports. It returns false when audio is off or
     * no audio source exists.
     */
    public final boolean pushCustomAudioData(byte[] data, int offset, int count, long presentationTimeUs)
    {
        if (audioParams == null)
        {
            return false;
        }
        if (audioSource != null)
        {
            Frame frame = Frame.obtainFrame(count);
            System.arraycopy(data, offset, frame.getData(), frame.getPosition(), count);
            frame.setLimit(count);
            frame.timestamp = presentationTimeUs;
            return audioSource.shouldProcess(frame);
        }
        return false;
    }

    /**
     * Hands an app-supplied video frame to the video source. An NV21 frame is first converted to
     * I420 (planar Y, then U, then V) so the source always gets planar data. For example, at
     * 640x480 the 460800-byte frame becomes Y at 0, U at 307200 and V at 384000. It returns false
     * without video parameters or without a source.
     */
    public final boolean pushVideoFrame(int format, byte[] data, int offset, int count, long presentationTimeUs)
    {
        if (videoParams == null)
        {
            return false;
        }

        // clearRawBuffers() drops the NV21 buffers under the same lock.
        synchronized (encoderLock)
        {
            if (format == ImageFormat.NV21)
            {
                // Allocated once and reused for every frame. The size is fixed at first use, so
                // clearRawBuffers() must drop them for a new size to take effect.
                if (rawInputBuffer == null)
                {
                    rawInputBuffer = ByteBuffer.allocateDirect(videoParams.width * videoParams.height);
                    rawChromaBuffer = ByteBuffer.allocateDirect(videoParams.width * videoParams.height / 2);
                    yBuffer = ByteBuffer.allocateDirect(videoParams.width * videoParams.height);
                    uBuffer = ByteBuffer.allocateDirect(videoParams.width * videoParams.height / 4);
                    vBuffer = ByteBuffer.allocateDirect(videoParams.width * videoParams.height / 4);
                }

                rawInputBuffer.rewind();
                rawInputBuffer.limit(rawInputBuffer.capacity());
                // Needs at least width*height*3/2 bytes from offset: the luma plane is copied
                // first, then the interleaved chroma plane right after it.
                rawInputBuffer.put(data, offset, rawInputBuffer.capacity());

                rawChromaBuffer.rewind();
                rawChromaBuffer.limit(rawChromaBuffer.capacity());
                rawChromaBuffer.put(data, offset + rawInputBuffer.capacity(), rawChromaBuffer.capacity());

                YuvConvertor.convertNV21ToI420(rawInputBuffer, rawChromaBuffer, yBuffer, uBuffer, vBuffer, videoParams.width, videoParams.height, videoParams.width, videoParams.height, 0);

                // The converted frame goes into a new array of the input's length, and offset is
                // reset to 0. count is unchanged, so it should match the I420 size.
                data = new byte[data.length];
                offset = 0;

                yBuffer.rewind();
                yBuffer.limit(yBuffer.capacity());
                yBuffer.get(data, 0, yBuffer.capacity());

                uBuffer.rewind();
                uBuffer.limit(uBuffer.capacity());
                uBuffer.get(data, yBuffer.capacity(), uBuffer.capacity());

                vBuffer.rewind();
                vBuffer.limit(vBuffer.capacity());
                vBuffer.get(data, yBuffer.capacity() + uBuffer.capacity(), vBuffer.capacity());
            }
        }

        // Taken again so that videoSource cannot change while the frame is copied and handed over.
        synchronized (encoderLock)
        {
            if (videoSource == null)
            {
                return false;
            }
            Frame frame = Frame.obtainFrame(count);
            System.arraycopy(data, offset, frame.getData(), frame.getPosition(), count);
            frame.setLimit(count);
            frame.timestamp = presentationTimeUs;
            return videoSource.shouldProcess(frame);
        }
    }

    /**
     * Sends already-encoded data straight to the pusher as one pooled frame stamped with the given
     * time. It bypasses the sources and encoders, and reports true whether or not a frame was
     * sent.
     */
    public final boolean pushStreamData(byte[] data, int offset, int count, long presentationTimeUs)
    {
        if (rtmpPusher != null)
        {
            Frame frame = Frame.obtainFrame(count);
            System.arraycopy(data, offset, frame.getData(), frame.getPosition(), count);
            frame.setLimit(count);
            frame.timestamp = presentationTimeUs;
            rtmpPusher.processFrame(frame);
        }
        return true;
    }

    /**
     * Only the ordinal crosses the bus. The handler maps it back with OutputFormat.values().
     */
    public final boolean startRecord(SPManager.OutputFormat format)
    {
        return sendEvent(13, false, format.ordinal());
    }

    public final boolean stopRecord()
    {
        return sendEvent(14, false, null);
    }

    /**
     * Fills and returns the caller's object; before init() the object comes back unchanged. This
     * also writes into pushConfig: cameraId, cameraManualFocus and currentAutoBitrate are first
     * refreshed from videoParams' cameraId, manualFocus and autoBitrate fields, then copied out.
     */
    public final SPConfig getConfig(SPConfig spConfig)
    {
        if (pushConfig != null)
        {
            spConfig.setAudioSampleRate(pushConfig.audioSampleRate);
            if (videoParams != null)
            {
                pushConfig.cameraId = videoParams.cameraId;
                pushConfig.cameraManualFocus = videoParams.manualFocus;
                pushConfig.currentAutoBitrate = videoParams.autoBitrate;
            }
            spConfig.setCameraId(pushConfig.cameraId);

            spConfig.setAudioSourceMode(pushConfig.audioSourceMode);
            spConfig.setEncoderMode(pushConfig.encoderMode);
            spConfig.setDecoderMode(pushConfig.decoderMode);
            spConfig.setAudioPlayMode(pushConfig.audioPlayMode);
            spConfig.setFps(pushConfig.fps);
            spConfig.setVarFramerate(pushConfig.varFramerate);
            spConfig.setRtmpUrl(pushConfig.rtmpUrl);
            spConfig.setSurfaceView(pushConfig.surfaceView);
            spConfig.setVideoBitrate(pushConfig.videoBitrate);
            spConfig.setVideoResolution(pushConfig.videoResolution, pushConfig.videoRatio, !pushConfig.cameraVideoSource);
            spConfig.setHasAudio(pushConfig.hasAudio);
            spConfig.setHasVideo(pushConfig.hasVideo);
            ALog.e("Manager", "spConfig.setHasVideo:" + pushConfig.hasVideo);
            spConfig.setCameraManualFocusMode(pushConfig.cameraManualFocus);

            // currentAutoBitrate is reported as the auto-bitrate flag.
            spConfig.setAutoBitrate(pushConfig.currentAutoBitrate);
            spConfig.setMaxRecordDuration(pushConfig.maxRecordDuration);
            spConfig.setGIFMaxRecordDuration(pushConfig.gifMaxRecordDuration);
            spConfig.setMaxRecordFileSize(pushConfig.maxRecordFileSize);
            spConfig.setRecordVideoType(pushConfig.recordVideoType);
            spConfig.setSocks5Proxy(pushConfig.socks5Proxy);
        }
        return spConfig;
    }

    /**
     * Rejected at once while pushing. The handler checks isPushing again in case a push started
     * after the post.
     */
    public final boolean setConfig(SPConfig spConfig)
    {
        // 判断是否可以更改
        if (pushState.isPushing)
        {
            ALog.e("Manager", "正在推流，无法改变配置参数");
            return false;
        } else
        {
            return sendEvent(8, false, spConfig);
        }
    }

    public final boolean switchCamera()
    {
        return sendEvent(3, false, null);
    }

    /**
     * Anything but 1 becomes 0, so only the values 0 and 1 ever reach the camera. For example, 2
     * turns the flash off.
     */
    public final boolean setFlashMode(int flashMode)
    {
        if (flashMode != 1)
        {
            flashMode = 0;
        }
        return sendEvent(4, false, flashMode);
    }

    /**
     * Normalised like the flash mode: only 1 means mute. The handler compares the result with
     * pushState.isMute.
     */
    public final boolean muteMic(int muteMode)
    {
        if (muteMode != 1)
        {
            muteMode = 0;
        }
        return sendEvent(5, false, muteMode);
    }

    public final boolean flipCamera()
    {
        return sendEvent(6, false, null);
    }

    /**
     * Posted as sticky, unlike most setters, together with resume, pause, release, init, the
     * pre-process handler and the style model.
     */
    public final boolean setFilter(SPManager.FilterType spFilterType)
    {
        return sendEvent(7, true, spFilterType);
    }

    public final boolean setCameraFocusMode(int focusMode)
    {
        return sendEvent(11, false, focusMode);
    }

    public final boolean onResume()
    {
        return sendEvent(9, true, null);
    }

    public final boolean onPause()
    {
        return sendEvent(10, true, null);
    }

    /**
     * Callers get a clone, so they never see later updates or write into the live state. It
     * returns null if cloning throws.
     */
    public final SPManager.PushState getPushState()
    {
        SPManager.PushState pushState = null;
        try
        {
            pushState = this.pushState.clone();
        } catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
        return pushState;
    }

    public final boolean switchAudioLoop(int loopStatus)
    {
        return sendEvent(12, false, loopStatus);
    }

    public final boolean switchAudioReverb(int reverbLevel)
    {
        return sendEvent(19, false, reverbLevel);
    }

    public final boolean setAudioMixPath(String audioFilePath)
    {
        return sendEvent(20, false, audioFilePath);
    }

    public final boolean stopAudioMix()
    {
        return sendEvent(21, false, null);
    }

    public final boolean setAudioMixVolume(float volume)
    {
        return sendEvent(22, false, volume);
    }

    public final boolean setMicVolume(float volume)
    {
        return sendEvent(26, false, volume);
    }

    /**
     * The five values travel in a Bundle under fixed keys, which case 15 of the event handler
     * reads back.
     */
    public final boolean showWaterMarkTime(float xOffset, float yOffset, float fontSize, int color, float alpha)
    {
        Bundle textParam = new Bundle(5);
        textParam.putFloat("xoffset", xOffset);
        textParam.putFloat("yoffset", yOffset);
        textParam.putFloat("size", fontSize);
        textParam.putInt("color", color);
        textParam.putFloat("alpha", alpha);
        return sendEvent(15, false, textParam);
    }

    public final boolean hideWaterMarkTime()
    {
        return sendEvent(16, false, null);
    }

    public final boolean showWaterMarkLogo(String imagePath, float xOffset, float yOffset, float width, float height, float alpha)
    {
        Bundle imageParam = new Bundle(6);
        imageParam.putString("path", imagePath);
        imageParam.putFloat("xoffset", xOffset);
        imageParam.putFloat("yoffset", yOffset);
        imageParam.putFloat("diaplaywidth", width);
        imageParam.putFloat("displayheight", height);
        imageParam.putFloat("alpha", alpha);
        return sendEvent(17, false, imageParam);
    }

    public final boolean hideWaterMarkLogo()
    {
        return sendEvent(18, false, null);
    }

    public final boolean setVideoFilter(SPVideoFilter videoFilter)
    {
        return sendEvent(24, false, videoFilter);
    }

    public final boolean setVideoFilters(List videoFilters)
    {
        return sendEvent(25, false, videoFilters);
    }

    /**
     * 设置风格化滤镜模型文件和风格化程度
     *
     * @param modelPath 风格化模型文件路径
     * @param level     风格化程度
     */
    public final boolean setStyleFilterModel(String modelPath, int level)
    {
        // Posted as sticky, with both values in a Bundle read by case 28.
        Bundle params = new Bundle(2);
        params.putString("path", modelPath);
        params.putInt("level", level);
        return sendEvent(28, true, params);
    }

    /**
     * Runs directly on the caller's thread without going through the bus. It works only when the
     * surface is an SPSurfaceView, and returns false otherwise, including before a surface is set.
     */
    public final boolean setMirror(boolean leftMirror, boolean rightMirror)
    {
        if (pushConfig.surfaceView == null || !(pushConfig.surfaceView instanceof SPSurfaceView))
        {
            return false;
        }
        pushConfig.surfaceView.setMirror(leftMirror, rightMirror);
        return true;
    }

    private void setPreProcessHandlerIndeed(SPManager.PreProcessHandler preProcessHandler)
    {
        ALog.d("Manager", "setPreProcessHandlerIndeed 1");
        if (videoSource != null)
        {
            ALog.d("Manager", "setPreProcessHandlerIndeed 2");
            videoSource.setPreProcessHandler(preProcessHandler);
        }
        ALog.d("Manager", "setPreProcessHandlerIndeed 3");
    }

    private boolean setFilterIndeed(SPVideoFilter videoFilter)
    {
        ALog.d("Manager", "setFilterIndeed 1");
        if (videoSource != null)
        {
            videoSource.setFilter(videoFilter);
        }
        ALog.d("Manager", "setFilterIndeed 2");
        return true;
    }

    private boolean setFiltersIndeed(List videoFilters)
    {
        ALog.d("Manager", "setFilterIndeed 1");
        if (videoSource != null)
        {
            videoSource.setFilters(videoFilters);
        }
        ALog.d("Manager", "setFilterIndeed 2");
        return true;
    }

    /**
     * Tears down the audio chain in order: the source stops and loses its listener, so no frame
     * reaches the filter during teardown; then the bluetooth helper is released on the main thread
     * where it was created; then the filter is released and both fields are cleared. Nothing
     * happens when there is no audio source.
     */
    private void releaseAudio()
    {
        if (audioSource != null)
        {
            audioSource.stop();
            audioSource.setFrameListener(null);

            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (bluetoothHelper != null)
                    {
                        bluetoothHelper.release();
                        bluetoothHelper = null;
                    }
                }
            });

            audioFilter.releaseFilter();
            audioFilter = null;
            audioSource = null;
        }
    }

    /**
     * Starts a push in an order that matters. isPushing is posted first, the proxy is reset and
     * set again from config, the pusher starts, the shared clock is reset, and only then do the
     * encoders start. Audio output is routed from the filter to the encoder last. An empty URL
     * posts ERROR_PUSH_INIT_FAILED and returns false before any of this.
     */
    private boolean startPushStreamIndeed()
    {
        if (TextUtils.isEmpty(pushConfig.rtmpUrl))
        {
            Event urlError = ProgressEvent.create(SPManager.ERROR_PUSH_INIT_FAILED);
            urlError.description = "start push failed, rtmp url is empty";
            urlError.post();
            return false;
        }

        ALog.i("Manager", "startPushStreamIndeed 1");

        Event stateEvent = ErrorEvent.create(5000);
        stateEvent.payload = true;
        stateEvent.post();

        // Cleared first, so a proxy turned off since the last push is not kept. It is enabled
        // again only when the config still says so.
        RtmpPusher.disableSocks5();
        if (pushConfig.socks5Proxy != null && pushConfig.socks5Proxy.enabled)
        {
            RtmpPusher.enableSocks5(pushConfig.socks5Proxy.ip, pushConfig.socks5Proxy.port, pushConfig.socks5Proxy.username, pushConfig.socks5Proxy.pwd);
        }

        if (videoEncoder != null)
        {
            videoEncoder.isReady();
        }

        if (rtmpPusher != null)
        {
            rtmpPusher.start();
        }

        ALog.i("Manager", "startPushStreamIndeed 2");

        // 重置时钟
        Encoder.resetClock();
        // The clock is reset before either encoder starts, so both tracks start timing from the
        // same zero.
        if (videoEncoder != null)
        {
            videoEncoder.start();
        }

        ALog.i("Manager", "startPushStreamIndeed 3");

        if (audioEncoder != null)
        {
            audioEncoder.start();
            // 配置音频数据回调
            if (audioFilter != null)
            {
                // The cast requires the audio encoder to implement the filter's data listener.
                // Only from here on does filtered audio reach the encoder.
                audioFilter.setDataListener((AudioFilterManager.AudioDataListener) audioEncoder);
            }
        }


        ALog.i("Manager", "startPush: hasVideo: " + pushState.hasVideo + " hasAudio: " + pushState.hasAudio);

        ALog.i("Manager", "startPushStreamIndeed 4");

        return true;
    }

    /**
     * Stops both encoders, detaches the filter's output, then stops the pusher. It always posts
     * isPushing false and returns true, even when nothing was running.
     */
    private boolean stopPushStreamIndeed()
    {
        ALog.d("Manager", "stopPushStreamIndeed 1");

        if (videoEncoder != null)
        {
            videoEncoder.stop();
        }

        ALog.d("Manager", "stopPushStreamIndeed 2");

        if (audioEncoder != null)
        {
            audioEncoder.stop();
        }

        ALog.d("Manager", "stopPushStreamIndeed 3");

        if (rtmpPusher != null)
        {
            // 关闭音频数据回调
            if (audioFilter != null)
            {
                audioFilter.setDataListener(null);
            }
            rtmpPusher.stop();
        }

        // 停止推流事件
        Event stateEvent = ErrorEvent.create(5000);
        // Through the ErrorEvent subscriber this sets pushState.isPushing to false, which lets
        // setConfig() and the setters change parameters again.
        stateEvent.payload = false;
        stateEvent.post();

        ALog.d("Manager", "stopPushStreamIndeed 4");
        return true;
    }

    /**
     * Camera commands below do nothing when no video source exists. The source decides what a
     * switch, flash or flip means.
     */
    private void switchCameraIndeed()
    {
        ALog.d("Manager", "switchCameraIndeed 1");
        if (videoSource != null)
        {
            videoSource.switchCamera();
        }
        ALog.d("Manager", "switchCameraIndeed 2");
    }

    private void flashCameraIndeed(int flashMode)
    {
        ALog.d("Manager", "flashCameraIndeed 1");
        if (videoSource != null)
        {
            videoSource.setFlashMode(flashMode);
        }
        ALog.d("Manager", "flashCameraIndeed 2");
    }

    private void flipCameraIndeed()
    {
        ALog.d("Manager", "flipCameraIndeed 1");
        if (videoSource != null)
        {
            videoSource.flipCamera();
        }
        ALog.d("Manager", "flipCameraIndeed 2");
    }

    private void switchFilterIndeed(SPManager.FilterType filterType)
    {
        ALog.d("Manager", "switchFilterIndeed 1");
        if (videoSource != null)
        {
            videoSource.setFilterType(filterType);
            // The filter is recorded in pushState only when a source took it, so getPushState()
            // never shows a filter that was not applied.
            pushState.filter = filterType;
        }
        ALog.d("Manager", "switchFilterIndeed 2");
    }

    private void setStyleFilterModelIndeed(String modelPath, int level)
    {
        ALog.d("Manager", "setStyleFilterModelIndeed 1, modelPath :" + modelPath);
        if (videoSource != null)
        {
            videoSource.setStyleFilterModel(modelPath, level);
        }
        ALog.d("Manager", "setStyleFilterModelIndeed 2");
    }

    /**
     * Ignored while pushing. setVideoBitrateIndeed() runs before currentAutoBitrate is updated below,
     * so its clamping follows the auto-bitrate flag as it stood before this call.
     */
    private void setConfigIndeed(SPConfig spConfig)
    {
        if (pushState.isPushing)
        {
            return;
        }
        // The URL is applied both through setUrlIndeed() and again right after. Both set the same
        // channel id.
        String rtmpUrl = spConfig.getRtmpUrl();
        setUrlIndeed(rtmpUrl);

        StreamConfig.setChannelId(spConfig.getRtmpUrl());

        int videoBitrate = spConfig.getVideoBitrate();
        setVideoBitrateIndeed(videoBitrate);

        int fps = spConfig.getFps();
        boolean varFramerate = spConfig.isVarFramerate();
        setFpsIndeed(fps, varFramerate);

        // The auto-bitrate setting is stored both in currentAutoBitrate and in videoParams.autoBitrate.
        // getConfig() reads it back from autoBitrate through currentAutoBitrate.
        pushConfig.currentAutoBitrate = spConfig.isAutoBitrate();
        if (videoParams != null)
        {
            videoParams.autoBitrate = spConfig.isAutoBitrate();
        }
        // Record limits are stored in pushConfig for getConfig() and copied into recordConfig for
        // the next recording.
        pushConfig.maxRecordFileSize = spConfig.getMaxRecordFileSize();
        pushConfig.maxRecordDuration = spConfig.getMaxRecordDuration();
        pushConfig.gifMaxRecordDuration = spConfig.getGIFMaxRecordDuration();
        pushConfig.recordVideoType = spConfig.getRecordVideoType();
        if (recordConfig != null)
        {
            recordConfig.setMaxFileSize(spConfig.getMaxRecordFileSize());
            recordConfig.setMaxRecordDuration(spConfig.getMaxRecordDuration());
            recordConfig.setGifMaxRecordDuration(spConfig.getGIFMaxRecordDuration());
            recordConfig.setVideoType(spConfig.getRecordVideoType());
        }

        if (videoSource != null)
        {
            // Only camera sources take the frame rate and varFramerate set by setFpsIndeed() just
            // above.
            if (VideoSource.class.isInstance(videoSource))
            {
                ((VideoSource) videoSource).setCameraOption(videoParams.frameRate, videoParams.varFramerate);
            }
        }

        if (pushConfig.socks5Proxy != null)
        {
            // Copies the caller's proxy settings into the existing object. startPushStreamIndeed()
            // reads them on the next start.
            pushConfig.socks5Proxy.clone(spConfig.getSocks5Proxy());
        }

    }

    /**
     * Ignored while pushing. Otherwise the URL is stored in the config, on the pusher and as the
     * channel id.
     */
    private void setUrlIndeed(String rtmpUrl)
    {
        ALog.d("Manager", "setUrlIndeed 1");
        if (!pushState.isPushing)
        {
            pushConfig.rtmpUrl = rtmpUrl;
            rtmpPusher.setUrl(rtmpUrl);
            StreamConfig.setChannelId(rtmpUrl);
        }
        ALog.d("Manager", "setUrlIndeed 2");
    }

    /**
     * Stores the bitrate in pushConfig and videoParams and reports it as STATE_VIDEO_BITRATE, but
     * only when not pushing and video is configured. With auto bitrate on, the value is clamped to
     * the range of the resolutions listed here; any other resolution passes unchanged.
     */
    private void setVideoBitrateIndeed(int videoBitrate)
    {
        ALog.d("Manager", "setVideoBitrateIndeed 1");
        if (!pushState.isPushing && videoParams != null)
        {
            if (pushConfig.currentAutoBitrate)
            {
                // 用户进行自动调节码率时
                switch (pushConfig.videoResolution)
                {
                    case VIDEO_RESOLUTION_360P:
                        // A value below the resolution's minimum becomes that minimum and one
                        // above its maximum becomes that maximum. A value in range is kept as
                        // given.
                        if (videoBitrate < SPManager.VideoResolution.VIDEO_RESOLUTION_360P.getMinBitrate())
                        {
                            videoBitrate = SPManager.VideoResolution.VIDEO_RESOLUTION_360P.getMinBitrate();
                        } else if (videoBitrate > SPManager.VideoResolution.VIDEO_RESOLUTION_360P.getMaxBitrate())
                        {
                            videoBitrate = SPManager.VideoResolution.VIDEO_RESOLUTION_360P.getMaxBitrate();
                        }
                        break;
                    case VIDEO_RESOLUTION_480P:
                        if (videoBitrate < SPManager.VideoResolution.VIDEO_RESOLUTION_480P.getMinBitrate())
                        {
                            videoBitrate = SPManager.VideoResolution.VIDEO_RESOLUTION_480P.getMinBitrate();
                        } else if (videoBitrate > SPManager.VideoResolution.VIDEO_RESOLUTION_480P.getMaxBitrate())
                        {
                            videoBitrate = SPManager.VideoResolution.VIDEO_RESOLUTION_480P.getMaxBitrate();
                        }
                        break;
                    case VIDEO_RESOLUTION_540P:
                        if (videoBitrate < SPManager.VideoResolution.VIDEO_RESOLUTION_540P.getMinBitrate())
                        {
                            videoBitrate = SPManager.VideoResolution.VIDEO_RESOLUTION_540P.getMinBitrate();
                        } else if (videoBitrate > SPManager.VideoResolution.VIDEO_RESOLUTION_540P.getMaxBitrate())
                        {
                            videoBitrate = SPManager.VideoResolution.VIDEO_RESOLUTION_540P.getMaxBitrate();
                        }
                        break;
                    case VIDEO_RESOLUTION_720P:
                        if (videoBitrate < SPManager.VideoResolution.VIDEO_RESOLUTION_720P.getMinBitrate())
                        {
                            videoBitrate = SPManager.VideoResolution.VIDEO_RESOLUTION_720P.getMinBitrate();
                        } else if (videoBitrate > SPManager.VideoResolution.VIDEO_RESOLUTION_720P.getMaxBitrate())
                        {
                            videoBitrate = SPManager.VideoResolution.VIDEO_RESOLUTION_720P.getMaxBitrate();
                        }
                        break;
                }
            }
            // The posted description carries the final, possibly clamped value from videoParams.
            pushConfig.videoBitrate = videoBitrate;
            videoParams.bitrate = videoBitrate;
            Event bitrateEvent = ProgressEvent.create(SPManager.STATE_VIDEO_BITRATE);
            bitrateEvent.description = String.valueOf(videoParams.bitrate);
            bitrateEvent.post();
        }
        ALog.d("Manager", "setVideoBitrateIndeed 2");
    }

    private void setFpsIndeed(int fps, boolean varFramerate)
    {
        ALog.d("Manager", "setFpsIndeed 1");
        if (!pushState.isPushing && videoParams != null)
        {
            // Clamped to 5..30: 0 becomes 5 and 60 becomes 30. varFramerate is stored both as
            // pushConfig.varFramerate and as videoParams.varFramerate.
            if (fps < 5)
            {
                fps = 5;
            } else if (fps > 30)
            {
                fps = 30;
            }
            videoParams.frameRate = pushConfig.fps = fps;
            videoParams.varFramerate = pushConfig.varFramerate = varFramerate;
        }
        ALog.d("Manager", "setFpsIndeed 2");
    }

    /**
     * 1 means manual focus; the raw value is passed to videoSource.setFocusMode().
     */
    private void setCameraFocusModeIndeed(int focusMode)
    {
        pushConfig.cameraManualFocus = (focusMode == 1);
        // Kept in videoParams as well, so getConfig() copies the same flag back into pushConfig.
        if (videoParams != null) videoParams.manualFocus = pushConfig.cameraManualFocus;
        if (videoSource != null)
        {
            videoSource.setFocusMode(focusMode);
        }
    }

    /**
     * Unlike the three watermark methods below, this one does not require a camera source; any
     * video source gets the call.
     */
    private void showWaterMarkTimeIndeed(float xOffset, float yOffset, float textSize, int color, float alpha)
    {
        ALog.d("Manager", "showWaterMarkTimeIndeed 1");
        if (videoSource != null)
        {
            videoSource.showWaterMarkTime(xOffset, yOffset, textSize, color, alpha);
        }
        ALog.d("Manager", "showWaterMarkTimeIndeed 2");
    }

    /**
     * Only camera sources are told to hide or show watermarks. With a custom source these calls do
     * nothing.
     */
    private void hideWaterMarkTimeIndeed()
    {
        ALog.d("Manager", "hideWaterMarkTimeIndeed 1");
        if (videoSource != null && VideoSource.class.isInstance(videoSource))
        {
            videoSource.hideWaterMarkTime();
        }
        ALog.d("Manager", "hideWaterMarkTimeIndeed 2");
    }

    private void showWaterMarkLogoIndeed(String imagePath, float xOffset, float yOffset, float displayWidth, float displayHeight, float alpha)
    {
        ALog.d("Manager", "showWaterMarkLogoIndeed 1");
        if (videoSource != null && VideoSource.class.isInstance(videoSource))
        {
            videoSource.showWaterMarkLogo(imagePath, xOffset, yOffset, displayWidth, displayHeight, alpha);
        }
        ALog.d("Manager", "showWaterMarkLogoIndeed 2");
    }

    private void hideWaterMarkLogoIndeed()
    {
        ALog.d("Manager", "hideWaterMarkLogoIndeed 1");
        if (videoSource != null && VideoSource.class.isInstance(videoSource))
        {
            videoSource.hideWaterMarkLogo();
        }
        ALog.d("Manager", "hideWaterMarkLogoIndeed 2");
    }

    /**
     * Resizing runs before the source starts, so capture begins at the size that suits the current
     * orientation. The size step is skipped while pushing.
     */
    private void onResumeIndeed()
    {
        ALog.d("Manager", "onResumeIndeed 1");
        if (videoSource != null)
        {
            adjustVideoSize();
            videoSource.start();
        }
        ALog.d("Manager", "onResumeIndeed 2");
    }

    /**
     * Stops only the video source. Encoders, pusher and audio keep running.
     */
    private void onPauseIndeed()
    {
        ALog.d("Manager", "onPauseIndeed 1");
        if (videoSource != null)
        {
            videoSource.stop();
        }
        ALog.d("Manager", "onPauseIndeed 2");
    }

    /**
     * Stops any previous recorder, names the new file from the current date pattern, picks the
     * muxer for the format, wires it to the same encoders the pusher uses and starts it. Video and
     * audio are attached only for tracks pushState marks as present.
     */
    private synchronized boolean startRecordIndeed(int format)
    {
        ALog.d("Manager", "startRecordIndeed 1");
        if (recorder != null)
        {
            recorder.stop();
        }

        if (recordConfig == null)
        {
            recordConfig = new MuxerParameters(pushConfig);
        }

        // The file name is the output directory plus the current time formatted by recordConfig's
        // pattern. The extension is added per format below.
        SimpleDateFormat dateFormat = recordConfig.getDateFormat();
        // 获得当前日期
        String time = dateFormat.format(new Date());
        // 生成录制文件路径（输出路径 + 文件名）
        String filePath = recordConfig.getOutputDir() + File.separator + time;
        // 根据录制类型后缀定义录制器
        SPManager.OutputFormat recordFormat = SPManager.OutputFormat.values()[format];
        // MP4 and FLV get their extension here. The GIF muxer is given the bare path.
        switch (recordFormat)
        {
            case MUXER_OUTPUT_MPEG_4:
                recorder = new FFmpegMuxer(filePath + ".mp4");
                recordConfig.setOutputName("mp4");
                break;
            case MUXER_OUTPUT_FLV:
                recorder = new FFmpegMuxer(filePath + ".flv");
                recordConfig.setOutputName("flv");
                break;
            case MUXER_OUTPUT_GIF:
                recorder = new GIFMuxer(filePath);
                // The output name is stored as ".gif" for GIF and as "mp4" or "flv" for the
                // others.
                recordConfig.setOutputName(".gif");
                break;
        }
        // Wiring happens under pushLock, so a camera or mic failure cannot change hasVideo or
        // hasAudio halfway through.
        synchronized (pushLock)
        {
            if (pushState.hasVideo)
            {
                recorder.setProcessor(videoSource);
                recorder.setVideoEncoder(videoEncoder, videoParams);
            } else
            {
                recorder.setProcessor(null);
                recorder.setVideoEncoder(null, null);
            }

            if (pushState.hasAudio)
            {
                recorder.setAudioEncoder(audioEncoder, audioParams);
            } else
            {
                recorder.setAudioEncoder(null, null);
            }
        }

        // 配置录制参数
        recorder.setRecordConfig(recordConfig);
        // 开始录制
        if (recorder != null)
        {
            recorder.start();
            return true;
        } else
        {
            ALog.d("Manager", "startRecordIndeed 2");
            return false;
        }
    }


    /**
     * Stops the current recorder, and returns false only when none was ever made. The recorder
     * field is not cleared, so a second stop calls stop() again.
     */
    private synchronized boolean stopRecordIndeed()
    {
        ALog.d("Manager", "stopRecordIndeed 1");

        if (recorder != null)
        {
            recorder.stop();
            return true;
        } else
        {
            ALog.d("Manager", "stopRecordIndeed 2");
            return false;
        }

    }

    /**
     * All five buffers are dropped together, under encoderLock, which pushVideoFrame holds while it
     * uses them. pushVideoFrame tests only rawInputBuffer before reallocating the whole set.
     */
    private void clearRawBuffers()
    {
        synchronized (encoderLock)
        {
            rawInputBuffer = null;
            rawChromaBuffer = null;
            yBuffer = null;
            uBuffer = null;
            vBuffer = null;
        }
    }

    /**
     * Picks the output size for the current orientation and records it in pushState. The size may
     * not change while pushing. Only camera sources are adjusted; custom sources keep their
     * configured size.
     */
    private void adjustVideoSize()
    {
        if (pushState.isPushing)
        {
            return;
        }
        if (videoParams != null)
        {
            if (pushConfig.cameraVideoSource) // 自适应调节
            {
                // The value from CameraOrientation.computeOrientation() is stored in
                // displayOrientation and compared below against 0, 90, 180 and 270. The
                // stateListener 5306 handler reads it the same way.
                videoParams.displayOrientation = CameraOrientation.computeOrientation(appContext, pushConfig.cameraId);
                int realWidth = videoParams.width;
                int realHeight = videoParams.height;
                // A landscape size is swapped when the display is rotated 90 or 270, and a
                // portrait size when it is at 0 or 180. For example, 1280x720 at 90 becomes
                // 720x1280, and 720x1280 at 0 becomes 1280x720.
                if (videoParams.width > videoParams.height)
                {
                    if (videoParams.displayOrientation == 90 || videoParams.displayOrientation == 270)
                    {
                        int temp = videoParams.width;
                        videoParams.width = videoParams.height;
                        videoParams.height = temp;
                    }
                } else
                {
                    if (videoParams.displayOrientation == 0 || videoParams.displayOrientation == 180)
                    {
                        int temp = videoParams.width;
                        videoParams.width = videoParams.height;
                        videoParams.height = temp;
                    }
                }
                // MT6797/MT6795 芯片上硬编码宽度按32对齐，高度为360或540时同样对齐
                if (pushConfig.encoderMode == SPConfig.ENCODER_MODE_HARD_HEVC)
                {
                    // For hard HEVC, the CPU's Hardware entry is read. Only the two hardware names
                    // listed get the alignment below.
                    Map cpuInfoMap = readCpuInfo();
                    String hardWare = (String) cpuInfoMap.get("Hardware");
                    if (hardWare != null && (hardWare.contains("MT6797") || hardWare.contains("MT6795")))
                    {
                        // Rounds width up to a multiple of 32: 540 becomes 544 and 1280 stays
                        // 1280. Height is rounded only when it is 360 or 540, so 360 becomes 384
                        // and 540 becomes 544.
                        videoParams.width = ((videoParams.width + 31) & ~31);
                        if (videoParams.height == 360 || videoParams.height == 540)
                        {
                            videoParams.height = ((videoParams.height + 31) & ~31);
                        }
                    }
                }

                // A STATE_VIDEO_RESOLUTION_CHANGED event is posted only when a swap or alignment
                // actually changed the size.
                if (realWidth != videoParams.width || realHeight != videoParams.height)
                {
                    String sizes = "{\"w\":" + videoParams.width + ",\"h\":" + videoParams.height + "}";
                    Event sizeEvent = ProgressEvent.create(SPManager.STATE_VIDEO_RESOLUTION_CHANGED);
                    sizeEvent.description = sizes;
                    sizeEvent.post();
                }
            }
            if (pushState != null)
            {
                pushState.videoHeight = videoParams.height;
                pushState.videoWidth = videoParams.width;

            }
        }

    }

    /**
     * Synchronized, so concurrent events cannot build two credential objects or poll at the same
     * time. It returns true on a positive or unknown result, and false when credentials are
     * missing, access is refused, or the check is still pending.
     */
    private synchronized boolean authenticate()
    {
        // The credentials are built once, and only when both appId and authKey are non-empty. A
        // later call with the fields still missing fails again below.
        if (validParam == null)
        {
            StreamConfig config = pushConfig;
            if (!TextUtils.isEmpty(config.appId) && !TextUtils.isEmpty(config.authKey))
            {
                StreamConfig.setClientId(config.appId);
                validParam = new ValidParam("STREAMER_SDK", 1, config.appId, config.authKey);
            } else
            {
                ALog.e("Manager", "authenticate appId or authKey is empty, you must provider all of them.");
            }
        }

        // Missing credentials are reported as StatusEvent 1101, which reaches the error listener.
        if (validParam == null)
        {
            ALog.e("Manager", "authenticate appId or authKey is empty, you must provider all of them.");
            Event optionError = StatusEvent.create(1101);
            optionError.description = "appId or authKey is empty";
            optionError.post();
            return false;
        }

        // Starts validation, then polls for the result until it leaves 0.
        ValidSdk.valid(validParam, appContext, null, 1, false);
        // 循环访问鉴权结论，轮询鉴权
        int tryCount = 0;
        int state;
        // Polls while the result is 0, sleeping 200 ms between tries. After the tenth sleep, one
        // more 0 breaks out, so the wait is about two seconds at most, and the pending result is
        // then treated as a failure.
        while ((state = ValidSdk.checkValid(validParam, appContext, null)) == 0)
        {
            tryCount = tryCount + 1;
            if (tryCount <= 10)
            {
                // 鉴权未完成
                try
                {
                    Thread.sleep(200);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            } else
            {
                break;
            }
        }

        // -1 posts ConnectEvent 2105 and 0 posts 2001, each returning false. 1 and any other value
        // let the command run.
        switch (state)
        {
            case -1: // 判定无推流权限
                ALog.e("Manager", "authenticate error, you don't have push stream permission!!!!");
                Event authError = ConnectEvent.create(2105);
                authError.description = "authenticate error";
                authError.post();
                return false;
            case 0: // 鉴权过程中不能推流
                ALog.e("Manager", "authenticating now, you can do nothing !!!!");
                Event connectingEvent = ConnectEvent.create(2001);
                connectingEvent.description = "authenticating";
                connectingEvent.post();
                return false;
            case 1: // 鉴权成功
                ALog.i("Manager", "authenticate has successed!!!!");
                return true;
            default:
                return true;
        }
    }

    /**
     * 暂勿使用
     */
    public final synchronized boolean checkChatPermission()
    {

        // Always posts ConnectEvent 2105 and returns false. connId is filled from the config but
        // not used.
        String connId = null;

        if (pushConfig != null)
        {
            connId = pushConfig.appId;
        }
        // 判定无推流权限
        ALog.e("Manager", "authenticate error, you don't have chat permission!!!!");
        Event authError = ConnectEvent.create(2105);
        authError.description = "authenticate error";
        authError.post();
        return false;
    }

    /**
     * Wraps a command code and payload in a UserEvent and posts it to the bus. It returns whether
     * the post went through, which is false when init() has never registered eventListener. The
     * isSticky flag is passed to UserEvent.createSticky().
     */
    private boolean sendEvent(int code, boolean isSticky, Object payload)
    {
        boolean isPosted = false;
        // Held across the check and the post, so no event is posted while init() is still creating
        // eventListener.
        synchronized (listenerLock)
        {
            if (eventListener != null)
            {
                Event userEvent = UserEvent.createSticky(code, isSticky);
                userEvent.payload = payload;
                isPosted = userEvent.post();
            }
        }
        return isPosted;
    }
}
