/*
 * Wraps a GpuFilter together with the vertex and texture-coordinate buffers it draws with. The
 * constructor fills direct float buffers; setFlipped rewrites the texture buffer in place to
 * switch horizontal flipping. init prepares the filter before drawing. setSize passes output and
 * display sizes on only when one of the four values changes. release destroys the filter and drops
 * both buffers, so the instance cannot draw afterwards.
 */
package com.pridelix.StreamPusher.video;

import com.pridelix.StreamPusher.filter.gpu.GpuFilter;
import com.pridelix.StreamPusher.filter.core.ImageFlipMode;
import com.pridelix.StreamPusher.filter.core.TextureCoords;
import com.pridelix.StreamPusher.utils.ALog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class VideoMagicFilter
{
	public VideoMagicFilter(VideoEncodeConfig config)
	{
		mFilter = new GpuFilter();

		// Each float takes 4 bytes, and native byte order is the order GL reads from direct
		// buffers.
		mCubeBuffer = ByteBuffer.allocateDirect(TextureCoords.VERTICES.length * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		// position(0) rewinds the buffer after put, so drawing reads from the first coordinate.
		mCubeBuffer.put(TextureCoords.VERTICES).position(0);

		mTextureBuffer = ByteBuffer.allocateDirect(TextureCoords.TEXTURE_COORDS.length * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		mTextureBuffer.put(TextureCoords.getTextureCoords(ImageFlipMode.NORMAL, false, true)).position(0);

		isFlipHorizon = false;
	}

	public final void init()
	{
		mFilter.init();
	}

	public final void setFlipped(boolean flipped)
	{
		if (isFlipHorizon == flipped)
		{
			return;
		}
		isFlipHorizon = flipped;
		float textureVertexCoords[] = null;
		if (isFlipHorizon)
		{
			textureVertexCoords = TextureCoords.getTextureCoords(ImageFlipMode.NORMAL, true, true);
		}
		else
		{
			textureVertexCoords = TextureCoords.getTextureCoords(ImageFlipMode.NORMAL, false, true);
		}

		// The buffer was sized from TextureCoords.TEXTURE_COORDS, so the arrays written here must
		// fit that length. position(0) rewinds for the next draw.
		mTextureBuffer.put(textureVertexCoords).position(0);
	}

	public final void setSize(int width, int height, int outwidth, int outheight)
	{
		if (mWidth == width && mHeight == height && this.outwidth == outwidth && this.outheight == outheight)
			return;

		ALog.e("VideoMagicFilter", "width = " + width + " , height " + height);
		mWidth = width;
		mHeight = height;

		this.outwidth = outwidth;
		this.outheight = outheight;

		mFilter.onOutputSizeChanged(this.outwidth, this.outheight);
		mFilter.onDisplaySizeChanged(mWidth, mHeight);
	}

	public final void drawFrame(int textureId)
	{
		mFilter.onDrawFrame(textureId, mCubeBuffer, mTextureBuffer);
	}

	/**
	 * Each field is nulled after release, so a repeated call does nothing.
	 */
	public final synchronized void release()
	{
		if (mFilter != null)
		{
			mFilter.destroy();
			mFilter = null;
		}

		if (mCubeBuffer != null)
		{
			mCubeBuffer.clear();
			mCubeBuffer = null;
		}

		if (mTextureBuffer != null)
		{
			mTextureBuffer.clear();
			mTextureBuffer = null;
		}
	}

	private GpuFilter mFilter;

	private FloatBuffer mCubeBuffer;

	private FloatBuffer mTextureBuffer;

	private int mWidth = 0;

	private int mHeight = 0;

	private boolean isFlipHorizon;

	private int outwidth = 0;

	private int outheight = 0;
}
