package com.pridelix.StreamPusher.audio.filter;

/**
 * Description: [过滤器链监听器]<p>
 */
public abstract class FilterListener {

	/**
	 * FilterChain calls onConfigure on add when a config exists, and passes finish's flag to onEnd.
	 */
	public abstract void onData(Object data);
	public abstract void onConfigure(Object data);
	public abstract void onEnd(boolean isError);
	
}
