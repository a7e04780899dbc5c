/*
 * Runs the live-push and local-recording pipeline as one process-wide instance. Public calls wrap
 * their arguments in numbered command events, and the one command listener runs each event by
 * calling the matching private method. Starting up builds a video source, the video and audio
 * encoders, and an audio capture source that feeds an AudioFilterChain, then attaches the encoders
 * to the RtmpPusher. Four more listeners take state and error events and forward them to the
 * SPManager callbacks or copy them into pushState. init must come first, because postEvent refuses
 * every command until the command listener exists.
 */
package com.pridelix.StreamPusher;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import com.pridelix.StreamPusher.audio.AudioConfig;
import com.pridelix.StreamPusher.audio.AudioMediaCodecEncoder;
import com.pridelix.StreamPusher.audio.AudioRecordSource;
import com.pridelix.StreamPusher.audio.AudioSwEncoder;
import com.pridelix.StreamPusher.audio.CustomAudioSource;
import com.pridelix.StreamPusher.audio.OpenSLRecorder;
import com.pridelix.StreamPusher.audio.filter.AbstractAudioSource;
import com.pridelix.StreamPusher.audio.filter.AudioFileSwParser;
import com.pridelix.StreamPusher.audio.filter.AudioFilterChain;
import com.pridelix.StreamPusher.audio.filter.AudioFormat;
import com.pridelix.StreamPusher.audio.filter.AudioPlayerFactory;
import com.pridelix.StreamPusher.collector.FuncProcEvent;
import com.pridelix.StreamPusher.collector.PushStartEvent;
import com.pridelix.StreamPusher.collector.PushStopEvent;
import com.pridelix.StreamPusher.collector.QosCollector;
import com.pridelix.StreamPusher.device.DeviceUtils;
import com.pridelix.StreamPusher.device.ResolutionUtils;
import com.pridelix.StreamPusher.event.AuthEventBuilder;
import com.pridelix.StreamPusher.event.CommandEventBuilder;
import com.pridelix.StreamPusher.event.ErrorEventBuilder;
import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.event.EventBus;
import com.pridelix.StreamPusher.event.EventListener;
import com.pridelix.StreamPusher.event.PushEventBuilder;
import com.pridelix.StreamPusher.event.StateEventBuilder;
import com.pridelix.StreamPusher.filter.item.FilterItem;
import com.pridelix.StreamPusher.media.MediaFrame;
import com.pridelix.StreamPusher.muxer.FFmpegMuxer;
import com.pridelix.StreamPusher.muxer.GIFMuxer;
import com.pridelix.StreamPusher.muxer.RecordFileNamer;
import com.pridelix.StreamPusher.rtc.CameraState;
import com.pridelix.StreamPusher.rtc.RtcSession;
import com.pridelix.StreamPusher.rtc.SurfaceViewRenderer;
import com.pridelix.StreamPusher.rtmp.RtmpPusher;
import com.pridelix.StreamPusher.screen.ScreenRecorder;
import com.pridelix.StreamPusher.sdk.OnErrorListener;
import com.pridelix.StreamPusher.sdk.SPAudioPlayer;
import com.pridelix.StreamPusher.sdk.SPConfig;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.sdk.SPStickerController;
import com.pridelix.StreamPusher.sdk.SPSurfaceView;
import com.pridelix.StreamPusher.sdk.SPVideoFilter;
import com.pridelix.StreamPusher.utils.ALog;
import com.pridelix.StreamPusher.utils.Authenticator;
import com.pridelix.StreamPusher.utils.StorageUtils;
import com.pridelix.StreamPusher.video.CameraVideoSource;
import com.pridelix.StreamPusher.video.OverlayVideoSource;
import com.pridelix.StreamPusher.video.VideoConfig;
import com.pridelix.StreamPusher.video.VideoLegacyEncoder;
import com.pridelix.StreamPusher.video.VideoMediaCodecEncoder;
import com.pridelix.StreamPusher.video.VideoSwEncoder;
import com.pridelix.StreamPusher.video.YuvConvertor;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

/**
 * 统一调度各模型
 */
public class Manager {
    static {
        // Both native libraries load when the class is first initialised, before any method of
        // Manager can run; if either fails to load, class initialisation fails with an
        // UnsatisfiedLinkError.
        System.loadLibrary("rtmp");
        System.loadLibrary("adapter");
    }

    /**
     * Set from the first init call only, and used later for storage lookups, the main looper,
     * permission checks and object creation, so every method that touches it needs init to have
     * run.
     */
    public static Context appContext;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile Manager instance = null;

    /**
     * Private, so getInstance is the only way to reach the shared instance.
     */
    private Manager(){}

    /**
     * Snapshot of the live flags: mediaStateHandler writes isPushing, isMute and the others from
     * state events, and many commands read isPushing to refuse changes while a push runs.
     */
    private SPManager.PushState pushState = new SPManager.PushState();

    // 用来添加对象锁，保证线程安全
    private final Object pushLock = new Object();
    /**
     * Guards the one-time creation of eventHandler and the send in postEvent, so a command is
     * never posted against a listener that is only half registered.
     */
    private final Object listenerLock = new Object();

    /**
     * Rebuilt from the caller's SPConfig on each init; nearly every command handler dereferences
     * it, so none may run before init.
     */
    private PushConfig config = null;
    /**
     * Video parameters (size, rotation, bitrate, fps); null when the config has no video, which
     * makes pushVideo, pushI420Frame and updateVideoSize do nothing.
     */
    private VideoConfig camera = null;
    /**
     * Audio parameters; null when the config has no audio, in which case pushAudio returns false
     * and initAudioRecord creates no source.
     */
    private AudioConfig audioConfig = null;
    /**
     * Built by init and lazily by createRecorder; it supplies the output directory and date format
     * for recordings and carries the size and duration limits applyConfig sets.
     */
    private RecordFileNamer recordFileNamer = null;

    /**
     * Guards the video encoder, the video sources and the NV21 conversion buffers against
     * frame-push calls that arrive on other threads.
     */
    private final Object videoLock = new Object();
    private MediaEncoder videoEncoder = null;
    private MediaEncoder audioEncoder =  null;
    private MediaSource videoSource = null;
    /**
     * Camera source fed to the ScreenRecorder during a screen push; it may be the same object as
     * videoSource, so release code only frees it when the two differ.
     */
    private MediaSource screenVideoSource = null;
    private ScreenRecorder screenRecorder = null;
    private MediaSource audioSource = null;
    /**
     * Mixes microphone frames with any attached player and feeds the audio encoder once
     * doStartPush sets it as the sink; null whenever no audio source exists.
     */
    private AudioFilterChain audioFilter = null;
    private SPAudioPlayer audioPlayer = null;
    /**
     * Created and closed only inside runnables posted to the main-looper handler, so it is only
     * touched on the main thread.
     */
    private RtcSession rtcSession = null;
    /**
     * Main-looper handler, created by the first audio-source init and kept for later posts from
     * releaseAudioSource.
     */
    private Handler handler = null;
    /**
     * Luma and interleaved chroma planes copied from an NV21 frame before conversion; null until
     * the first NV21 frame arrives in pushVideo.
     */
    private ByteBuffer lumaBuffer = null;
    private ByteBuffer chromaBuffer = null;
    /**
     * Y, U and V destination planes of the NV21-to-I420 conversion, sized together with the two
     * source buffers in allocateBuffers.
     */
    private ByteBuffer i420YBuffer = null;
    private ByteBuffer i420UBuffer = null;
    private ByteBuffer i420VBuffer = null;

    /**
     * Current local recorder; each startRecording replaces it after stopping the previous one.
     */
    private Recorder recorder;

    /**
     * Built once with the instance and never reassigned, so the null checks on it always pass;
     * connectRtmp and detachPushSources reattach encoders to this same object.
     */
    private RtmpPusher rtmpPusher = new RtmpPusher();

    /**
     * Created lazily by authenticateIfNeeded from the appId and appKey of the config that is
     * current at that time.
     */
    private Authenticator authenticator = null;

    /**
     * 接收Command类型事件，在Manager内部串行执行
     */
    private EventListener eventHandler = null;

    /**
     * onError回调处理
     */
    private EventListener errorHandler = null;

    /**
     * 鉴权错误的onError回调处理
     */
    private EventListener authErrorHandler = null;


    /**
     * onStateListener回调处理
     */
    private EventListener stateHandler = null;

    /**
     * Receives StateEventBuilder events, copies the flags into pushState and forwards some ids to
     * the state listener.
     */
    private EventListener mediaStateHandler = null;


    /**
     * Double-checked locking: the unsynchronised check keeps later calls cheap, and the second
     * check inside the lock stops two threads from both creating an instance.
     */
    public static Manager getInstance() {
        if (instance == null) {
            synchronized (Manager.class) {
                if (instance == null)
                    instance = new Manager();
            }
        }
        return instance;
    }

    /**
     * Reads /proc/cpuinfo into a key-to-value map; on any read error it logs and returns whatever
     * was collected so far, possibly an empty map.
     */
    public static Map<String, String> getCpuInfo() {

        Map<String, String> cpuInfo = new HashMap<String, String>();
        try {
            Scanner s = new Scanner(new File("/proc/cpuinfo"));
            while (s.hasNextLine()) {
                // Only lines with a ": " separator become entries; text after a second separator
                // is dropped, and a key that repeats (one block per core) keeps its last value.
                String[] vals = s.nextLine().split(": ");
                if (vals.length > 1) {
                    cpuInfo.put(vals[0].trim(), vals[1].trim());
                }
            }
            s.close();
        } catch (Exception e) {
            ALog.e("Manager", "getCpuInfoMap error");
        }
        return cpuInfo;
    }


    /**
     * Stops any running session, then sets the URL and connect options and attaches the encoders.
     * It only prepares the pusher; doStartPush is what starts it.
     */
    private void connectRtmp() {
        if (rtmpPusher != null) {
            rtmpPusher.stop();
        }

        // With chat enabled the URL goes through transformUrl, which returns it as given, and the
        // result is stored back in config.
        if (config.chatEnabled) {
            config.rtmpUrl = transformUrl(config.rtmpUrl);
        }

        QosCollector.collectPushUrl(config.rtmpUrl);
        QosCollector.collectConfId(config.confId);
        rtmpPusher.session().url(config.rtmpUrl).options(config.connectOptions);
        // The encoder attachment follows pushState's hasVideo and hasAudio under pushLock, the
        // same lock the state handler holds when it reattaches video after the camera opens.
        synchronized (pushLock) {
            if (pushState.hasVideo) {
                rtmpPusher.attachVideo(videoEncoder, camera);
            } else {
                rtmpPusher.attachVideo(null, null);
            }

            if (pushState.hasAudio) {
                rtmpPusher.attachAudio(audioEncoder, audioConfig);
            } else {
                rtmpPusher.attachAudio(null, null);
            }
        }
    }

