/*
 * Native colour-conversion entry points, plus two Java helpers used by the encoder probe.
 * createTestFrame builds a synthetic frame made of a full luma plane followed by interleaved
 * chroma pairs. deinterleaveChroma splits those pairs into two separate planes.
 */
package com.pridelix.StreamPusher.video;

import java.nio.ByteBuffer;

/*
 * 色彩转换类
 */
public class YuvConvertor
{
	public native int convertABGRToI420(byte[] abgr, byte[] i420, int width, int height, int bytesPerPixel,
			int firstPixelPos, int rotateDegree);

	public native int convertABGRToYUVI420(ByteBuffer nv21, byte[] i420, int abgr, int width, int height);

	public static native int copyPlane(ByteBuffer src, int src_stride, int width, int height, ByteBuffer dst,
			int dst_stride);

	public static native int convertI420ToNV21(byte[] i420, byte[] nv21, int lenth, int rotateDegree);

	public static native int convertNV21ToI420(ByteBuffer src_y, ByteBuffer src_vu, ByteBuffer dst_y, ByteBuffer dst_u,
			ByteBuffer dst_v, int width, int height, int src_stride_y, int src_stride_vu, int dst_stride);

	public static native int convertI420ToNV12(byte[] i420, byte[] nv12, int lenth, int rotateDegree);

	public static native int convertYUVI420ToARGB(final ByteBuffer src_y,final ByteBuffer dst,  final int width, final int height);

	/**
	 * Copies the width*height luma plane, then puts the second byte of each chroma pair at offset
	 * size and the first byte at size+size/4. For NV21 input, with V before U, this gives I420
	 * order. Example with width 4 and height 2: out[8]=in[9], out[9]=in[11], out[10]=in[8],
	 * out[11]=in[10]. The output array must hold size*3/2 bytes.
	 */
	public static byte[] deinterleaveChroma(byte[] input, byte[] output, int width, int height)
	{
		int size = width * height;

		System.arraycopy(input, 0, output, 0, size);

		for (int i = 0; i < (size / 4); i++)
		{
			output[size + i] = input[size + 2 * i + 1];

			output[size + size / 4 + i] = input[size + 2 * i];
		}

		return output;
	}

	public static byte[] createTestFrame(int size)
	{
		int begin = 40;
		int range = 200;
		byte[] data = new byte[size * 3 / 2];

		for (int i = 0; i < size; ++i)
		{
			// Luma values cycle through 40..238, and the byte cast keeps the low 8 bits of values
			// above 127.
			data[i] = (byte) (begin + i % (range - 1));
		}

		// Two bytes are written per step, so size must be a multiple of 4 to keep i+1 in range.
		// For example, size 6 would reach index 9 of a 9-byte array.
		for (int i = size; i < size * 3 / 2; i += 2)
		{
			data[i] = (byte) (begin + i % range);
			data[i + 1] = (byte) (begin + (i + range / 2 - 1) % range);
		}

		return data;
	}
}
