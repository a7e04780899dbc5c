/*
 * Pushes encoded audio and video frames to an RTMP server through a native library that is
 * addressed by a long handle. Encoders hand frames to one static listener built by
 * prepareCallback. That listener queues each frame in a static queue, lets NetworkEstimator drop
 * frames according to the queue's time span, and updates fps and bitrate statistics. start
 * launches a push thread that connects (metadata first, then the video and audio headers) and
 * drains the queue, sending kind 10 frames as audio and every other kind as video. stop detaches
 * the listeners, then ends and joins that thread. prepareCallback must run before start, or the
 * sources receive a null listener.
 */
package com.pridelix.StreamPusher.rtmp;

import android.util.Base64;

import com.pridelix.StreamPusher.Encoder;
import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.audio.AudioConfig;
import com.pridelix.StreamPusher.event.ErrorEvent;
import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.event.ProgressEvent;
import com.pridelix.StreamPusher.collector.BitRateReportEvent;
import com.pridelix.StreamPusher.collector.QosCollector;
import com.pridelix.StreamPusher.report.StreamConfig;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.utils.ALog;
import com.pridelix.StreamPusher.utils.NetworkEstimator;
import com.pridelix.StreamPusher.video.VideoEncodeConfig;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RtmpPusher {
	
	/**
	 * Given to rtmpSetMaxMemory in connect as its mb argument.
	 */
	private static final int			BufferPoolSize			= 50;
	/**
	 * In seconds; connect passes 2 * 1000 = 2000 ms to rtmpSetDropTime.
	 */
	private static final int			MaxDiscardPeriod		= 2;

	/**
	 * Static, so the most recent prepareCallback call replaces it for all instances, and its
	 * closure reads that instance's bRunning.
	 */
	private static Encoder.Listener frameCallback = null;
	/**
	 * Shared by all pushers: the listener fills it, the push thread drains it, and the thread
	 * clears it when it exits.
	 */
	private static Queue<Frame> frameQueue = new ConcurrentLinkedQueue<Frame>();
	
	private String						url						= "";
	/**
	 * Cached by processFrame and preferred over the VideoEncodeConfig bytes when connect sends the
	 * video header.
	 */
	private byte[]						sps						= null;
	private byte[]						pps						= null;
	private VideoEncodeConfig			videoParams				= null;
	private AudioConfig					audioParams				= null;
	private Encoder						videoSource				= null;
	private Encoder						audioSource				= null;

	/**
	 * 0 means no native connection. It is set by connect on the push thread and reset when that
	 * thread exits or during the audio-only reconnect.
	 */
	private long						rtmpHandle				= 0;
	private Thread						pushThread				= null;
	/**
	 * Volatile because start and stop write it while encoder callbacks and the push thread read
	 * it.
	 */
	private volatile boolean			bRunning				= false;
	public boolean						videoEnabled			= true;
	public boolean						audioEnabled			= true;
	/**
	 * Guards creation and teardown of pushThread so that start and stop never see a half-built
	 * thread.
	 */
	private final Object				mLock					= new Object();

	/* for fps */
	private int							fpsFrameCount			= 0;
	/**
	 * 0 means the window has not begun; the next video frame's timestamp opens it.
	 */
	private long						fpsTimeWindowStart		= 0;
	
	/* for bitrate */
	private long						bitrateTimeWindowStart 	= 0;
	/**
	 * Accumulators for a 60-second window; updateBitrate resets the size and count but keeps the
	 * two last-frame times.
	 */
	private long						brTotalFrameSize		= 0;
	private long						brVideoFrameCount		= 0;
	private long						brAudioLastFrameTime	= 0;
	private long						brVideoLastFrameTime	= 0;

	private native long rtmpInit(String url);
	private native void rtmpFree(long id);
	private native int rtmpSendMetaData(long id, int width, int height, int fps, int vb, int asr, int achn, int ab);
	private native int rtmpSendVideoHeader(long id, byte[] sps, int size_sps, byte[] pps, int size_pps, byte[] vps, int size_vps);
	private native int rtmpSendVideo(long id, int keyframe, int width, int height, int length, byte[] data, int size);
	private native int rtmpSendAccHeader(long id, int sampleRate, int channelcount);
	private native int rtmpSendAudio(long id, int dts, int sampleRate, int channelcount, int length, byte[] data, int size);
	private native void rtmpSetDropTime(long id, int ms);
	private native void rtmpSetMaxMemory(long id, int mb);
	private native void rtmpSetAutoBitrate(long id, int min_kbps, int max_kbps, int now_kbps, Encoder callback);
	private native void rtmpSetVidoeType(long id, int type);
	/**
	 * SocketSocks5 Begin
	 */
	private static native void rtmpOpenSocket5(String socket_ip, int socket_port, String username, String password);
	private static native void rtmpCloseSocket5();
	
	/**
	 * Enable socks5
	 * @param mIp
	 * @param mPort
	 * @param mUserName
	 * @param mPassWord
	 */
    public static void enableSocks5(String mIp, int mPort, String mUserName, String mPassWord)
    {
    	// The password is masked in the log and passed unmasked only to the native call.
    	ALog.i("RtmpPusher", "enableSocks5 ip:" + mIp + ", port:" + mPort + ", username:" + mUserName + ", pwd:***");
    	rtmpOpenSocket5(mIp, mPort, mUserName, mPassWord);
    }
    
    /**
     * disable socks5
     */
    public static void disableSocks5() {
    	ALog.i("RtmpPusher", "disableSocks5 ...");
    	rtmpCloseSocket5();
    }
    
	/**
	 * Creates the shared frame listener that queues encoded frames for sending.
	 * @return self
	 */
	public final RtmpPusher prepareCallback() {
		frameCallback = new Encoder.Listener() {
			@Override
			public final void onFrame(Frame frame) {
				// Frames that arrive before start or after stop are ignored.
				if (!bRunning) {
					return;
				}
				
				// Read before offering, because once the frame is queued the push thread may poll
				// and recycle it.
				long timestamp = frame.timestamp;
				int kind = frame.kind;
				int size = frame.remaining();
				/* limt mem size */
				frameQueue.offer(frame);
				// Backlog = this frame's timestamp minus the queue head's. For example, a head at
				// 1000 ms and a new frame at 1800 ms give 800 ms, which estimateDropLevel turns
				// into a drop level.
				long gap = 0;
				Frame f = frameQueue.peek();
				if (f != null) {
					gap = timestamp - f.timestamp;
				}
				
				int level = NetworkEstimator.getInstance().estimateDropLevel(gap);
				NetworkEstimator.getInstance().dropFrames(level, frameQueue);
				/* fps */
				updateFps(kind, timestamp);

				/* bitrate */
				if (frame != null) {
					updateBitrate(kind, timestamp, size);
				}
			}
		};
		return this;
	}

	/**
	 * 设置连接推流地址
	 * @param url 推流的Rtmp 连接地址
	 * @return self
	 */
	public final RtmpPusher setUrl(String url) {
		this.url = url;
		return this;
	}

	/**
	 * 设置视频编码类型
	 * @param source 待编码类型
	 * @param params 视频编码设置参数
	 * @return 返回自身的对象指针供链式调用
	 */
	public final RtmpPusher setVideoSource(Encoder source, VideoEncodeConfig params) {
		this.videoSource = source;
		this.videoParams = params;
		return this;
	}

	public final boolean isVideoEnabled() {
		return videoEnabled;
	}

	/**
	 * 设置音频编码类型
	 * @param source 音频编码源
	 * @param params 音频编码配置参数
	 * @return self
	 */
	public final RtmpPusher setAudioSource(Encoder source, AudioConfig params) {
		audioSource = source;
		audioParams = params;
		return this;
	}

	public final boolean isAudioEnabled() {
		return audioEnabled;
	}

	/**
	 * 启动推流
	 */
	public final synchronized void start() {
		ALog.i("RtmpPusher", "start ...");
		synchronized (mLock) {
			/* 用同步锁, push 线程要么执行,要么停止,这样才能保证状态机 */
			if (pushThread != null) {
				return;
			}

			/* no video, no audio, stop rtmp push */
			if (videoSource == null && audioSource == null) {
				ALog.e("RtmpPusher", "There is neither video nor audio , no need start push.");
				Event event = ProgressEvent.create(SPManager.ERROR_PUSH_DISCONN);
				event.description = "There is neither video nor audio , start push failed.";
				event.post();
				return;
			}
			// Set before the thread starts so the loop and the listener both accept frames
			// immediately.
			bRunning = true;
			pushThread = new Thread() {
				@Override
				public final void run() {
					// A negative Android thread priority ranks above the default of 0.
					android.os.Process.setThreadPriority(-3);
					connect();

					while (bRunning) {
						// If rtmpInit returned 0, the loop keeps logging on each pass until stop
						// clears bRunning.
						if (rtmpHandle == 0) {
							ALog.e("RtmpPusher", "Rtmp disconnected!");
							continue;
						} else {
							// With an empty queue the thread sleeps 1 ms; the interrupt from stop
							// cuts the sleep short so the loop rechecks bRunning.
							Frame frame = frameQueue.poll();
							if (frame == null) {
								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
									continue;
								}
							} else {
								int ret = 0;
								// Kind 10 marks audio, as in updateFps and updateBitrate. If the
								// matching params are null, ret stays 0 and the frame is counted
								// as sent without being sent.
								if (frame.kind == 10) {
									if (audioParams != null) {
										ret = rtmpSendAudio(rtmpHandle, frame.kind, audioParams.sampleRate, audioParams.channelCount, (int) frame.timestamp,
												frame.getData(), frame.remaining());
										
									}
								} else {
									if (videoParams != null) {
										ret = rtmpSendVideo(rtmpHandle, frame.kind, videoParams.width, videoParams.height, (int) frame.timestamp,
												frame.getData(), frame.remaining());
										
									}
								}
								
								// Each failed send posts progress 3304; the frame is still
								// recycled below.
								if (ret < 0) {
									ALog.e("RtmpPusher", "send result = " + ret);
									Event event = ProgressEvent.create(3304);
									event.description = "Pushstream tranmission failed";
									event.post();
								} else {
									StreamConfig.addDataSent(frame.remaining());
								}
								frame.recycle();
							}

						}
					}

					ALog.d("RtmpPusher", "disconnect ...");
					// Freed on the push thread itself, so stop's join guarantees the handle is
					// released before stop continues.
					if (rtmpHandle != 0) {
						rtmpFree(rtmpHandle);
						rtmpHandle = 0;
					}

					// Clears the queue so a later start does not send stale frames.
					frameQueue.clear();
				}
			};
			pushThread.start();
		}

		/* for fps */
		fpsFrameCount = 0;
		fpsTimeWindowStart = 0;

		/* start */
		if (videoSource != null) {
			// Listeners are attached after the thread starts, so the first frames are already
			// accepted by bRunning.
			videoSource.setListener(frameCallback);
		}
		if (audioSource != null) {
			audioSource.setListener(frameCallback);
		}
	}
	
	/**
	 * 停止推流
	 */
	public final synchronized void stop() {
		ALog.i("RtmpPusher", "stop ...");
		/* stop */
		if (videoSource != null) {
			videoSource.setListener(null);
		}
		if (audioSource != null) {
			audioSource.setListener(null);
		}
		
		if (videoParams != null && videoParams.autoBitrate) {
			// Runs before the join, while rtmpHandle still holds the live handle. It repeats the
			// auto-bitrate setup with a null callback in place of the video source that connect
			// passed.
			rtmpSetAutoBitrate(rtmpHandle, videoParams.resolution .getMinBitrate(), videoParams.resolution.getMaxBitrate(), videoParams.bitrate, null);
		}
		
		synchronized (mLock) {
			if (pushThread != null) {
				// The order matters: clear the flag, interrupt to break the 1 ms sleep, then join
				// to wait until the handle is freed and the queue cleared.
				bRunning = false;
				pushThread.interrupt();
				try {
					pushThread.join();
				} catch (InterruptedException ex) {
					/* Do nothing. */
				}
				pushThread = null;
			}
		}

		/* clear frame buffer pool */
		Frame.clearPool();
	}


	/**
	 * 对Frame数据再次处理的接口方法实现
	 * @param frame
	 * @return
	 */

	public final	boolean				processFrame(Frame frame) {
		// Expects an Annex-B buffer that begins with a 4-byte start code. When the buffer holds at
		// least 128 bytes, it caches a leading SPS (NAL type 7) and/or a following PPS (type 8),
		// then forwards the rest to frameCallback. It always returns true.
		int progress = 0, slen, elen;
		byte[] data = frame.getData();
		int length = frame.remaining();

		/* Extract SPS and then PPS from an Annex-B stream that starts with a start code. */
		if (length >= 128) {
			if (data[progress] == 0 && data[progress + 1] == 0 && data[progress + 2] == 0 && data[progress + 3] == 1) {
				// The NAL type is the low 5 bits of the byte after the start code.
				if ((data[progress + 4] & 0x1f) == 7) {
					progress += 4;
					// Scans for the next 00 00 00 01. The progress + 3 >= length term stops reads
					// past the end, so the scan ends at length if no further start code exists.
					while (progress < length && (progress + 3 >= length || data[progress] != 0 || data[progress + 1] != 0 || data[progress + 2] != 0 || data[progress + 3] != 1)) {
						progress++;
					}
					// SPS runs from offset 0 to the next start code (or the frame's end), including
					// its own start code. With the next start code at 20, sps is 20 bytes.
					slen = progress;
					sps = new byte[slen];
					System.arraycopy(data, 0, sps, 0, slen);
					String spsStr = Base64.encodeToString(sps, 0, sps.length, Base64.NO_WRAP);
					ALog.i("RtmpPusher", "input sps " + spsStr);
					frame.setPosition(slen);
				}
				// progress is 0 when no SPS was found, so a PPS that leads the buffer is also
				// recognised.
				if (progress + 4 < length && (data[progress + 4] & 0x1f) == 8) {
					// elen first holds the PPS start offset, then becomes its length.
					elen = progress;
					progress += 4;
					while (progress < length && (progress + 3 >= length || data[progress] != 0 || data[progress + 1] != 0 || data[progress + 2] != 0 || data[progress + 3] != 1)) {
						progress++;
					}
					// PPS runs from its own start code to the next one (or the frame's end). Start
					// codes at 20 and 28 give an 8-byte pps.
					elen = progress - elen;
					pps = new byte[elen];
					System.arraycopy(data, progress - elen, pps, 0, elen);
					String ppsStr = Base64.encodeToString(pps, 0, pps.length, Base64.NO_WRAP);
					ALog.i("RtmpPusher", "input pps " + ppsStr);
					frame.setPosition(progress);
				}
			}
		}

		/* cut data and push to encoder */
		frame.kind = 0;
		int _start = frame.getPosition();
		int _len = frame.remaining();
		if (_start > 0) {
			Frame out = Frame.obtainFrame(_len);
			System.arraycopy(frame.getData(), _start, out.getData(), out.getPosition(), _len);
			out.setLimit(_len);
			out.kind = 1;
			frame = out;
		}

		if (null != frameCallback) {
			// Stamped 180 ms ahead of Encoder.elapsedMillis(). Without a prepared callback, the
			// frame is not forwarded.
			frame.timestamp = Encoder.elapsedMillis() + 180;
			frameCallback.onFrame(frame);
		}

		return true;
	}

	/**
	 * 推流接口
	 */
	private void connect() {
		ALog.i("RtmpPusher", "connect ...");

		rtmpHandle = rtmpInit(url);
		if (videoParams != null && videoParams.autoBitrate) {
			rtmpSetAutoBitrate(rtmpHandle, videoParams.resolution.getMinBitrate(), videoParams.resolution.getMaxBitrate(), videoParams.bitrate, videoSource);
		}
		if (videoParams != null) {
			// codecType 2 maps to native video type 1, and every other codecType maps to 0.
			rtmpSetVidoeType(rtmpHandle, videoParams.codecType == 2 ? 1 : 0);
		}

		rtmpSetDropTime(rtmpHandle, MaxDiscardPeriod * 1000);
		rtmpSetMaxMemory(rtmpHandle, BufferPoolSize);

		/* send metadata */
		int ret = rtmpSendMetaData(rtmpHandle, 
				videoParams == null ? 0 : videoParams.width, 
				videoParams == null ? 0 : videoParams.height, 
				videoParams == null ? 0 : videoParams.frameRate, 
				videoParams == null ? 0 : videoParams.bitrate / 1024, 
				audioParams == null ? 0 : audioParams.sampleRate, 
				audioParams == null ? 0 : audioParams.channelCount, 
				audioParams == null ? 0 : audioParams.bitrate / 1024);
		ALog.i("RtmpPusher", "rtmpSendMetaData result " + ret);
		// On failure, error 5000 and a disconnect event are posted and neither header is sent.
		if (ret < 0) {
			// 在此下面插入Error回调,添加错误描述
			Event errorEvent = ErrorEvent.create(5000);
			errorEvent.payload = false;
			errorEvent.post();
			Event event = ProgressEvent.create(SPManager.ERROR_PUSH_DISCONN);
			event.description = "Pushstream send meta data failed";
			event.post();
			return;
		}

		/* send sps/pps */
		if (videoSource != null && videoParams != null) {
			/* sps/pps from video source. */
			byte[] _sps = sps == null ? videoParams.spsBytes: sps;
			byte[] _pps = pps == null ? videoParams.ppsBytes : pps;
			byte[] _vps = videoParams.vpsBytes;

			if (_sps == null || _pps == null) {
				ALog.e("RtmpPusher", "sps or pps invalid");
				if (audioSource == null) {
					/* video only, stop push */
					
					Event errorEvent = ErrorEvent.create(5000);
					errorEvent.payload = false;
					errorEvent.post();
					Event event = ProgressEvent.create(SPManager.ERROR_PUSH_DISCONN);
					event.description = "There is no audio , but sps or pps invalid,stop push.";
					event.post();
				} else {
					/* video and audio, not send video and output a warning. */
					Event event = ProgressEvent.create(3345);
					event.description = "sps or pps invalid";
					event.post();
					// Video is dropped for the rest of this pusher's life, because nulling these
					// fields also affects later starts. The reconnect recurses only once, since
					// videoSource is now null.
					videoSource = null;
					videoParams = null;
					ALog.e("RtmpPusher", "There is no video  , reconect try to send audio only");
					/* goto end: try to send audio */
					rtmpFree(rtmpHandle);
					rtmpHandle = 0;
					connect();
					return;
				}
			} else {

				// The VPS is passed only when the config supplies one; otherwise null and 0 are
				// passed.
				if (_vps != null) {
					ret = rtmpSendVideoHeader(rtmpHandle, _sps, _sps.length, _pps, _pps.length, _vps, _vps.length);
				} else {
					ret = rtmpSendVideoHeader(rtmpHandle, _sps, _sps.length, _pps, _pps.length, null, 0);
				}
				
				// The header bytes are added to the sent total whatever ret is.
				StreamConfig.addDataSent(_sps.length + _pps.length);
				ALog.i("RtmpPusher", "rtmpSendVideoHeader result " + ret);
			}
		}

		/* send acc info */
		if (audioSource != null && audioParams != null) {
			// The audio header goes after the video header on the same handle.
			ret = rtmpSendAccHeader(rtmpHandle, audioParams.sampleRate, audioParams.channelCount);
			ALog.i("RtmpPusher", "rtmpSendAccHeader result " + ret);
		}
	}

	/*
	 * fps can merge to functions
	 * 计算帧率
	 */
	private synchronized void updateFps(int kind, long timestamp) {
		// Audio frames are skipped. After a window of at least 5 s, fps is the integer count
		// divided by 5, so 148 frames gives 29, and the window restarts at the current timestamp.
		if (kind == 10) {
			return;
		}

		fpsFrameCount++;
		if (fpsTimeWindowStart == 0) {
			fpsTimeWindowStart = timestamp;
		}

		if (timestamp - fpsTimeWindowStart >= 5000) {
			int fps = fpsFrameCount / 5;
			ALog.i("RtmpPusher", "encode fps:" + fps);
			Event ev = ProgressEvent.create(SPManager.STATE_ENCODE_FRAME_RATE);
			ev.description = String.valueOf(fps);
			ev.post();
			fpsFrameCount = 0;
			fpsTimeWindowStart = timestamp;
		}
	}

	/*
	 * bitrate can merge to functions
	 * 计算码率,以分钟为单位计算
	 */
	private synchronized void updateBitrate(int kind, long timestamp, long frameSize) {
		// Audio frames only update their last time; video frames are also counted. All frame sizes
		// are summed.
		if (kind == 10) {
			brAudioLastFrameTime = timestamp;
		} else {
			brVideoFrameCount++;
			brVideoLastFrameTime = timestamp;
		}

		if (bitrateTimeWindowStart == 0) {
			bitrateTimeWindowStart = timestamp;
		}
		brTotalFrameSize += frameSize;
		if (timestamp - bitrateTimeWindowStart >= 60 * 1000) {
			// Bytes divided by 60 gives bytes per second: 7,500,000 bytes in a window gives
			// 125000. The window may run past 60 s, but the divisor stays 60.
			long br = brTotalFrameSize / 60; // unit is seconds
			long fps = brVideoFrameCount / 60;

			QosCollector.collectAvgPushFps(String.valueOf(fps));
			new BitRateReportEvent(String.valueOf(br), String.valueOf(brAudioLastFrameTime), String.valueOf(brVideoLastFrameTime), "0", "0").build().send();

			brTotalFrameSize = 0;
			brVideoFrameCount = 0;
			bitrateTimeWindowStart = timestamp;
		}

	}

}