    /**
     * Detaches both encoders before resetting the pusher, so no encoder output stays attached to
     * it once the pipeline is released.
     */
    private void detachPushSources() {
        rtmpPusher.attachVideo(null, null);
        rtmpPusher.attachAudio(null, null);

        rtmpPusher.reset();
    }

    /**
     * out is an OutputFormat ordinal, as sent by startRecord; a value outside the enum's range
     * throws from values()[out].
     */
    private void createRecorder(int out) {
        if (recorder != null) {
            recorder.stop();
        }

        if (recordFileNamer == null) {
            recordFileNamer = new RecordFileNamer(config);
        }

        // The file name is the current time in the namer's date format, for example a name N under
        // directory D becomes D/N.flv, D/N.mp4, or the bare D/N for GIF.
        String _fileName = recordFileNamer.getDateFormat().format(new Date());
        String _absFileNameWithoutExt = recordFileNamer.getDirectory() + File.separator + _fileName;
        // choose a recorder
        switch (SPManager.OutputFormat.values()[out]) {
            case MUXER_OUTPUT_FLV:
                recorder = new FFmpegMuxer(_absFileNameWithoutExt + ".flv");
                recordFileNamer.setExtension("flv");
                break;
            case MUXER_OUTPUT_MPEG_4:
                recorder = new FFmpegMuxer(_absFileNameWithoutExt + ".mp4");
                recordFileNamer.setExtension("mp4");
                break;
            // The GIF muxer gets the path without an extension; the namer still records "gif" as
            // the extension.
            case MUXER_OUTPUT_GIF:
                recorder = new GIFMuxer(_absFileNameWithoutExt);
                recordFileNamer.setExtension("gif");
                break;
        }
        // Video is attached only when pushState reports video; the recorder also gets the raw
        // video source, which the RTMP path does not need.
        synchronized (pushLock) {
            if (pushState.hasVideo) {
                recorder.setVideoSource(videoSource);
                recorder.attachVideo(videoEncoder, camera);
            } else {
                recorder.setVideoSource(null);
                recorder.attachVideo(null, null);
            }

            if (pushState.hasAudio) {
                recorder.attachAudio(audioEncoder, audioConfig);
            } else {
                recorder.attachAudio(null, null);
            }
        }
        // The namer goes in last, once the source and encoders are attached, and carries the size
        // and duration limits set by applyConfig.
        recorder.setFileNamer(recordFileNamer);
    }

