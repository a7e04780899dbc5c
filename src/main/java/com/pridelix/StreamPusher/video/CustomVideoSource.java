/*
 * Video processor stage that thins incoming frames toward the configured frame rate with a
 * FrameAbandoner. Each kept frame is passed to a render listener and then to a frame listener.
 * Both listeners are set under lock, and replacing the frame listener also restarts the rate
 * probe. shouldProcess reads both listeners without taking that lock.
 */
package com.pridelix.StreamPusher.video;

import com.pridelix.StreamPusher.VideoProcessor;
import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.utils.ALog;
import com.pridelix.StreamPusher.utils.FrameAbandoner;

/*
 * 一个统一观察的视频源
 */
public final class CustomVideoSource extends VideoProcessor
{
	public CustomVideoSource(VideoEncodeConfig config)
	{
		mConfig = config;
		mFrameAbandoner = new FrameAbandoner(mConfig.frameRate);
	}

	@Override
	public final void setFrameListener(FrameListener listener)
	{
		ALog.d(TAG, "setDataListener " + listener);
		synchronized (lock)
		{
			mFrameAbandoner.setTargetFps(mConfig.frameRate);
			this.listener = listener;
		}

		ALog.d(TAG, "setDataListener done ...");
	}

	@Override
	public final void setRenderListener(FrameListener listener)
	{
		synchronized (lock)
		{
			this.renderListener = listener;
		}
	}

	@Override
	public final boolean shouldProcess(Frame input)
	{
		// A dropped frame is recycled here, so the caller must not touch it after a false return.
		if (mFrameAbandoner.shouldDropFrame())
		{
			input.recycle();
			return false;
		}

		// Both listeners receive the same Frame instance, the render listener first.
		if (renderListener != null)
		{
			renderListener.onFrame(input);
		}

		if (listener != null)
		{
			listener.onFrame(input);
		}

		return true;
	}

	@Override
	public final synchronized void resume()
	{
		ALog.d(TAG, "close ... " + this );
	}

	private static final String TAG = "CustomVideoSource";

	private VideoEncodeConfig mConfig;

	private FrameAbandoner mFrameAbandoner = null;
}
