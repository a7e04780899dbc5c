/*
 * Opens a native RTMP playback handle from a URL on start, registers this object in a static map
 * keyed by that handle, and on stop removes the entry and frees the handle. Duration and timestamp
 * always return 0.
 */
package com.pridelix.StreamPusher.rtmp;

import com.pridelix.StreamPusher.VideoProcessor;
import com.pridelix.StreamPusher.audio.AudioConfig;
import com.pridelix.StreamPusher.video.VideoEncodeConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * RTMP pull source; active sources are registered by their native handle.
 */
public class RtmpSource extends VideoProcessor {
	private String url = "";

	private long handle = 0;
	private long bufferedTime = 0;
	private long lastSeekTime = 0;

	/**
	 * Shared by all instances and guarded by synchronizing on the map itself; the long handles are
	 * stored as boxed Long keys.
	 */
	private static Map sourcesByHandle = new HashMap();

	private native long rtmpPlayInit(String url);
	private native void rtmpPlayFree(long id);
	
	public RtmpSource(VideoEncodeConfig videoConfig, AudioConfig audioConfig) {
		
	}

	public final RtmpSource setUrl(String url) {
		this.url = url;
		return this;
	}

	@Override
	public final synchronized void start() {
		// Does nothing if already started or if no URL is set.
		if (handle != 0 || url == null || url.isEmpty()) {
			return;
		}

		handle = rtmpPlayInit(url);

		synchronized (sourcesByHandle) {
			sourcesByHandle.put(handle, this);
		}
	}

	@Override
	public final synchronized void stop() {
		if (handle != 0) {
			// The entry is removed before the handle is freed, so the map never holds a freed
			// handle.
			synchronized (sourcesByHandle) {
				sourcesByHandle.remove(handle);
			}

			rtmpPlayFree(handle);
			handle = 0;
		}
	}
	
	public final long getDuration() {
		return 0;
	}

	public final long getTimestamp() {
		return 0;
	}
}