    /**
     * Creates and registers each of the five listeners only once, because the fields persist on
     * the instance across repeated init calls; only the command listener's creation is done under
     * listenerLock.
     */
    private void registerEventListeners() {
        if (eventHandler == null) {
            synchronized (listenerLock) {
                if (eventHandler == null) {
                    eventHandler = new EventListener() {
                        @Override
                        public void onEvent(Event e) {
                            ALog.d("Manager", "event id = " + e.id + ", " + Thread.currentThread());
                            CommandEventBuilder.log(e.id);
                            // starting a push or a recording requires a successful authentication
                            if ((e.id == 1 || e.id == 13) && !authenticateIfNeeded()) {
                                // A failed authentication drops the start-push or start-record
                                // command without reporting back through the command result.
                                return;
                            }
                            // Each case is one command id sent through postEvent by a public
                            // method; an id with no case is ignored.
                            switch (e.id) {
                                // Sent by init. The video source comes before the video encoder,
                                // and both encoders before connectRtmp, because connectRtmp
                                // attaches whatever encoders exist at that moment.
                                case 0:
                                    cleanTempFiles();
                                    initVideoSource();
                                    initVideoEncoder();
                                    initAudioEncoder();
                                    connectRtmp();

                                    // Any audio source mode other than these two creates no
                                    // capture source, so the audio encoder then gets input only
                                    // through other paths.
                                    if (config.audioSourceMode == SPManager.AudioSourceMode.AUDIORECORD_MODE) /* use audiorecord */
                                        initAudioRecord();
                                    else if (config.audioSourceMode == SPManager.AudioSourceMode.OPENSLES_MODE)
                                        initOpenSLESRecord();
                                    break;
                                // Sent by release: capture stops first, then the video encoder,
                                // and only then are the encoders detached from the pusher and the
                                // NV21 buffers dropped.
                                case 23:
                                    releaseAudioSource();
                                    releaseVideoSource();
                                    releaseVideoEncoder();
                                    detachPushSources();
                                    if (lumaBuffer != null)
                                        releaseBuffers();
                                    break;
                                // The QoS report reads the camera id after the switch has been
                                // applied.
                                case 3:
                                    applySwitchCamera();
                                    QosCollector.report(new FuncProcEvent(FuncProcEvent.FuncName.CAMERA,String.valueOf(CameraState.getCameraId()),FuncProcEvent.FuncProc.MODIFY));
                                    break;
                                case 6:
                                    applyFlipCamera();
                                    break;
                                case 5:
                                    applyMute((Integer)e.data);
                                    break;
                                case 4:
                                    applyFlashCamera((Integer) e.data);
                                    break;
                                // The data is the PushStreamType given to startPush; a start event
                                // is reported only when doStartPush returns true.
                                case 1:
                                    if (doStartPush((SPManager.PushStreamType) e.data))
                                        QosCollector.report(new PushStartEvent(pushState,camera));
                                    break;
                                // A stop is always reported to QoS, even when no push was running.
                                case 2:
                                    doStopPush();
                                    QosCollector.report(new PushStopEvent("user stop push stream !"));
                                    break;
                                // The filter type's alias and level are joined with "-" for the
                                // QoS report, for example alias A at level 3 gives "A-3".
                                case 7:
                                    SPManager.FilterType type = (SPManager.FilterType)e.data;
                                    applyFilter(type);
                                    QosCollector.report(new FuncProcEvent(FuncProcEvent.FuncName.BEAUTY,type.getAlias()+"-"+type.getLevel(),FuncProcEvent.FuncProc.MODIFY));
                                    break;
                                case 8:
                                    // The boolean result of applyConfig is dropped, and setConfig
                                    // has already refused while pushing, so a config sent while
                                    // idle is applied in full.
                                    applyConfig((SPConfig)e.data);
                                    break;
                                case 9:
                                    applyResume();
                                    break;
                                case 10:
                                    applyPause();
                                    break;
                                case 11:
                                    applyManualFocus((Integer)e.data);
                                    break;
                                case 12:
                                    // The data arrives boxed as an Integer from switchAudioLoop
                                    // and is unboxed here; the same holds for the reverb level.
                                    applyAudioLoop((int)e.data);
                                    break;
                                case 19:
                                    applyAudioReverb((int)e.data);
                                    QosCollector.report(new FuncProcEvent(FuncProcEvent.FuncName.AUEFF, String.valueOf(e.data),FuncProcEvent.FuncProc.MODIFY));
                                    break;
                                case 22:
                                    // The data is a Float boxed by setMicVolume; any other boxed
                                    // type would fail this cast.
                                    applyMicVolume((float)e.data);
                                    break;
                                case 20:
                                    attachAudioPlayer((SPAudioPlayer)e.data);
                                    break;
                                // The QoS close report names the player only for
                                // AbstractAudioSource players, the only kind detachAudioPlayer can
                                // take out of the filter.
                                case 21:
                                    SPAudioPlayer _player = (SPAudioPlayer) e.data;
                                    detachAudioPlayer(_player);
                                    if(_player instanceof AbstractAudioSource){
                                        QosCollector.report(new FuncProcEvent(FuncProcEvent.FuncName.AUMIX,((AbstractAudioSource)_player).getName(),FuncProcEvent.FuncProc.CLOSE));
                                    }
                                    break;
                                case 26:
                                    applyBackgroundVolume((float)e.data);
                                    break;
                                // The data is the ordinal boxed by startRecord, unboxed back to an
                                // int for createRecorder.
                                case 13:
                                    startRecording((int)e.data);
                                    QosCollector.report(new FuncProcEvent(FuncProcEvent.FuncName.RECORD,"1", FuncProcEvent.FuncProc.OPEN));
                                    break;
                                case 14:
                                    stopRecording();
                                    QosCollector.report(new FuncProcEvent(FuncProcEvent.FuncName.RECORD,"0",FuncProcEvent.FuncProc.CLOSE));
                                    break;
                                case 15: {
                                    // These keys must match the ones showTimeWatermark puts; a
                                    // missing key reads back as 0.
                                    Bundle _b = (Bundle) e.data;
                                    float _xOffset = _b.getFloat("xoffset");
                                    float _yOffset = _b.getFloat("yoffset");
                                    float _textSize = _b.getFloat("size");
                                    int _color = _b.getInt("color");
                                    float _alpha = _b.getFloat("alpha");
                                    applyTimeWatermark(_xOffset, _yOffset, _textSize, _color, _alpha);
                                    QosCollector.report(new FuncProcEvent(FuncProcEvent.FuncName.WATER,"1",FuncProcEvent.FuncProc.OPEN));
                                    break;
                                }
                                case 16:
                                    removeTimeWatermark();
                                    QosCollector.report(new FuncProcEvent(FuncProcEvent.FuncName.WATER,"0",FuncProcEvent.FuncProc.CLOSE));
                                    break;
                                case 17: {
                                    Bundle _b = (Bundle) e.data;
                                    String _path = _b.getString("path");
                                    float _xOffset = _b.getFloat("xoffset");
                                    float _yOffset = _b.getFloat("yoffset");
                                    // The key is spelled exactly as showLogoWatermark writes it;
                                    // changing either side alone would silently read a width of 0.
                                    float _displayWidth = _b.getFloat("diaplaywidth");
                                    float _displayHeight = _b.getFloat("displayheight");
                                    float _alpha = _b.getFloat("alpha");
                                    applyLogoWatermark(_path, _xOffset, _yOffset, _displayWidth, _displayHeight, _alpha);
                                    QosCollector.report(new FuncProcEvent(FuncProcEvent.FuncName.WATER,"1",FuncProcEvent.FuncProc.OPEN));
                                    break;
                                }
                                case 18:
                                    removeLogoWatermark();
                                    QosCollector.report(new FuncProcEvent(FuncProcEvent.FuncName.WATER,"0",FuncProcEvent.FuncProc.CLOSE));
                                    break;
                                case 24:
                                    applyVideoFilter((SPVideoFilter) e.data);
                                    break;
                                case 30:
                                    applyAddSticker((SPStickerController) e.data);
                                    break;
                                case 31:
                                    applyRemoveSticker((SPStickerController) e.data);
                                    break;
                                case 25:
                                    // A raw List is passed on unchecked; setVideoFilters posts a
                                    // list of SPVideoFilter, while applyVideoFilters declares
                                    // FilterItem elements.
                                    applyVideoFilters((List) e.data);
                                    break;
                                // Also posted with no data: recomputes the video size outside of a
                                // push.
                                case 5007:
                                    updateVideoSize();
                                    break;
                                // The style model's path and level come from the Bundle built by
                                // setStyleFilterModel.
                                case 28:
                                    Bundle _b = (Bundle) e.data;
                                    String _modelPath = _b.getString("path");
                                    int level = _b.getInt("level");
                                    applyStyleFilterModel(_modelPath, level);
                                    break;
                                case 29:
                                    String _path = (String) e.data;
                                    applyModelPath(_path);
                                    break;
                                case 27:
                                    applyPreProcessHandler((SPManager.PreProcessHandler) e.data);
                                    break;
                            }
                        }
                    };

                    // Listens only to command events, in SINGLE mode, while the other listeners
                    // use the event bus's default or POSTING mode.
                    eventHandler.subscribe(CommandEventBuilder.class.getSimpleName()).setMode(EventListener.ListenMode.SINGLE);
                    EventBus.getInstance().register(eventHandler);
                }
            }
        }

        // Forwards every error event to the current OnErrorListener, fetched fresh on each event
        // so a listener changed later still receives it.
        if (errorHandler == null) {
            errorHandler = new EventListener() {
                @Override
                public void onEvent(Event e) {
                    OnErrorListener listener = null;
                    if ((listener = SPManager.getOnErrorListener()) != null) {
                        listener.onError(e.id, e.info);
                    }
                }
            };
            errorHandler.subscribe(ErrorEventBuilder.class.getSimpleName());
            EventBus.getInstance().register(errorHandler);
        }

        // Forwards authentication events, including those from createAuthenticator's error
        // listener and from authenticateIfNeeded and authenticate.
        if (authErrorHandler == null) {
            authErrorHandler = new EventListener() {
                @Override
                public void onEvent(Event e) {
                    OnErrorListener listener = SPManager.getOnErrorListener();

                    // Ids 2001 and 2105 and all others alike reach onError with their own id and
                    // message.
                    switch (e.id) {
                        case 2001:
                            if (listener != null) {
                                listener.onError(2001, e.info);
                            }
                            break;
                        case 2105:
                            if (listener != null) {
                                listener.onError(2105, e.info);
                            }
                            break;
                        default:
                            if (listener != null) {
                                listener.onError(e.id, e.info);
                            }
                            break;

                    }
                }
            };
            authErrorHandler.subscribe(AuthEventBuilder.class.getSimpleName());
            EventBus.getInstance().register(authErrorHandler);
        }

        // Handles push events: some pass through to the state listener, some restart or stop parts
        // of the pipeline, and any id not listed reaches onError.
        if (stateHandler == null) {
            stateHandler = new EventListener() {
                @Override
                public void onEvent(Event e) {
                    SPManager.OnStateListener stateListener = SPManager.getOnStateListener();
                    OnErrorListener errorListener = SPManager.getOnErrorListener();
                    switch (e.id) {
                        // These three ids only log what the data says failed (0 for the camera, 1
                        // for the microphone) before forwarding as an error; other data values
                        // just forward.
                        case 3341:
                        case 3342:
                        case 3371:
                            synchronized (pushLock) {
                                if (e.data != null && (int)e.data == 0) { // camera error
                                    ALog.d("Manager", "CAMERA_OPEN_ERROR !");
                                } else if (e.data != null && (int)e.data == 1) { // audio error
                                    ALog.d("Manager", "MIC_OPEN_ERROR: !");
                                }
                            }
                            if (errorListener != null) errorListener.onError(e.id, e.info);
                            break;
                        case 3346:
                            if (errorListener != null) errorListener.onError(e.id, e.info);
                            break;
                        case 3347:
                            if (errorListener != null) errorListener.onError(e.id, e.info);
                            break;
                        // Stops the push before telling the error listener, so the callback sees
                        // the pipeline already stopped.
                        case 3305:
                            doStopPush();
                            if (errorListener != null) errorListener.onError(e.id, e.info);
                            break;
                        // Restarts the video encoder on the current video source after resetting
                        // the camera retry count.
                        case 3343:
                            camera.retryCount = 0;
                            if (videoEncoder != null) {
                                videoEncoder.setSource(videoSource).start();
                            }
                            break;
                        // Only with video configured: when the pusher is not connected it attaches
                        // the video encoder, restarting the pusher if a push is running, so video
                        // joins a session that began without it.
                        case 5306:
                            if (config.hasVideo) {
                                synchronized (pushLock) {
                                    if (!rtmpPusher.isConnected()) {
                                        // reset video
                                        if (pushState.isPushing) {
                                            rtmpPusher.stop();
                                            rtmpPusher.attachVideo(videoEncoder, camera);
                                            rtmpPusher.videoEnabled = true;
                                            rtmpPusher.start();
                                        } else {
                                            rtmpPusher.attachVideo(videoEncoder, camera);
                                            rtmpPusher.videoEnabled = true;
                                        }
                                        pushState.hasVideo = true;
                                        ALog.d("Manager", "CAMERA_OPEN_SUCCESS: mPushState.hasVideo = true !");
                                    }

                                    // A quarter-turn rotation swaps the preview size, for example
                                    // a 1280x720 camera at rotation 90 gives a 720x1280 preview.
                                    if (camera.rotation == 90 || camera.rotation == 270) {
                                        pushState.previewWidth = camera.cameraHeight;
                                        pushState.previewHeight = camera.cameraWidth;
                                    } else {
                                        pushState.previewHeight = camera.cameraHeight;
                                        pushState.previewWidth = camera.cameraWidth;
                                    }
                                }
                            }
                            break;
                        // The info goes out as a String through String.valueOf; a null info
                        // becomes the text "null".
                        case 5301:
                            if (stateListener != null)
                                stateListener.onState(e.id, String.valueOf(e.info));
                            break;
                        case 5302:
                            if (stateListener != null)
                                stateListener.onState(e.id, e.info);
                            break;
                        case 5308:
                            if (stateListener != null)
                                stateListener.onState(e.id, String.valueOf(e.info));
                            break;
                        // The info is recorded as the average encode rate in QoS before it reaches
                        // the listener; 5304 does the same for the push rate.
                        case 5305:
                            QosCollector.collectAvgEncFps(e.info);
                            if (stateListener != null)
                                stateListener.onState(e.id, e.info);
                            break;

                        case 5304:
                            QosCollector.collectAvgPushFps(e.info);
                            if (stateListener != null)
                                stateListener.onState(e.id, e.info);
                            break;
                        case 5310:
                            if (stateListener != null)
                                stateListener.onState(e.id, e.info);
                            break;
                        // Any push event id not listed above is treated as an error.
                        default:
                            if (errorListener != null)
                                errorListener.onError(e.id, e.info);
                            break;
                    }
                }
            };
            stateHandler.subscribe(PushEventBuilder.class.getSimpleName());
            EventBus.getInstance().register(stateHandler);
        }

        // Copies state flags into pushState and forwards chosen ids to the state listener, in
        // POSTING mode.
        if (mediaStateHandler == null) {
            mediaStateHandler = new EventListener() {
                @Override
                public void onEvent(Event e) {
                    SPManager.OnStateListener stateListener = SPManager.getOnStateListener();
                    switch (e.id) {
                        case 1002:
                        case 1003:
                            if (stateListener != null)
                                stateListener.onState(e.id, e.info);
                            break;
                        // doStartPush and doStopPush send this id, so isPushing is set here and
                        // not in those methods.
                        case 5000:
                            pushState.isPushing = (boolean)e.data;
                            break;
                        case 5001:
                            pushState.isMute = (boolean)e.data;
                            break;
                        case 5002:
                            pushState.isFlashing = (boolean)e.data;
                            break;
                        case 5003:
                            pushState.filter = (SPManager.FilterType)e.data;
                            break;
                        case 5004:
                            pushState.isSupportFlash = (boolean)e.data;
                            break;
                        case 5005:
                            pushState.audioLoopActive = (boolean)e.data;
                            break;
                        case 5006:
                            pushState.audioReverbLevel = (int)e.data;
                            break;
                        case 1110:
                        case 1111:
                        case 1112:
                        case 1114:
                        case 1502:
                            if (stateListener != null)
                                stateListener.onState(e.id, e.info);
                            break;
                        // Data 1 mirrors the surface view horizontally, and any other value turns
                        // the mirror off; the listener then gets the value as a String.
                        case 5306:
                            if (config.surfaceView != null) {
                                config.surfaceView.setMirror((int)e.data == 1, false);
                            }
                            if (stateListener != null)
                                stateListener.onState(e.id, String.valueOf(e.data));
                            break;
                        default:
                            break;
                    }
                }
            };
            // POSTING mode is set on this listener alone, distinct from the command listener's
            // SINGLE mode.
            mediaStateHandler.subscribe(StateEventBuilder.class.getSimpleName()).setMode(EventListener.ListenMode.POSTING);
            EventBus.getInstance().register(mediaStateHandler);
        }

    }

