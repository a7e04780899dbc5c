package com.pridelix.StreamPusher.audio.filter;

import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.pool.PooledFrame;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Description: [音频缓冲区]<p>
 */
public final class AudioBuffer {

	// 缓存音频数据的队列
	private ArrayBlockingQueue<Frame> queue;

	/**
	 * Description: [构造一个空的audioBuffer]<p>
	 */
	public AudioBuffer(){
		// Holds at most 10 frames. push blocks while the queue is full.
		this.queue = new ArrayBlockingQueue<Frame>(10);
	}

	
	public final void push(Frame frame, boolean isBlork) {
		
		// 对于null帧，丢弃不处理
		if (frame == null) {
			return;
		}
		// 对于空帧，释放帧
		if (frame.remaining() == 0) {
			// Empty frames go back to the pool here instead of taking a queue slot.
			frame.recycle();
			return;
		}
		// 添加buffer
		try {
			queue.put(frame);
		} catch (InterruptedException e) {
			// If interrupted while waiting for space, the frame is not queued but recycled, and the
			// interrupt is kept for the caller.
			e.printStackTrace();
			frame.recycle();
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Description: [从Buffer中取数据]<p>
	 * @param reading 
	 * @return
	 * Frame
	 */
	public final Frame pull(int reading) {
		// This peeks rather than polls, so a frame stays queued until it is fully consumed. Later
		// pulls resume at its stored position.
		Frame frame = queue.peek();

		// buffer没有数据则直接返回
		if (frame == null) {
			return null;
		}

		// 这就是将要读取的数据
		final int n = reading;
		Frame pooled = PooledFrame.obtainPooled(reading);
		// 将buffer中的帧数据读取到输出帧
		while (frame != null) {
			int remaining = frame.remaining();
			// Example: with reading 100, a 300-byte frame gives 100 bytes and keeps 200, starting
			// at position+100.
			if (remaining > reading) {
				pooled.write(frame.getData(), frame.getPosition(), reading);
				frame.setPosition(frame.getPosition() + reading);
				break;
			} else if (remaining >= reading) {
				pooled.write(frame.getData(), frame.getPosition(), reading);
				queue.poll();
				frame.recycle();
				break;
			} else {
				reading -= frame.remaining();
				pooled.write(frame.getData(), frame.getPosition(),
						frame.remaining());
				queue.poll();
				frame.recycle();
			}
			frame = queue.peek();
		}
		// If the queue runs dry first, the rest of the requested bytes are silence.
		while (pooled.remaining() < n) pooled.putZero(0);
		return pooled;
	}
	/**
	 * Description: [清空缓冲区]<p>
	 * void
	 */
	public final void clear(){
		this.queue.clear();
	}
}
