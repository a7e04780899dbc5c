/*
 * Process-wide singleton that turns a delay value into a drop level and thins a frame queue
 * according to that level. estimateDropLevel remembers its last result, so values between the
 * thresholds keep the previous level. dropFrames edits the caller's queue in place. It collects
 * victims in the reusable mDroppedFrames list and removes them after iterating. The constructor
 * computes the maximum heap in MB minus a 50 MB reserve, floored at 0, and only logs it.
 */
package com.pridelix.StreamPusher.utils;

import com.pridelix.StreamPusher.pool.Frame;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

public final class NetworkEstimator
{
	public static synchronized NetworkEstimator getInstance()
	{
		if (instance == null)
		{
			instance = new NetworkEstimator();
		}
		return instance;
	}

	private NetworkEstimator()
	{
		this.mMaxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
		mMaxMemory = Math.max(mMaxMemory - mReservedMemory, 0);

		ALog.d(TAG, "mMaxMemory: " + mMaxMemory);
	}

	/**
	 * Maps the frame delay to a drop level; between the thresholds the
	 * previous level is kept.
	 */
	public final int estimateDropLevel(long nextFrameDelay)
	{
		// Examples: 5000 gives 32, 500 gives 0, and 1500 returns whatever level the previous call
		// set.
		if (nextFrameDelay > 20 * 1000)
		{
			mDropLevel = 128;
		}
		else if (nextFrameDelay > 2 * 1000)
		{
			mDropLevel = 32;
		}
		else if (nextFrameDelay <= 1 * 1000)
		{
			mDropLevel = 0;
		}

		return mDropLevel;
	}

	public final void dropFrames(int level, Queue<Frame> frames)
	{
		if (level >= 128)
		{
			ALog.e(TAG, "DROP_ALL");
			// 丢所有帧
			frames.clear();
			return;
		}
		else if (level >= 64)
		{
			ALog.e(TAG, "DROP_ALL_VIDEO");
			// 丢所有视频帧
			mDroppedFrames.clear();
			// Frames are gathered first and removed afterwards, because removing from the queue
			// inside the for-each could break its iterator. Kinds 0 and 1 go, and frames of any
			// other kind stay.
			for (Frame frame : frames)
			{
				if (frame.kind == 0 || frame.kind == 1)
				{
					mDroppedFrames.add(frame);
				}
			}
			for (int i = 0; i < mDroppedFrames.size(); i++)
			{
				frames.remove(mDroppedFrames.get(i));
			}
		}
		else if (level >= 32)
		{
			ALog.e(TAG, "DROP_VIDEO");
			// drop non-key frames once a key frame has been seen
			mDroppedFrames.clear();
			for (Frame frame : frames)
			{
				// Iteration stops at the first null element, so frames after it are not examined.
				if (frame == null)
					break;
				if (frame.kind == 1)
				{
					// Once set, this flag stays true for the singleton's lifetime, so later calls
					// drop kind-0 frames even if their queue holds no kind-1 frame.
					mFoundFirstKeyFrame = true;
				}
				else if (frame.kind == 0 && mFoundFirstKeyFrame)
				{
					mDroppedFrames.add(frame);
				}
			}
			for (int i = 0; i < mDroppedFrames.size(); i++)
			{
				frames.remove(mDroppedFrames.get(i));
			}
		}
	}

	private static final String TAG = "NetworkEstimator";

	private static NetworkEstimator instance = null;

	private List<Frame> mDroppedFrames = new ArrayList<Frame>();

	private long mReservedMemory = 50;
	private long mMaxMemory = mReservedMemory;

	private int mDropLevel = 0;

	private boolean mFoundFirstKeyFrame = false;
}