    /**
     * Runs on a throwaway thread, so the caller never waits for disk work and the deletions may
     * still be running when initialisation goes on.
     */
    private void cleanTempFiles() {
        ALog.i("Manager", "checkDisk ...");
        // Deletes only from the Recorder folder under the storage directory, and only when that
        // directory and folder exist.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = null;
                if ((dir = StorageUtils.getStorageDir(appContext)) != null) {
                    File tmpDir = new File(dir, "Recorder");
                    if (tmpDir.exists()) {
                        File[] files = tmpDir.listFiles();
                        for (File file : files) {
                            String name = file.getName();
                            // Only the text after the last dot counts, for example "clip.mp4.tmp"
                            // is deleted while a file named "tmp", with no dot, is kept.
                            String[] sp = name.split("\\.");
                            if (sp.length > 1) {
                                String tail = sp[sp.length - 1];
                                if (tail.equals("tmp"))
                                    file.delete();
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Always releases the previous sources first, then builds a camera source or a surface-bound
     * overlay source depending on surfaceMode; without a camera config the source stays null.
     */
    private void initVideoSource() {
        releaseVideoSource();

        ALog.i("Manager", "initVideoSource " + config.surfaceMode);
        if (!config.surfaceMode) { // 非SurfaceView模式
            if (camera != null) {
                videoSource = new CameraVideoSource(camera);
            } else {
                videoSource = null;
            }

            // Dropping the NV21 buffers here makes pushVideo allocate them again at the camera
            // size current on the next frame.
            if (lumaBuffer != null)
                releaseBuffers();

        } else { // SurfaceView模式
            if (camera != null) {
                ALog.i("Manager", "initVideoSource 2 ...");
                videoSource = new OverlayVideoSource(camera);
                // The overlay source renders into the configured surface view, which may be null
                // after release cleared it.
                videoSource.setSurface(config.surfaceView);
            } else {
                videoSource = null;
            }
        }
    }

    /**
     * Releases the screen source only when it is a separate object, because doStartPush may alias
     * it to videoSource and a second release of the same source must be avoided.
     */
    private void releaseVideoSource() {
        synchronized (videoLock) {
            // Each source is paused before release, and both references are cleared under
            // videoLock so frame-push calls never see a released source.
            if (screenVideoSource != null && screenVideoSource != videoSource) {
                screenVideoSource.pause();
                screenVideoSource.release();
            }
            screenVideoSource = null;
            if (videoSource != null) {
                ALog.i("Manager", "releaseVideoSource ");
                videoSource.pause();
                videoSource.release();

                videoSource = null;
            }
        }

    }

    /**
     * Mode 0 or 2 uses a hardware encoder chosen by API level, mode 1 the software encoder; any
     * other mode, or an API level below 16, leaves the encoder null and reports error 1101.
     */
    private void initVideoEncoder() {
        synchronized (videoLock) {
            releaseVideoEncoder();
            if (!config.hasVideo) {
                this.videoEncoder = null;
                return;
            }
            // encoder mode 0 and 2: hardware encoders, 1: software encoder
            switch (config.encoderMode) {
                case 0:
                case 2:
                    // From API 18 the MediaCodec encoder is used and takes the surface view only
                    // when the camera config asks for surface input.
                    if (Build.VERSION.SDK_INT >=18) {
                        videoEncoder = new VideoMediaCodecEncoder(camera, camera.useSurface? config.surfaceView: null);
                    } else if (Build.VERSION.SDK_INT >= 16) {
                        videoEncoder = new VideoLegacyEncoder(camera);
                    }
                    break;
                case 1: {
                    videoEncoder = new VideoSwEncoder(camera);
                    break;
                }
                default:
                    videoEncoder = null;

            }
        }
        // The start runs outside videoLock; a config without video returns earlier and so never
        // reaches this error path.
        if (videoEncoder != null) {
            videoEncoder.start();
        } else {
            ALog.e("Manager","encoderMode =" + config.encoderMode + " error mode!");
            ErrorEventBuilder.of(1101).withMessage("encoderMode =" + config.encoderMode + " error mode!").send();
        }
    }

    /**
     * videoLock is re-entrant, so initVideoEncoder can call this while already holding it.
     */
    private void releaseVideoEncoder() {
        synchronized (videoLock) {
            if (videoEncoder != null) {
                videoEncoder.stop();
                videoEncoder = null;
            }
        }
    }

    /**
     * Mirrors the video encoder choice for modes 0, 1 and 2, but the encoder is not started here;
     * doStartPush prepares it.
     */
    private void initAudioEncoder() {
        if (audioEncoder != null) {
            audioEncoder.stop();
        }
        // A config without audio leaves the encoder null and returns before the error check below,
        // so no error is sent for it.
        if (!config.hasAudio) {
            this.audioEncoder = null;
            return;
        }
        switch (config.encoderMode) {
            case 0:
            case 2:
                // Below API 16 no hardware audio encoder exists, so the encoder stays null and the
                // error below is sent.
                if (Build.VERSION.SDK_INT >= 16) {
                    audioEncoder = new AudioMediaCodecEncoder(audioConfig);
                }

                break;
            case 1:
                audioEncoder = new AudioSwEncoder(audioConfig);
                break;
            default:
                ALog.e("Manager","encoderMode =" + config.encoderMode + " error mode!");
                audioEncoder =  null;

        }
        // A null encoder here always means an unknown mode or an API level too low, so error 1101
        // is sent, as for video.
        if (audioEncoder == null) {
            ALog.e("Manager","encoderMode =" + config.encoderMode + " error mode!");
            ErrorEventBuilder.of(1101).withMessage("encoderMode =" + config.encoderMode + " error mode!").send();
        }
    }

    /**
     * Replaces any previous capture source and builds the filter chain. The mic frames reach the
     * encoder only once doStartPush sets the encoder as the filter's sink.
     */
    private void initAudioRecord() {
        releaseAudioSource();
        if (!config.hasAudio) {
            audioSource = null;
            return;
        }
        // Without an audio config the source stays null and no filter, handler or RTC session is
        // created.
        if (audioConfig != null) {
            if (!config.useDefaultAudioSource) {
                ALog.e("Manager","init CustomAudioSource()..");
                audioSource = new CustomAudioSource();
            } else {
                ALog.e("Manager","init AudioSource()..");
                audioSource = new AudioRecordSource(audioConfig);
                audioSource.setMode(1);
                // Only the AudioRecord source is configured with the config's buffer size; the
                // custom source gets its frames from pushAudio.
                audioSource.configure(audioConfig.bufferSize);
            }
            // The chain's format takes the sample rate and channel count from the audio config.
            audioFilter = new AudioFilterChain(new AudioFormat(audioConfig.sampleRate, audioConfig.channels, 2));
            audioFilter.start();
            // The handler is bound to the main looper, so the permission check and RTC session
            // setup below always run on the main thread, after this method returns.
            if (handler == null)
                handler = new android.os.Handler(appContext.getMainLooper());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // checkCallingOrSelfPermission returns 0 when granted; without the Bluetooth
                    // permission event 5311 is sent and no RTC session is created.
                    if (appContext.checkCallingOrSelfPermission("android.permission.BLUETOOTH") != 0) {
                        ALog.e("Manager","Without permission of Bluetooth !");
                        PushEventBuilder.of(5311).withMessage("Without permission of Bluetooth !").send();
                    } else {
                        rtcSession = RtcSession.create(appContext);
                        rtcSession.setListener(new RtcSession.Listener() {
                            @Override
                            public void onPeersChanged(RtcSession.Peer peers, Set<RtcSession.Peer> newConnections) {
                            }
                        });
                    }
                }
            });

            // Every captured frame goes into the filter chain; the null check drops frames that
            // arrive after releaseAudioSource has cleared the filter.
            audioSource.setFrameListener(new MediaSource.FrameListener() {
                @Override
                public void onFrame(MediaFrame frame) {
                    if (audioFilter == null)
                        return;
                    audioFilter.pushFrame(frame);
                }
            });
        } else {
            audioSource = null;
        }
    }

    /**
     * Same wiring as initAudioRecord with the OpenSL ES recorder, but it reads audioConfig without
     * first checking that it is non-null.
     */
    private void initOpenSLESRecord() {
        releaseAudioSource();

        if (!config.hasAudio) {
            audioSource = null;
            return;
        }

        // The OpenSL recorder is neither given a mode nor configured with a buffer size here.
        audioSource = new OpenSLRecorder();
        audioFilter = new AudioFilterChain(new AudioFormat(audioConfig.sampleRate, audioConfig.channels, 2));
        audioFilter.start();
        if (handler == null)
            handler = new android.os.Handler(appContext.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (appContext.checkCallingOrSelfPermission("android.permission.BLUETOOTH") != 0) {
                    ALog.e("Manager","Without permission of Bluetooth !");
                    PushEventBuilder.of(5311).withMessage("Without permission of Bluetooth !").send();

                } else {
                    rtcSession = RtcSession.create(appContext);
                    rtcSession.setListener(new RtcSession.Listener() {
                        @Override
                        public void onPeersChanged(RtcSession.Peer peers, Set<RtcSession.Peer> newConnections) {
                        }
                    });
                }
            }
        });


        audioSource.setFrameListener(new MediaSource.FrameListener() {
            @Override
            public void onFrame(MediaFrame frame) {
                if (audioFilter == null)
                    return;
                audioFilter.pushFrame(frame);
            }
        });
    }

