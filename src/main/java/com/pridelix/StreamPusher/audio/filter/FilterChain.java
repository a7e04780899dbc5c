package com.pridelix.StreamPusher.audio.filter;

import java.util.LinkedList;
import java.util.List;

/**
 * Description: [过滤器链]<p>
 */
public class FilterChain {
	
	/**
	 * 注册的监听器
	 */
	private List<FilterListener> listeners = new LinkedList<FilterListener>();
	/**
	 * 配置信息
	 */
	private Object config;

	/**
	 * Description: [加入监听器]<p>
	 * @param listener
	 * void
	 */
	public final void addListener(FilterListener listener) {
		// Duplicates are detected with equals(), so the same listener is never called twice per
		// event.
		if (this.listeners.contains(listener)) {
			return;
		}
		this.listeners.add(listener);
		
		// A listener added after configuration gets the latest config right away.
		if (this.config != null) {
			listener.onConfigure(this.config);
		}
	}

	/**
	 * Description: [向过滤器链中加入音频数据]<p>
	 * @param data
	 * void
	 */
	public final void dispatchData(Object data) {
		// Callbacks must not add listeners. Changing the list while iterating throws
		// ConcurrentModificationException.
		for (FilterListener listener : this.listeners) {
			listener.onData(data);
		}
	}

	/**
	 * Description: [配置过滤器]<p>
	 * @param config
	 * void
	 */
	public final void configure(Object config) {
		// The config is kept so that listeners added later are configured on add.
		this.config = config;
		for (FilterListener listener : this.listeners) {
			listener.onConfigure(config);
		}
	}

	/**
	 * Description: [结束过滤器]<p>
	 * @param isError
	 * void
	 */
	public final void finish(boolean isError) {
		for (FilterListener listener : this.listeners) {
			listener.onEnd(isError);
		}
		// After finish the chain has no listeners. Data dispatched later reaches nobody until
		// listeners are added again.
		this.listeners.clear();
	}
	

}
