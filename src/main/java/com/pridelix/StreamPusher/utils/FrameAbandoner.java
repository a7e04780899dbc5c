/*
 * Decides, frame by frame, whether to drop each incoming frame so that the delivered rate comes
 * close to the required fps. shouldDropFrame counts frames in a sample window and times the window
 * with SystemClock.elapsedRealtime. From the measured rate it picks a drop strategy and a period,
 * then applies them with a running counter. setTargetFps restarts the measurement. The class holds
 * no lock of its own.
 */
package com.pridelix.StreamPusher.utils;

import android.os.SystemClock;

public final class FrameAbandoner
{
	enum DropStrategy
	{
		DROP_NOTHING,
		DROP_LESS, // drop 1 every N frames
		DROP_MORE
		// save 1 every N frames
	}

	public FrameAbandoner(int requiredFps)
	{
		this.mRequiredFps = requiredFps;
	}

	public final void setTargetFps(int fps)
	{
		mRequiredFps = fps;
		mTotalProbedFrames = 0;
		mProbeStartTime = 0;
		mTotalProbeTime = 0;
	}

	public final boolean shouldDropFrame()
	{
		// mTotalProbeTime is set back to 0 at the end of every window, so this branch runs on
		// every call and sampling never stops. The strategy found in one window stays in force
		// while the next window is measured.
		if (mTotalProbeTime == 0)
		{
			if (mTotalProbedFrames < mSampleFrameCount)
			{
				if (mProbeStartTime == 0)
				{
					mProbeStartTime = SystemClock.elapsedRealtime();
				}
				mTotalProbedFrames++;
			}
			else
			{
				mTotalProbedFrames = 0;
				mTotalProbeTime = SystemClock.elapsedRealtime() - mProbeStartTime;
				// A window that ends in the same millisecond leaves no rate to work with. The
				// start time is not cleared here, so the next window is timed from the same start.
				if (mTotalProbeTime == 0)
				{
					ALog.e(TAG, " ----- mTotalProbeTime = " + mTotalProbeTime);
					return false;
				}

				ALog.i(TAG, " ----- mTotalProbeTime = " + mTotalProbeTime + ", system frame rate = "
						+ mSampleFrameCount * 1000 / mTotalProbeTime);

				// Example with a target of 15 fps and a 50-frame window over 2000 ms: keep 30
				// frames and drop 20. Since 20 <= 30, the strategy is DROP_LESS with period
				// (int)(2.5+0.5)=3. The same window over 1000 ms keeps 15 and drops 35, which
				// gives DROP_MORE with period (int)(3.33+0.5)=3.
				long processFrameCount = (mTotalProbeTime * mRequiredFps) / 1000;
				if (processFrameCount < mSampleFrameCount)
				{
					long dropCount = mSampleFrameCount - processFrameCount;
					if (dropCount > processFrameCount)
					{
						ALog.e(TAG, " ----- dropCount(" + dropCount + ") > targetFrameCount(" + processFrameCount + ")");
						mDropStrategy = DropStrategy.DROP_MORE;
						mDropParam = (int) ((float) mSampleFrameCount / (float) processFrameCount + 0.5);
					}
					else
					{
						ALog.e(TAG, " ----- dropCount(" + dropCount + ") < targetFrameCount(" + processFrameCount + ")");
						mDropParam = (int) ((float) mSampleFrameCount / (float) dropCount + 0.5);
						mDropStrategy = DropStrategy.DROP_LESS;
					}
				}
				else
				{
					mDropStrategy = DropStrategy.DROP_NOTHING;
				}

				mTotalProbedFrames = 0;
				mProbeStartTime = 0;
				mTotalProbeTime = 0;
				// The window grows 50, 100, 150, 200 and then stays, so later estimates average
				// over more frames.
				if (mSampleFrameCount < 200)
				{
					mSampleFrameCount += 50;
				}

				ALog.i(TAG, " ----- mDropStrategy = " + mDropStrategy + ", mDropParam = " + mDropParam);
			}
		}

		switch (mDropStrategy)
		{
			case DROP_NOTHING:
				return false;
			case DROP_LESS:
				mCurrentFrame++;
				// The counter is cleared on each hit, so it stays below mDropParam.
				if ((mCurrentFrame % mDropParam) == 0)
				{
					mCurrentFrame = 0;
					return true;
				}
				else
				{
					return false;
				}
			case DROP_MORE:
				mCurrentFrame++;
				if ((mCurrentFrame % mDropParam) == 0)
				{
					mCurrentFrame = 0;
					return false;
				}
				else
				{
					return true;
				}
		}

		return false;
	}

	private static final String TAG = "FrameAbandoner";

	private int mSampleFrameCount = 50;
	private long mProbeStartTime = 0;
	private long mTotalProbeTime = 0;
	private int mTotalProbedFrames = 0;
	private int mRequiredFps = 15;

	private int mDropParam = 0;
	private int mCurrentFrame = 0;
	private DropStrategy mDropStrategy = DropStrategy.DROP_NOTHING;
}