    /**
     * Tears down only when a source exists; the filter and any attached player are released
     * together with it, so a player outlives neither.
     */
    private void releaseAudioSource() {
        if (audioSource != null) {
            ALog.i("Manager", "releaseAudioSource ");

            audioSource.pause();
            audioSource.release();
            // Clearing the listener after release means that even a late frame can no longer reach
            // the filter that is cleared below.
            audioSource.setFrameListener(null);
            // The RTC session is closed on the main thread, where it was created; handler is set
            // by whichever init created this source.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (rtcSession != null) {
                        rtcSession.close();
                        rtcSession = null;
                    }
                }
            });
            // The filter stops only after the source is released, so capture no longer feeds a
            // chain that is already stopped.
            audioFilter.stop();
            audioFilter = null;

            audioSource = null;

            // The background player is stopped and released as well; a later push needs a new
            // player attached.
            if (audioPlayer != null) {
                audioPlayer.stop();
                audioPlayer.release();
                audioPlayer = null;
            }
        }
    }

    private boolean doStartPush(SPManager.PushStreamType type) {
        // With no URL the push is refused with id 3302, and no encoder or pusher is touched. The
        // dispatcher reports a start event to QosCollector only when this returns true.
        if (TextUtils.isEmpty(config.rtmpUrl)) {
            PushEventBuilder.of(3302).withMessage("start push failed, rtmp url is empty").send();
            return false;
        }

        ALog.i("Manager", "startPushStreamIndeed 1");

        // The configured camera id and the video size are settled before isPushing is set, since
        // updateVideoSize does nothing once a push is running.
        DeviceUtils.setCameraId(config.cameraId);
        updateVideoSize();
        // This state event makes mediaStateHandler set pushState.isPushing, which from then on
        // blocks config, URL, bitrate and fps changes.
        StateEventBuilder.of(5000).withData(true).send();

        // The native layer is set up before the optional SOCKS5 proxy is set, and both come before
        // the pusher starts.
        RtmpPusher.initNative();
        final SPConfig.Socks5Proxy socks5Proxy = config.socks5Proxy;
        // The proxy applies only when present and enabled; its address, port and credentials are
        // passed to the native side unchanged.
        if (socks5Proxy != null && socks5Proxy.enabled) {
            RtmpPusher.setSocks5Proxy(socks5Proxy.ip, socks5Proxy.port, socks5Proxy.username, socks5Proxy.pwd);
        }

        if (videoEncoder != null && videoSource != null) {
            // A screen push feeds the encoder from a camera source through the screen recorder: an
            // existing camera source is reused, while an overlay source gets a second camera
            // source that is resumed here.
            if (type == SPManager.PushStreamType.TYPE_SCREEN) {
                if (screenVideoSource == null) {
                    if (videoSource instanceof CameraVideoSource) {
                        this.screenVideoSource = videoSource;
                    } else {
                        this.screenVideoSource = new CameraVideoSource(camera);
                        this.screenVideoSource.resume();
                    }
                }
                // The screen recorder is created once per push and cleared again in doStopPush.
                if (screenRecorder == null) {
                    screenRecorder = new ScreenRecorder(appContext, camera);
                }

                this.screenRecorder.setVideoSource(screenVideoSource);
                this.screenRecorder.start();
                videoEncoder.setSource(screenVideoSource);
            } else {
                videoEncoder.setSource(videoSource);
            }

            // Video starts only when both an encoder and a source exist, so audio-only configs
            // skip this block.
            videoEncoder.start();
        }

        if (rtmpPusher != null) {
            rtmpPusher.start();
        }
        ALog.i("Manager", "startPushStreamIndeed 2");
        // Shared encoder setup runs after the pusher starts and before the two encoders are
        // prepared.
        MediaEncoder.init();
        if (videoEncoder != null) {
            videoEncoder.prepare();
        }
        ALog.i("Manager", "startPushStreamIndeed 3");
        if (audioEncoder != null) {
            audioEncoder.prepare();
            // Setting the sink is what links mic capture to the audio encoder; the cast needs the
            // encoder to implement AudioFilterChain.Sink.
            if (audioFilter != null)
                audioFilter.setSink((AudioFilterChain.Sink) audioEncoder);
        }

        ALog.i("Manager", "startPush: hasVideo: " + pushState.hasVideo + " hasAudio: " + pushState.hasAudio);

        ALog.i("Manager", "startPushStreamIndeed 4");
        return true;
    }


    /**
     * Stops in roughly the reverse order of doStartPush and ends with a state event that clears
     * pushState.isPushing through mediaStateHandler.
     */
    private void doStopPush() {
        ALog.d("Manager", "stopPushStreamIndeed 1");

        // The screen recorder goes before the video encoder it feeds.
        if (screenRecorder != null) {
            screenRecorder.stop();
            screenRecorder = null;
        }
        if (videoEncoder != null) {
            videoEncoder.stop();
        }
        // A second camera source made for the screen push is released; the next one makes another.
        if (screenVideoSource != null && screenVideoSource != videoSource) {
            screenVideoSource.pause();
            screenVideoSource.release();
        }
        screenVideoSource = null;

        ALog.d("Manager", "stopPushStreamIndeed 2");
        if (audioEncoder != null) {
            audioEncoder.stop();
        }
        ALog.d("Manager", "stopPushStreamIndeed 3");
        if (rtmpPusher != null) {
            // The filter's sink is cleared before the pusher stops, so mixed audio stops reaching
            // the stopped encoder.
            if (audioFilter != null)
                audioFilter.setSink(null);
            rtmpPusher.stop();

        }
        // Sent even when nothing was pushing, so isPushing always ends false after a stop.
        StateEventBuilder.of(5000).withData(false).send();
        ALog.d("Manager", "stopPushStreamIndeed 4");
    }

    /**
     * Synchronized on the instance like the other record and authentication methods; the
     * dispatcher ignores the result, and a successful createRecorder never leaves the recorder
     * null.
     */
    private synchronized boolean startRecording(int out) {
        ALog.d("Manager", "startRecordIndeed 1");
        createRecorder(out);
        if (recorder != null) {
            recorder.start();
            return true;
        }

        ALog.d("Manager", "startRecordIndeed 2");
        return false;
    }

    /**
     * Returns false only when no recorder was ever created; the recorder is kept after stopping.
     */
    private synchronized boolean stopRecording() {
        ALog.d("Manager", "stopRecordIndeed 1");
        if (recorder != null) {
            recorder.stop();
            return true;
        }
        ALog.d("Manager", "stopRecordIndeed 2");
        return false;
    }

    /**
     * With no video source the handler is dropped, not stored for a later source.
     */
    private void applyPreProcessHandler(SPManager.PreProcessHandler handler) {
        ALog.d("Manager", "setPreProcessHandlerIndeed 1");
        if (videoSource != null) {
            ALog.d("Manager", "setPreProcessHandlerIndeed 2");
            videoSource.setPreProcessHandler(handler);
        }
        ALog.d("Manager", "setPreProcessHandlerIndeed 3");
    }

    /**
     * Without a video source, as in audio-only use, the switch does nothing but log.
     */
    private void applySwitchCamera() {
        ALog.d("Manager", "switchCameraIndeed 1");
        if (videoSource != null) {
            videoSource.switchCamera();
        }
        ALog.d("Manager", "switchCameraIndeed 2");
    }

    private void applyFlashCamera(int enable) {
        ALog.d("Manager", "flashCameraIndeed 1");
        if (videoSource != null) {
            videoSource.setFlashMode(enable);
        }
        ALog.d("Manager", "flashCameraIndeed 2");
    }

    /**
     * Only the value 1 mutes. A request that equals the current state does nothing, and without a
     * filter the state is left unchanged so it never claims a mute that did not happen.
     */
    private void applyMute(int mute) {
        boolean _mute = mute == 1? true: false;
        ALog.d("Manager", "muteMic : " + _mute);

        if(pushState.isMute == _mute){
            return;
        }
        if(audioFilter != null){
            pushState.isMute = !pushState.isMute;
            audioFilter.setMute(pushState.isMute);
        }
        ALog.d("Manager", "set muteMic " + pushState.isMute);
    }

    private void applyFlipCamera() {
        ALog.d("Manager", "flipCameraIndeed 1");
        if (videoSource != null) {
            videoSource.flipCamera();
        }
        ALog.d("Manager", "flipCameraIndeed 2");
    }

    /**
     * pushState.filter changes only when a source takes the filter, so it never reports a filter
     * that was not applied.
     */
    private void applyFilter(SPManager.FilterType type) {
        ALog.d("Manager", "switchFilterIndeed 1");
        if (videoSource != null) {
            videoSource.setFilterType(type);
            pushState.filter = type;
        }

        ALog.d("Manager", "switchFilterIndeed 2");
    }

    /**
     * Refuses and returns false while pushing; otherwise it copies the SPConfig into config,
     * camera and the namer and returns true.
     */
    private boolean applyConfig(SPConfig spConfig) {
        if (pushState.isPushing) {
            return false;
        } else {
            applyUrl(spConfig.getRtmpUrl());
            QosCollector.collectPushUrl(spConfig.getRtmpUrl());
            // The bitrate is clamped with the autoBitrate and resolution already in config, since
            // both are copied from spConfig only further down.
            applyVideoBitrate(spConfig.getVideoBitrate());
            applyFps(spConfig.getFps(), spConfig.isVarFramerate());
            config.autoBitrate = spConfig.isAutoBitrate();
            if(camera != null)
                camera.autoBitrate = spConfig.isAutoBitrate();
            config.maxRecordFileSize = spConfig.getMaxRecordFileSize();
            config.maxRecordDuration = spConfig.getMaxRecordDuration();
            config.gifMaxRecordDuration = spConfig.getGIFMaxRecordDuration();
            config.recordVideoType = spConfig.getRecordVideoType();
            // The namer exists after init, so recording limits take effect on the next recording
            // without rebuilding it.
            if(recordFileNamer != null){
                recordFileNamer.setMaxFileSize(spConfig.getMaxRecordFileSize());
                recordFileNamer.setMaxDuration(spConfig.getMaxRecordDuration());
                recordFileNamer.setGifMaxDuration(spConfig.getGIFMaxRecordDuration());
                recordFileNamer.setVideoType(spConfig.getRecordVideoType());
            }
            // Only the overlay source takes new fps values at once; a camera source reads them
            // from camera when rebuilt.
            if(videoSource != null && OverlayVideoSource.class.isInstance(videoSource)){
                ((OverlayVideoSource)videoSource).setFps(camera.fps,camera.varFramerate);
            }

            // The proxy settings are copied into the existing object, and nothing is copied when
            // config has none.
            if (config.socks5Proxy != null)
                config.socks5Proxy.clone(spConfig.getSocks5Proxy());
            config.softEncodeStrategy = spConfig.getSoftEncodeStrategy();
            config.videoResolution = spConfig.getVideoResolution();
            config.videoRatio = spConfig.getVideoRatio();
            if (camera != null) {
                // For preset resolutions the height takes the preset's getWidth value and the
                // width comes from ResolutionUtils for the chosen ratio, before the orientation
                // swap below.
                if (config.videoResolution != SPManager.VideoResolution.VIDEO_RESOLUTION_CUSTOM) {
                    int oldWidth = camera.width;
                    int oldHeight = camera.height;
                    camera.height = config.videoResolution.getWidth();
                    camera.width = ResolutionUtils.compute(appContext, config.videoResolution, config.videoRatio);
                    camera.rotation = DeviceUtils.getRotation();
                    // The size is swapped to match the rotation, for example 1280x720 at rotation
                    // 90 becomes 720x1280, and 720x1280 at rotation 0 becomes 1280x720.
                    if (camera.width > camera.height) {
                        if (camera.rotation == 90 || camera.rotation == 270) {
                            int tmp = camera.width;
                            camera.width = camera.height;
                            camera.height = tmp;
                        }
                    } else {
                        if (camera.rotation == 0 || camera.rotation == 180) {
                            int tmp = camera.width;
                            camera.width = camera.height;
                            camera.height = tmp;
                        }
                    }

                    // Listeners hear of a new size (event 5308, JSON with w and h) only when it
                    // actually changed.
                    if (oldWidth != camera.width || oldHeight != camera.height) {
                        String messge = "{\"w\":"+camera.width + ",\"h\":"+camera.height+"}";
                        PushEventBuilder.of(5308).withMessage(messge).send();
                    }
                } else {
                    // A custom resolution uses the preset's width and height as they are, with no
                    // rotation swap and no change event.
                    camera.width = config.videoResolution.getWidth();
                    camera.height = config.videoResolution.getHeight();
                }

            }
        }

        return true;
    }

    /**
     * Only focus 1 counts as manual in config, while the source gets the raw value.
     */
    private void applyManualFocus(int focus) {
        config.manualFocus = focus == 1? true:false;
        if(videoSource != null){
            videoSource.configure(focus);
        }
    }

    /**
     * Ignored while pushing, so a running session keeps its URL.
     */
    private void applyUrl(String url) {
        ALog.d("Manager", "setUrlIndeed 1");
        if (!pushState.isPushing) {
            config.rtmpUrl = url;
            rtmpPusher.setUrl(url);
            QosCollector.collectPushUrl(url);
        }
        ALog.d("Manager", "setUrlIndeed 2");
    }

    /**
     * Applies only while idle with a camera. With autoBitrate on, the value is clamped to the
     * current preset's range, for example a value below the 720P minimum becomes that minimum;
     * other resolutions leave it as given.
     */
    private void applyVideoBitrate(int bitrate) {
        ALog.d("Manager", "setVideoBitrateIndeed 1");
        if (!pushState.isPushing && camera != null) {
            if (config.autoBitrate) {
                switch (config.videoResolution) {
                    case VIDEO_RESOLUTION_360P: {
                        if (bitrate < SPManager.VideoResolution.VIDEO_RESOLUTION_360P.getMinBitrate()) {
                            bitrate = SPManager.VideoResolution.VIDEO_RESOLUTION_360P.getMinBitrate();
                        } else if (bitrate > SPManager.VideoResolution.VIDEO_RESOLUTION_360P.getMaxBitrate()) {
                            bitrate = SPManager.VideoResolution.VIDEO_RESOLUTION_360P.getMaxBitrate();
                        }
                        break;
                    }
                    case VIDEO_RESOLUTION_480P: {
                        if (bitrate < SPManager.VideoResolution.VIDEO_RESOLUTION_480P.getMinBitrate()) {
                            bitrate = SPManager.VideoResolution.VIDEO_RESOLUTION_480P.getMinBitrate();
                        } else if (bitrate > SPManager.VideoResolution.VIDEO_RESOLUTION_480P.getMaxBitrate()) {
                            bitrate = SPManager.VideoResolution.VIDEO_RESOLUTION_480P.getMaxBitrate();
                        }
                        break;
                    }
                    case VIDEO_RESOLUTION_540P: {
                        if (bitrate < SPManager.VideoResolution.VIDEO_RESOLUTION_540P.getMinBitrate()) {
                            bitrate = SPManager.VideoResolution.VIDEO_RESOLUTION_540P.getMinBitrate();
                        } else if (bitrate > SPManager.VideoResolution.VIDEO_RESOLUTION_540P.getMaxBitrate()) {
                            bitrate = SPManager.VideoResolution.VIDEO_RESOLUTION_540P.getMaxBitrate();
                        }
                        break;
                    }
                    case VIDEO_RESOLUTION_720P: {
                        if (bitrate < SPManager.VideoResolution.VIDEO_RESOLUTION_720P.getMinBitrate()) {
                            bitrate = SPManager.VideoResolution.VIDEO_RESOLUTION_720P.getMinBitrate();
                        } else if (bitrate > SPManager.VideoResolution.VIDEO_RESOLUTION_720P.getMaxBitrate()) {
                            bitrate = SPManager.VideoResolution.VIDEO_RESOLUTION_720P.getMaxBitrate();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

            // Both config and camera take the bitrate, and event 5310 reports the value actually
            // applied.
            config.videoBitrate = bitrate;
            camera.bitrate = bitrate;
            PushEventBuilder.of(5310).withMessage(String.valueOf(bitrate)).send();
        }
        ALog.d("Manager", "setVideoBitrateIndeed 2");
    }

    private void applyFps(int fps, boolean varFramerate) {
        ALog.d("Manager", "setFpsIndeed 1");
        if (!pushState.isPushing && camera != null) {
            // Fps is clamped to 5 through 30, for example 60 becomes 30 and 0 becomes 5.
            if (fps < 5) {
                fps = 5;
            } else if (fps > 30) {
                fps = 30;
            }
            camera.fps = config.fps = fps;
            camera.varFramerate = config.varFramerate = varFramerate;
        }
        ALog.d("Manager", "setFpsIndeed 2");
    }

    /**
     * The size is recomputed before the camera resumes, so a rotation made while paused is picked
     * up.
     */
    private void applyResume() {
        ALog.d("Manager", "onResumeIndeed 1");
        if (videoSource != null) {
            updateVideoSize();
            videoSource.resume();
        }
        if (screenVideoSource != null) {
            screenVideoSource.resume();
        }
        if (audioSource != null) {
            audioSource.resume();
        }
        ALog.d("Manager", "onResumeIndeed 2");
    }

    /**
     * Pauses the camera, screen and audio sources without releasing them, so a later resume
     * continues from the same objects.
     */
    private void applyPause() {
        ALog.d("Manager", "onPauseIndeed 1");
        if (videoSource != null) {
            videoSource.pause();
        }
        if (screenVideoSource != null) {
            screenVideoSource.pause();
        }
        if (audioSource != null) {
            audioSource.pause();
        }
        ALog.d("Manager", "onPauseIndeed 2");
    }

    /**
     * Only state 1 turns the loop on; with no filter the request is dropped.
     */
    private void applyAudioLoop(int state){
        if (audioFilter == null)
            return;

        ALog.d("Manager", "switchAudioLoopIndeed 1 , state : " + state);
        audioFilter.setLoop(state == 1? true: false);
        ALog.d("Manager", "switchAudioLoopIndeed 2");
    }

    /**
     * The level goes to the filter unchanged; its valid range is left to the filter.
     */
    private void applyAudioReverb(int level){
        if(audioFilter == null){
            return;
        }

        ALog.d("Manager", "switchAudioReverbIndeed 1 , level : " + level);
        audioFilter.setReverb(level);
        ALog.d("Manager", "switchAudioLoopIndeed 2");
    }

    /**
     * Unlike hiding, showing the time watermark is passed to any kind of video source.
     */
    private void applyTimeWatermark(float xOffset, float yOffset, float size, int color, float alpha) {
        ALog.d("Manager", "showWaterMarkTimeIndeed 1");
        if (videoSource != null) {
            videoSource.showTimeWatermark(xOffset, yOffset, size, color, alpha);
        }
        ALog.d("Manager", "showWaterMarkTimeIndeed 2");
    }

    /**
     * Hiding, like the logo and sticker calls, applies only to an overlay source.
     */
    private void removeTimeWatermark(){
        ALog.d("Manager", "hideWaterMarkTimeIndeed 1");
        if (videoSource != null && OverlayVideoSource.class.isInstance(videoSource)) {
            videoSource.hideTimeWatermark();
        }
        ALog.d("Manager", "hideWaterMarkTimeIndeed 2");
    }

    /**
     * The logo path and the placement values from the command Bundle go to the overlay source
     * unchanged.
     */
    private void applyLogoWatermark(String path, float xOffset, float yOffset, float width, float height, float alpha) {
        ALog.d("Manager", "showWaterMarkLogoIndeed 1");
        if (videoSource != null && OverlayVideoSource.class.isInstance(videoSource)) {
            videoSource.showLogoWatermark(path, xOffset, yOffset, width, height, alpha);
        }
        ALog.d("Manager", "showWaterMarkLogoIndeed 2");
    }

    private void removeLogoWatermark(){
        ALog.d("Manager", "hideWaterMarkLogoIndeed 1");
        if (videoSource != null && OverlayVideoSource.class.isInstance(videoSource)) {
            videoSource.hideLogoWatermark();
        }
        ALog.d("Manager", "hideWaterMarkLogoIndeed 2");
    }

    /**
     * Stickers are drawn only by the overlay source; with a camera source they are ignored.
     */
    private void applyAddSticker(SPStickerController controller) {
        if (videoSource != null  && videoSource instanceof OverlayVideoSource) {
            ((OverlayVideoSource)videoSource).addSticker(controller);
        }
    }

    private void applyRemoveSticker(SPStickerController controller) {
        if (videoSource != null  && videoSource instanceof OverlayVideoSource) {
            ((OverlayVideoSource)videoSource).removeSticker(controller);
        }
    }

    /**
     * Any kind of video source takes the filter; with no source it is dropped, not kept for later.
     */
    private void applyVideoFilter(SPVideoFilter filter) {
        ALog.d("Manager", "setFilterIndeed 1");
        if (videoSource != null) {
            videoSource.setVideoFilter(filter);
        }
        ALog.d("Manager", "setFilterIndeed 2");
    }

    /**
     * The list is handed over as received from the command Bundle.
     */
    private void applyVideoFilters(List<FilterItem>filters){
        ALog.d("Manager", "setFilterIndeed 1");
        if (videoSource != null) {
            videoSource.setVideoFilters(filters);
        }
        ALog.d("Manager", "setFilterIndeed 2");

    }

    /**
     * The QoS report is sent only when a source exists to take the model, as "path-level".
     */
    private void applyStyleFilterModel(String path, int level){
        ALog.d("Manager", "setStyleFilterModelIndeed 1, modelPath :" + path);
        if (videoSource != null) {
            QosCollector.report(new FuncProcEvent(FuncProcEvent.FuncName.FILTER,path+"-"+level,FuncProcEvent.FuncProc.MODIFY));
            videoSource.setStyleModel(path, level);
        }
        ALog.d("Manager", "setStyleFilterModelIndeed 2");
    }

    /**
     * The model goes to the video encoder, not the source; without an encoder the path is dropped.
     */
    private void applyModelPath(String path) {
        if (videoEncoder == null)
            return;
        videoEncoder.setModel(path, 1);
    }

    /**
     * Both appId and appKey must be non-empty; otherwise it logs and returns null, and
     * authenticateIfNeeded then reports error 1101.
     */
    private Authenticator createAuthenticator(final PushConfig config) {
        if (!TextUtils.isEmpty(config.appId) && !TextUtils.isEmpty(config.appKey)) {
            QosCollector.collectAppId(config.appId);
            Authenticator authenticator = new Authenticator(appContext, config.appId, config.appKey);
            // Authenticator errors are re-sent as auth events, which authErrorHandler passes to
            // onError with the same id.
            authenticator.setErrorListener(new Authenticator.ErrorListener() {
                @Override
                public void onError(int id, String error) {
                    AuthEventBuilder.of(id).withMessage(error).send();

                }
            });
            return authenticator;
        } else {
            ALog.e("Manager", "authenticate appId or authKey is empty, you must provider all of them.");
            return null;
        }
    }

    /**
     * The previous player is stopped and released even when the new one is the same object or
     * null.
     */
    private void	attachAudioPlayer(SPAudioPlayer player) {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
        }
        // The player is stored even with no filter, but joins the mix only when a filter exists
        // and it is an AbstractAudioSource.
        audioPlayer = player;
        if (audioFilter == null)
            return;
        if (player instanceof AbstractAudioSource) {
            audioFilter.attachPlayer((AbstractAudioSource)player);
        }
    }

    /**
     * With no filter the method returns before clearing audioPlayer; otherwise audioPlayer is
     * cleared even for a player that was not the attached one.
     */
    private void	detachAudioPlayer(SPAudioPlayer player) {
        if (audioFilter == null)
            return;
        if (audioPlayer == player && player instanceof AbstractAudioSource) {
            audioFilter.detachPlayer((AbstractAudioSource)player);
        }
        audioPlayer = null;
    }

    /**
     * Mic and background volume go to the filter as given; with no audio source both are dropped.
     */
    private void applyMicVolume(float volume) {
        if (audioFilter == null)
            return;
        audioFilter.setMicVolume(volume);
    }


    private void applyBackgroundVolume(float volume) {
        if (audioFilter == null)
            return;
        audioFilter.setBackgroundVolume(volume);
    }

    /**
     * Synchronized so two commands cannot create two authenticators. It returns true only for
     * result 1 or a value other than -1 and 0; 0 means authentication is still running and sends
     * event 2001.
     */
    private synchronized boolean authenticateIfNeeded() {
        if (authenticator == null) {
            authenticator = createAuthenticator(config);
        }
        if (authenticator == null) {
            ALog.e("Manager", "authenticate appId or authKey is empty, you must provider all of them.");
            ErrorEventBuilder.of(1101).withMessage("appId or authKey is empty").send();
            return false;
        }
        // The true argument is passed on each start command, so authentication is checked again
        // for every push or recording start.
        int result = authenticator.authenticate(true);
        if(result==-1){

            ALog.e("Manager", "authenticate error, you don't have push stream permission!!!!");
            return false;
        }else if(result==0){

            ALog.e("Manager", "authenticating now, you can do nothing !!!!");
            AuthEventBuilder.of(2001).withMessage(Authenticator.errorMessage(2001)).send();
            return false;
        } else if(result==1){
            ALog.i("Manager","authenticate has successed!!!!");
        }
        return true;

    }


    /**
     * Returns false before init has registered the command listener; otherwise the result is
     * whatever the send returns, with async chosen by the caller.
     */
    private boolean postEvent(int id, boolean async, Object data) {
        synchronized (listenerLock) {
            return eventHandler != null && CommandEventBuilder.of(id, async).withData(data).send();
        }
    }

    /**
     * Sized for one NV21 frame at the current camera size, for example 640x480 gives 307200 luma
     * bytes, 153600 chroma, 307200 Y and 76800 each for U and V.
     */
    private void allocateBuffers() {
        lumaBuffer = ByteBuffer.allocateDirect(camera.width * camera.height);
        chromaBuffer = ByteBuffer.allocateDirect(camera.width * camera.height/2);
        i420YBuffer = ByteBuffer.allocateDirect(camera.width * camera.height);
        i420UBuffer = ByteBuffer.allocateDirect(camera.width * camera.height/4);
        i420VBuffer = ByteBuffer.allocateDirect(camera.width * camera.height/4);

    }

    /**
     * Only clears the references under videoLock; the next NV21 frame reallocates them.
     */
    private void releaseBuffers() {
        synchronized (videoLock) {
            lumaBuffer = null;
            chromaBuffer = null;
            i420YBuffer = null;
            i420UBuffer = null;
            i420VBuffer = null;
        }
    }


    /**
     * Skipped while pushing, so the encoder size stays fixed during a session. Outside surface
     * mode the size is only copied into pushState.
     */
    private void updateVideoSize(){
        if(pushState.isPushing){
            ALog.i("Manager", "tryToUpdateVideoWH igonred, due to current state is pushing.");
            return;
        }
        if(camera != null){
            if (config.surfaceMode) {
                camera.rotation = DeviceUtils.getRotation();
                int oldWidth = camera.width;
                int oldHeight = camera.height;
                // The same rotation swap as in applyConfig: landscape sizes turn portrait at
                // rotation 90 or 270, and portrait sizes turn landscape at 0 or 180.
                if (camera.width > camera.height) {
                    if (camera.rotation == 90 || camera.rotation == 270) {
                        int tmp = camera.width;
                        camera.width = camera.height;
                        camera.height = tmp;
                    }
                } else {
                    if (camera.rotation == 0 || camera.rotation == 180) {
                        int tmp = camera.width;
                        camera.width = camera.height;
                        camera.height = tmp;
                    }
                }

                // Only in encoder mode 2, and only when the Hardware line names one of these two
                // chips, is the size aligned.
                if (config.encoderMode == 2)
                {
                    String CpuInfo = getCpuInfo().get("Hardware");

                    if (CpuInfo != null) {
                        if (CpuInfo.contains("MT6797") || CpuInfo.contains("MT6795")) {
                            // The width rounds up to a multiple of 32 (720 becomes 736); a height
                            // of 360 becomes 384 and 540 becomes 544, while other heights stay.
                            camera.width = (camera.width + 31)&(~31);
                            if (camera.height == 360 ||camera.height == 540 ) {
                                camera.height = (camera.height + 31)&(~31);
                            }
                        }
                    }
                }

                // Event 5308 carries the new size as JSON and is sent only when rotation or
                // alignment changed it.
                if (oldWidth != camera.width || oldHeight != camera.height) {
                    String messge = "{\"w\":"+camera.width + ",\"h\":"+camera.height+"}";
                    PushEventBuilder.of(5308).withMessage(messge).send();
                }
            }
            // pushState always takes the camera size, whether or not surface mode changed it.
            if (pushState != null) {
                pushState.videoHeight = camera.height;
                pushState.videoWidth = camera.width;
            }
        }


    }

    /**
     * Synchronized on the instance; each call replaces config, camera and audio settings and then
     * posts command 0, which rebuilds the sources and encoders.
     */
    public synchronized void init(Context context, SPConfig spConfig) {
        ALog.i("Manager", "init ... ");
        this.config = new PushConfig(spConfig);
        // Only the first context is kept, as its application context, and logging is set up then
        // too.
        if (appContext == null) {
            appContext = context.getApplicationContext();
            ALog.init(appContext);
        }
        // The listeners must exist before the postEvent below, since postEvent fails while the
        // command listener is missing.
        registerEventListeners();
        pushState.reset();

        if (config.hasVideo) {
            this.camera = new VideoConfig(appContext, config);
            // In surface mode the starting video size is announced at once with event 5308.
            if (config.surfaceMode) {
                String messge = "{\"w\":"+camera.width + ",\"h\":"+camera.height+"}";
                PushEventBuilder.of(5308).withMessage(messge).send();
            }
        } else {
            pushState.hasVideo = false;
            this.camera = null;
        }

        if (config.hasAudio) {
            this.audioConfig = new AudioConfig(config);
        } else {
            pushState.hasAudio = false;
            this.audioConfig = null;
        }
        // The pusher's audio and video flags follow pushState after the reset and the settings
        // above.
        rtmpPusher.audioEnabled = pushState.hasAudio;
        rtmpPusher.videoEnabled = pushState.hasVideo;
        recordFileNamer = new RecordFileNamer(config);

        // Posted async, so init returns before the sources and encoders are built.
        postEvent(0, true, null);
    }

    /**
     * The surface view reference is dropped at once, before command 23 runs, so later work cannot
     * reach the view the caller is giving up.
     */
    public boolean release() {
        if (config != null)
            config.surfaceView = null;
        return postEvent(23, true, null);
    }

    /**
     * The handler is applied when command 27 runs, and only if a video source exists then.
     */
    public void setPreProcessHandler(SPManager.PreProcessHandler handler) {
        postEvent(27, true, handler);
    }

    // bloking api
    public boolean startPush(SPManager.PushStreamType type) {
        // Returns false when init has not run, when authentication fails, or when the URL is
        // empty, as the dispatcher and doStartPush decide.
        return postEvent(1, false, type);
    }

    /**
     * Stop runs even when no push is active, and still sends the stop state event.
     */
    public boolean stopPush() {
        return postEvent(2, false, null);
    }

    /**
     * Returns false without an audio config or capture source; otherwise the bytes are copied into
     * a pooled frame and the source's result is returned.
     */
    public boolean pushAudio(byte[] data, int offset, int length, long ts) {
        if (audioConfig == null)
            return false;

        if (audioSource != null) {
            // The frame is obtained at exactly length bytes, so the copy from offset must fit
            // within data.
            final MediaFrame frame = MediaFrame.obtain(length);
            System.arraycopy(data, offset, frame.getBuffer(), frame.getOffset(), length);
            frame.setLength(length);
            frame.timestamp = ts;
            return audioSource.pushFrame(frame);
        }
        return false;
    }

    /**
     * Without a camera config nothing is pushed. NV21 input is first converted to I420 in a new
     * array, and other formats pass through unchanged.
     */
    public boolean pushVideo(int format, byte[] data, int offset, int length, long ts) {
        if (camera == null)
            return false;

        synchronized (videoLock) {
            if (format == ImageFormat.NV21) {
                // The buffers are allocated lazily on the first NV21 frame, using the camera size
                // at that moment. initVideoSource and release (id 23) null them under videoLock so
                // that the next frame reallocates them.
                if (lumaBuffer == null) {
                    allocateBuffers();
                }
                // rewind and limit reset each buffer before reuse, so a frame never reads or
                // writes from where the previous one stopped.
                lumaBuffer.rewind();
                lumaBuffer.limit(lumaBuffer.capacity());
                // The frame must hold at least width*height*3/2 bytes from offset, or these puts
                // throw.
                lumaBuffer.put(data, offset, lumaBuffer.capacity());
                chromaBuffer.rewind();
                chromaBuffer.limit(chromaBuffer.capacity());
                chromaBuffer.put(data, offset + lumaBuffer.capacity(), chromaBuffer.capacity());

                // Conversion uses the camera size as both the source and the target size, with no
                // rotation applied.
                YuvConvertor.convertNV21ToI420(lumaBuffer, chromaBuffer, i420YBuffer, i420UBuffer, i420VBuffer, camera.width, camera.height, camera.width, camera.height, 0);
                // The output array has the input's length, and offset is reset because the I420
                // planes are written from index 0.
                data = new byte[data.length];
                offset = 0;
                i420YBuffer.rewind();
                i420YBuffer.limit(i420YBuffer.capacity());
                i420YBuffer.get(data, 0, i420YBuffer.capacity());

                i420UBuffer.rewind();
                i420UBuffer.limit(i420UBuffer.capacity());
                i420UBuffer.get(data, i420YBuffer.capacity(), i420UBuffer.capacity());

                i420VBuffer.rewind();
                i420VBuffer.limit(i420VBuffer.capacity());
                i420VBuffer.get(data, i420YBuffer.capacity()+i420UBuffer.capacity(), i420VBuffer.capacity());
            }
        }
        // The lock is taken again for the push, so a source released between the two blocks is
        // seen as null and the frame is dropped.
        synchronized (videoLock) {
            if (videoSource != null) {
                final MediaFrame frame = MediaFrame.obtain(length);
                System.arraycopy(data, offset, frame.getBuffer(), frame.getOffset(), length);
                frame.setLength(length);
                frame.timestamp = ts;
                frame.kind = 1;
                return videoSource.pushFrame(frame);
            }
        }
        return false;
    }

    /**
     * Accepts frames only while pushing; the planes are deep-copied so the caller can reuse its
     * buffers once this returns.
     */
    public boolean pushI420Frame(int pixelFormat, int width, int height, ByteBuffer[] data, int[] strides, int i420, long ts) {
        if (camera == null)
            return false;

        if (!pushState.isPushing)
            return false;
        synchronized (videoLock) {
            if (videoSource != null) {
                MediaFrame frame = MediaFrame.obtain(1);
                frame.timestamp = ts;
                ByteBuffer[] buff = new ByteBuffer[3];
                for (int i = 0; i < 3; i++) {
                    // Each plane is copied whole into a new direct buffer; rewinding both lets the
                    // caller's buffer and the copy be read from position 0.
                    buff[i] = ByteBuffer.allocateDirect(data[i].capacity());
                    buff[i].put(data[i]);
                    data[i].rewind();
                    buff[i].rewind();
                }
                int[] strideb = new int[3];
                for (int i = 0; i < 3; i++) {
                    strideb[i] = strides[i];
                }

                // The source reads this list by position: planes, strides, the i420 value, width,
                // then height.
                List list = new ArrayList(5);
                list.add(buff);
                list.add(strideb);
                list.add(i420);
                list.add(width);
                list.add(height);

                frame.extra = list;
                frame.kind = 4;
                return videoSource.pushFrame(frame);
            }
        }
        return false;
    }

    /**
     * Sends caller-encoded audio straight to the pusher, bypassing the filter and encoder; the
     * result is always true.
     */
    public boolean pushEncodedAudio(byte[] data, int offset, int length, long ts) {
        if(rtmpPusher != null) {
            final MediaFrame frame = MediaFrame.obtain(length);
            System.arraycopy(data, offset, frame.getBuffer(), frame.getOffset(), length);
            frame.setLength(length);
            frame.timestamp = ts;
            rtmpPusher.pushFrame(frame);
        }
        return true;
    }

    /**
     * Only the texture id and format are passed, in a one-byte pooled frame, with the format in
     * extra.
     */
    public boolean pushTexture(int tex, int format, long ts) {
        synchronized (videoLock) {
            if (videoSource != null) {
                MediaFrame frame = MediaFrame.obtain(1);
                frame.kind = 2;
                frame.timestamp = ts;
                frame.textureId = tex;
                frame.extra = format;
                return videoSource.pushFrame(frame);
            }
        }
        return false;
    }

    /**
     * Sends the ordinal, which createRecorder turns back into the enum through values().
     */
    public boolean startRecord(SPManager.OutputFormat out) {
        return postEvent(13, false, out.ordinal());
    }

    public boolean stopRecord() {
        return postEvent(14, false, null);
    }

    /**
     * Fills and returns the given SPConfig, refreshing the camera id, focus mode and auto bitrate
     * from camera first; before init it comes back unchanged.
     */
    public SPConfig getConfig(SPConfig spConfig) {
        if (config != null) {
            spConfig.setAudioSampleRate(config.audioSampleRate);
            if (camera != null) {
                config.cameraId = camera.cameraId;
                config.manualFocus = camera.manualFocus;
                config.autoBitrate = camera.autoBitrate;
            }
            spConfig.setCameraId(config.cameraId);
            spConfig.setAudioSourceMode(config.audioSourceMode);
            spConfig.setEncoderMode(config.encoderMode);
            spConfig.setDecoderMode(config.decoderMode);
            spConfig.setAudioPlayMode(config.audioPlayMode);
            spConfig.setFps(config.fps);
            spConfig.setVarFramerate(config.varFramerate);
            spConfig.setRtmpUrl(config.rtmpUrl);
            spConfig.setSurfaceView(config.surfaceView);
            spConfig.setVideoBitrate(config.videoBitrate);
            // The third argument passes whether surface mode is off.
            spConfig.setVideoResolution(config.videoResolution, config.videoRatio, !config.surfaceMode);
            spConfig.setHasAudio(config.hasAudio);
            spConfig.setHasVideo(config.hasVideo);
            ALog.i("Manager","spConfig.setHasVideo:" + config.hasVideo);
            spConfig.setCameraManualFocusMode(config.manualFocus);
            spConfig.setAutoBitrate(config.autoBitrate);
            spConfig.setMaxRecordDuration(config.maxRecordDuration);
            spConfig.setGIFMaxRecordDuration(config.gifMaxRecordDuration);
            spConfig.setMaxRecordFileSize(config.maxRecordFileSize);
            spConfig.setRecordVideoType(config.recordVideoType);
            spConfig.setSocks5Proxy(config.socks5Proxy);
            spConfig.setSoftEncodeStrategy(config.softEncodeStrategy);
        }
        return spConfig;
    }

    /**
     * Refuses on the caller thread while pushing, and applyConfig checks the same flag again when
     * the command runs.
     */
    public boolean setConfig(SPConfig config) {
        if(pushState.isPushing){
            ALog.e("Manager", "正在推流，无法改变配置参数");
            return false;
        }else{
            return postEvent(8, true, config);
        }
    }

    // blocking api
    public boolean switchCamera() {
        // Posted with async false, as the nearby comments mark for the blocking calls.
        return postEvent(3, false, null);
    }

    /**
     * Any value other than 1 becomes 0, for example 2 turns the flash off.
     */
    public boolean flashCamera(int enable) {
        return postEvent(4, false, enable == 1 ? 1 : 0);
    }

    /**
     * Any value other than 1 unmutes, matching applyMute's own check.
     */
    public boolean muteMic(int enable) {
        return postEvent(5, false, enable == 1 ? 1 : 0);
    }

    public boolean flipCamera() {
        return postEvent(6, false, null);
    }

    /**
     * Posted async, so the filter type is set after this returns.
     */
    public boolean switchFilter(SPManager.FilterType type) {
        return postEvent(7, true, type);
    }

    // blocking api
    public boolean setManualFocus(int focusMode) {
        // The raw focus value is posted; applyManualFocus treats only 1 as manual.
        return postEvent(11, false, focusMode);
    }

    /**
     * Resume and pause are both posted async and run in the order they were posted.
     */
    public boolean resume() {
        return postEvent(9, true, null);
    }

    public boolean pause() {
        return postEvent(10, true, null);
    }

    /**
     * Returns a clone, so callers cannot change the live state; it is null if cloning throws.
     */
    public SPManager.PushState getPushState() {
        SPManager.PushState copy = null;
        try {
            copy = pushState.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copy;
    }

    /**
     * Only state 1 turns the loop on when the command runs.
     */
    public boolean switchAudioLoop(int state) {
        return postEvent(12, false, state);
    }

    public boolean setAudioReverb(int level) {
        return postEvent(19, false, level);
    }

    /**
     * Tries the software file parser first, ignoring its exceptions, then falls back to the
     * factory; the result, even null, is posted to become the attached player.
     */
    public SPAudioPlayer createAudioPlayer(String path) {
        SPAudioPlayer player = null;

        try {
            player = AudioFileSwParser.create(path);
        } catch (Exception e) {
        }

        if (player == null) {
            player = AudioPlayerFactory.create(path);
        }
        // Posting even a null player makes attachAudioPlayer stop, release and clear the previous
        // one.
        postEvent(20, true, player);
        return player;
    }

    /**
     * The player is stopped and released on the caller's thread, and only the detach from the
     * filter runs as a command.
     */
    public void releaseAudioPlayer(SPAudioPlayer player) {

        if (player == null)
            return;

        player.stop();
        player.release();
        postEvent(21, true, player);
    }

    /**
     * Posted as a Float, since the dispatcher casts the data to float.
     */
    public boolean setMicVolume(float volume) {
        return postEvent(22, false, volume);
    }

    public boolean setBackgroundVolume(float volume) {
        return postEvent(26, false, volume);
    }

    /**
     * The Bundle keys here must stay in step with the ones the dispatcher reads for command 15.
     */
    public boolean showTimeWatermark(float xOffset, float yOffset, float textSize, int color, float alpha) {
        Bundle _b = new Bundle(5);
        _b.putFloat("xoffset", xOffset);
        _b.putFloat("yoffset", yOffset);
        _b.putFloat("size", textSize);
        _b.putInt("color", color);
        _b.putFloat("alpha", alpha);
        return postEvent(15, false, _b);
    }

    public boolean hideTimeWatermark() {
        return postEvent(16, false, null);
    }

    /**
     * The width key's spelling matches the one the dispatcher reads for command 17.
     */
    public boolean showLogoWatermark(String path, float xOffset, float yOffset, float width, float height, float alpha) {
        Bundle _b = new Bundle(6);
        _b.putString("path", path);
        _b.putFloat("xoffset", xOffset);
        _b.putFloat("yoffset", yOffset);
        _b.putFloat("diaplaywidth", width);
        _b.putFloat("displayheight", height);
        _b.putFloat("alpha", alpha);
        return postEvent(17, false, _b);
    }

    public boolean hideLogoWatermark() {
        return postEvent(18, false, null);
    }

    /**
     * Sticker add and remove run async, and only on an overlay source.
     */
    public boolean addSticker(SPStickerController controller) {
        return postEvent(30, true, controller);
    }

    public boolean removeSticker(SPStickerController controller) {
        return postEvent(31, true, controller);
    }

    public boolean setVideoFilter(SPVideoFilter filter) {
        return postEvent(24, true, filter);
    }

    /**
     * Posted as is; the dispatcher passes the list on to the video source.
     */
    public boolean setVideoFilters(List<SPVideoFilter> filters){
        return postEvent(25, true, filters);
    }

    /**
     * Path and level travel in a Bundle read back by command 28.
     */
    public boolean setStyleFilterModel(String path, int level){
        Bundle _b = new Bundle(2);
        _b.putString("path", path);
        _b.putInt("level", level);
        return postEvent(28, true, _b);
    }

    /**
     * Runs on the caller thread without a command and works only when the configured surface is an
     * SPSurfaceView.
     */
    public boolean setMirror(boolean flipHorizontal, boolean flipVertical) {
        SurfaceViewRenderer surface = config != null ? config.surfaceView : null;
        if (surface == null || !(surface instanceof SPSurfaceView))
            return false;
        surface.setMirror(flipHorizontal, flipVertical);
        return true;
    }

    /**
     * A null path is refused before posting, so applyModelPath never sees null.
     */
    public boolean setModelPath(String modelPath){
        if(modelPath == null){
            return false;
        }
        return postEvent(29, true, modelPath);
    }


    /**
     * Returns url as given; the map built here does not affect the result.
     */
    public String transformUrl(String url) {
        SparseArray<String> props = new SparseArray<String>();
        return url;
    }

    /**
     * Requires init and chat enabled in the config; otherwise it sends auth event 2105 and returns
     * false. Else it runs the same check as the start commands.
     */
    public synchronized boolean authenticate() {
        if (config == null || !config.chatEnabled) {
            ALog.e("Manager", "authenticate error, you don't have chat permission!!!!");
            AuthEventBuilder.of(2105).withMessage("authenticate error").send();
            return false;
        }
        return authenticateIfNeeded();
    }

    /**
     * 获取是否开始录制视频
     */
    public boolean isRecording() {
        // True only while a ScreenRecorder exists, that is, from a screen push start until
        // doStopPush; recordings from startRecord do not change it.
        return screenRecorder != null;
    }
}
