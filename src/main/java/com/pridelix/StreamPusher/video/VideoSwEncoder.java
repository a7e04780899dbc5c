/*
 * Encodes raw video frames through a native codec handle and forwards the encoded frames. start
 * creates the codec, points the sink's frame listener at a small queue and then runs the base
 * start. encodeFrame takes queued frames, encodes them into pooled output frames, drops output
 * until the first key frame, then tags kind and timestamp and hands each frame to the record
 * listener and the listener. isReady probes the codec with a synthetic frame and stores SPS/PPS in
 * the config. mLock guards the mCodec handle.
 */
package com.pridelix.StreamPusher.video;

import android.os.Environment;
import android.util.Base64;

import com.pridelix.StreamPusher.Encoder;
import com.pridelix.StreamPusher.VideoProcessor;
import com.pridelix.StreamPusher.pool.DataBuffer;
import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.utils.ALog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VideoSwEncoder extends Encoder
{
	public VideoSwEncoder(VideoEncodeConfig config)
	{
		threadName = "VideoSwEncoder";

		mConfig = config;

		mVideoFrames = new ConcurrentLinkedQueue<Frame>();
	}

	@Override
	public final boolean isReady()
	{
		ALog.i(TAG, "probe ...");
		boolean ret = false;
		byte[] i420 = new byte[mConfig.width * mConfig.height * 3 / 2];
		// The test frame holds width*height*3/2 bytes, with the layout
		// YuvConvertor.createTestFrame builds.
		byte[] nv21 = YuvConvertor.createTestFrame(mConfig.width * mConfig.height);
		YuvConvertor.deinterleaveChroma(nv21, i420, mConfig.width, mConfig.height);
		try
		{
			initCodec();
			// Succeeds only if the codec flags a key frame, and SPS and PPS of nonzero size are
			// read from it, within three seconds.
			if (searchSpsPps(nv21, 0, nv21.length))
			{
				ret = true;
			}
			// The probe codec is released again, and start creates a new one.
			releaseCodec();
		}
		catch (Exception ex)
		{
			ALog.e(TAG, "Exception ", ex);
		}
		return ret;
	}

	@Override
	public final synchronized void start()
	{
		ALog.d(TAG, "start ...");

		try
		{
			File file = new File(Environment.getExternalStorageDirectory(), "test3.h264");
			ALog.d(TAG, "to open file " + file.getPath());
			mFile = new RandomAccessFile(file, "rw");
		}
		catch (FileNotFoundException e)
		{
			// If the file cannot be opened, the failure is only logged and mFile stays null.
			ALog.e(TAG, "open file exception ", e);
		}

		initCodec();

		// keeps at most the newest frames queued for encoding
		VideoProcessor.FrameListener queueListener = new VideoProcessor.FrameListener()
		{
			@Override
			public final void onFrame(Frame in)
			{
				// When two frames are already waiting, the oldest is recycled before the new one
				// goes in. The encoder therefore works on the newest frames, and stale ones return
				// to the pool.
				if (mVideoFrames.size() > 1)
				{
					Frame frame = mVideoFrames.poll();
					frame.recycle();
				}
				mVideoFrames.offer(in);
			}
		};

		if (sink != null)
			sink.setFrameListener(queueListener);

		super.start();
	}

	@Override
	public final synchronized void stop()
	{
		ALog.d(TAG, "stop ...");

		super.stop();

		if (sink != null)
			sink.setFrameListener(null);

		releaseCodec();

		try
		{
			if (mFile != null)
				mFile.close();
			mFile = null;
		}
		catch (Exception ex)
		{
		}
	}

	@Override
	protected void onBitrateChange(int newBitrate)
	{
		super.onBitrateChange(newBitrate);
		mConfig.bitrate = newBitrate;
		// encodeFrame applies the new bitrate with resetVideo on its next run, because it
		// reconfigures whenever initialized is true.
		setInitialized();
	}

	@Override
	protected final void encodeFrame()
	{
		if (initialized)
		{
			// The codec keeps its size and fps, takes a key-frame interval of frameRate frames and
			// gets the current bitrate. The flag is then cleared, so the reset happens once per
			// change.
			resetVideo(mCodec, mConfig.width, mConfig.height, mConfig.frameRate, mConfig.frameRate * 1, mConfig.bitrate);
			initialized = false;
		}

		Frame frame = mVideoFrames.poll();
		if (frame == null)
		{
			try
			{
				// A 1 ms sleep keeps an empty queue from spinning the thread; an interrupt is
				// ignored.
				Thread.sleep(1);
			}
			catch (InterruptedException e)
			{
			}
			return;
		}

		// The output frame gets width*height bytes of room for the encoded data.
		Frame output = Frame.obtainFrame(mConfig.width * mConfig.height);
		int encodedBytes = encodeVideo(mCodec, frame.getData(), frame.remaining(), output.getData(), mFlags);
		output.setLimit(encodedBytes);
		frame.recycle();
		if (encodedBytes == 0)
		{
			ALog.e(TAG, "drop frame");
			output.recycle();
			return;
		}

		// mFlags[0] == 1 marks a key frame. Output is discarded while started is true, and the
		// first key frame clears started.
		if (mFlags[0] == 1)
		{
			started = false;
		}

		if (started)
		{
			ALog.d(TAG, "waiting key frame");
			output.recycle();
			return;
		}

		// Kind 1 marks key frames and kind 0 other frames, matching the kinds NetworkEstimator
		// drops. The timestamp is taken at encode time.
		output.kind = (mFlags[0] == 1) ? 1 : 0;
		output.timestamp = elapsedMillis();

		if (this.recordListener != null)
			recordListener.onFrame(output);

		if (listener != null)
			listener.onFrame(output);
	}

	public native long initVideo(int width, int height, int fps, int iFrameInterval, int bitrate);

	public native void getSPSAndPPS(byte[] input, int inputLen, byte[] spsBuff, byte[] ppsBuff);

	public native int encodeVideo(long codec, byte[] input, int inputLen, byte[] output, byte[] flags);

	public native int resetVideo(long codec, int width, int height, int fps, int iFrameInterval, int bitrate);

	public native void uninitVideo(long codec);

	private void initCodec()
	{
		synchronized (mLock)
		{
			// An existing handle is reused, so repeated calls create only one codec.
			if (mCodec != 0)
				return;

			ALog.d(TAG, "createCodec ... " + mConfig.width + ", " + mConfig.height + ", " + mConfig.frameRate);
			mCodec = initVideo(mConfig.width, mConfig.height, mConfig.frameRate, mConfig.frameRate * 1, mConfig.bitrate); // interval
																															// set
																															// to
																															// 1s
		}
	}

	private void releaseCodec()
	{
		synchronized (mLock)
		{
			// The lock keeps the handle from being freed in the middle of a searchSpsPps encode.
			// Zeroing it ends that loop.
			if (mCodec != 0)
			{
				uninitVideo(mCodec);
				mCodec = 0;
			}
		}
	}

	private boolean searchSpsPps(byte[] input, int offset, int length)
	{
		int spsSize = 0;
		int ppsSize = 0;

		ALog.d(TAG, "searchSPSandPPS offset: 0" + ", length: " + length);

		DataBuffer spsBuff = DataBuffer.obtain(128);
		DataBuffer ppsBuff = DataBuffer.obtain(128);
		DataBuffer outBuff = DataBuffer.obtain(mConfig.width * mConfig.height);

		long currentTime = 0;
		long startTime = System.nanoTime() / 1000;

		// The time is measured in microseconds, so the limit is three seconds. The lock is taken
		// once per iteration, which lets releaseCodec run between encodes.
		while (currentTime < (3 * 1000 * 1000))
		{
			synchronized (mLock)
			{
				if (mCodec == 0)
					break;
				int len = encodeVideo(mCodec, input, length, outBuff.getData(), mFlags);
				if (mFlags[0] == 1)
				{
					getSPSAndPPS(outBuff.getData(), len, spsBuff.getData(), ppsBuff.getData());
					// readInt gives each size. The parameter bytes are copied from the buffer's
					// position after that read.
					spsSize = spsBuff.readInt();
					ppsSize = ppsBuff.readInt();
					ALog.d(TAG, "spsSize:" + spsSize + ", ppsSize:" + ppsSize);
					break;
				}
			}
			currentTime = (System.nanoTime() / 1000 - startTime);
		}

		if (spsSize != 0 && ppsSize != 0)
		{
			mConfig.spsBytes = new byte[spsSize];
			mConfig.ppsBytes = new byte[ppsSize];
			System.arraycopy(spsBuff.getData(), spsBuff.getPosition(), mConfig.spsBytes, 0, spsSize);
			System.arraycopy(ppsBuff.getData(), ppsBuff.getPosition(), mConfig.ppsBytes, 0, ppsSize);

			// The Base64 strings are only logged.
			String spsString = Base64.encodeToString(mConfig.spsBytes, 0, mConfig.spsBytes.length, Base64.NO_WRAP);
			String ppsString = Base64.encodeToString(mConfig.ppsBytes, 0, mConfig.ppsBytes.length, Base64.NO_WRAP);
			ALog.d(TAG, "search sps " + spsString + ", pps " + ppsString);
			return true;
		}

		return false;
	}

	private static final String TAG = "VideoSwEncoder";

	private VideoEncodeConfig mConfig = null;

	private long mCodec = 0;

	/**
	 * Filled by the native encodeVideo; only index 0, the key-frame flag, is read.
	 */
	private byte[] mFlags = new byte[2];

	private ConcurrentLinkedQueue<Frame> mVideoFrames = null;

	private RandomAccessFile mFile = null;

	private final Object mLock = new Object();
}
