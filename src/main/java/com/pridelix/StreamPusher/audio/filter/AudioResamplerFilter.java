/*
 * Regroups incoming PCM into fixed chunks of 1024 sample frames and passes each full chunk to the
 * static AudioResampler, emitting the converted bytes as pooled frames. Partial data waits in
 * inputBuffer between calls and is copied to the front of workBuffer when a later frame completes
 * a chunk. The tail left after the last full chunk becomes the new buffered data. processFormat
 * must run first: it configures the resampler from the input format to outFormat, sizes the
 * buffers and sets the state to INITED. Until then frames pass through untouched; once INITED
 * every input frame is recycled.
 */
package com.pridelix.StreamPusher.audio.filter;

import android.util.Log;

import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.pool.PooledFrame;
import com.pridelix.StreamPusher.utils.ALog;

import java.util.Iterator;
import java.util.LinkedList;

public final class AudioResamplerFilter extends AudioFilter {

    private AudioFormat inFormat = null;

    private AudioFormat outFormat = null;

    private ResamplerState state = ResamplerState.IDLE;

    /**
     * Chunk size in bytes, recomputed in processFormat as byteWidth * channelNum * 1024.
     */
    private int chunkSize = 2048;// 默认是pcm16为例

    // 是输入的chunk数据
    private byte[] inputBuffer = null;

    private byte[] workBuffer = null;

    private byte[] outputBuffer = null;

    private int bufferedBytes = 0;// inputBuffer中已缓存的字节数

    /**
     * Converted chunks from a single processData call, returned or merged before that call ends.
     */
    private LinkedList<Frame> pendingChunks = new LinkedList<Frame>();

    /**
     * 初始化音频重采样
     */
    public AudioResamplerFilter(AudioFormat format) {
        // The argument is ignored. This fixed default holds until setOutFormat, which initFilter
        // calls with the microphone format.
        this.outFormat = new AudioFormat(44100, 1, 2);
    }

    /**
     * 外部设置目标格式
     * 
     * @param format
     */
    public final void setOutFormat(AudioFormat format) {
        if (format == null) {
            return;
        }
        // outFormat is read only in processFormat, so a new target takes effect at the next format
        // change.
        outFormat = format;
    }

    @Override
    protected final AudioFormat processFormat(AudioFormat format) {
        if (format != null && !format.isSameFormat(this.inFormat)) {
            inFormat = format;
            ALog.i(AudioResamplerFilter.class.getSimpleName(), "doFormatChanged resamle from mInFormat sampleRate : "
                    + inFormat.sampleRate + ", channelNum : " + inFormat.channelNum + ", byteWidth: "
                    + inFormat.byteWidth);
            ALog.i(AudioResamplerFilter.class.getSimpleName(), "doFormatChanged resamle to mOutFormat sampleRate : "
                    + outFormat.sampleRate + ", channelNum : " + outFormat.channelNum + ", byteWidth: "
                    + outFormat.byteWidth);

            // 重采样资源初始化
            // 此处释放和重新创建空间是为了释放自己已经申请的数据
            if (AudioResampler.isInitialized()) {
                AudioResampler.release();
            }

            AudioResampler.configure(inFormat, outFormat);

            // 计算需要输入的data大小
            chunkSize = ((inFormat.byteWidth * inFormat.channelNum)
                    << 10);

            // 初始化内存空间
            inputBuffer = new byte[chunkSize];
            // Example for 16-bit stereo: chunkSize is (2 * 2) << 10 = 4096 bytes for inputBuffer
            // and workBuffer, and outputBuffer is (2 << 10) * (2 << 2) = 16384 bytes, four times a
            // chunk.
            workBuffer = new byte[chunkSize];
            outputBuffer = new byte[(inFormat.channelNum << 10)
                    * (inFormat.byteWidth << 2)];

            // 之前缓存重置清空
            bufferedBytes = 0;
            // processData starts converting only once the buffers above exist.
            state = ResamplerState.INITED;
        }

        return format;

    }

    /*
     * 进行重采样操作
     */
    @Override
    public final Frame processData(Frame frame) {
        // Before the first format arrives, frames go downstream unchanged.
        if (state != ResamplerState.INITED) {
            return frame;
        }
        // 如果数据不够一个chunk，那么整个buff都缓存起来
        if (frame.remaining() < (chunkSize - bufferedBytes)) {
            // 不够一个chunk,暂时缓存起来
            System.arraycopy(frame.getData(), frame.getPosition(), inputBuffer, bufferedBytes, frame.remaining());
            // 增加缓存长度
            bufferedBytes += frame.remaining();
            // 将frame的偏移给移位到最后,因为全部已经拷贝走了
            frame.setPosition(frame.getPosition() + frame.remaining());
            // 放在重采样缓存后回收
            frame.recycle();
            // 缓存起来了，所以返回为空
            return null;
        }

        // 进重采样流程
        // 先把上次缓存在inputBuffer里的数据拷贝到workBuffer开头
        if (bufferedBytes > 0) {
            // 此时肯定是inputBuffer里面有缓存，则需要将inputBuffer缓存取出来放到workbuffer里面
            System.arraycopy(inputBuffer, 0, workBuffer, 0, bufferedBytes);
        }

        // 用于记录重采样后,数据的总size
        int resampledTotalSize = 0;

        int resampledSize = 0;

        // Example with a 4096-byte chunk, 3000 bytes buffered and a 6000-byte frame: the first
        // pass copies 1096 bytes and the second copies 4096. The 808 bytes left end the loop and
        // become the new buffered tail.
        while (true) {
            // 向后拼接出新的buff
            int chunkLength = workBuffer.length;
            // 每次拷贝检测frame的消耗情况，不够填满workBuffer则跳出
            if (frame.remaining() < (chunkLength - bufferedBytes)) {
                break;// 放到外层去缓存起来，否则出现越界边界
            }
            // 此处,直接将workbuff 中原始数据取出即可
            System.arraycopy(frame.getData(), frame.getPosition(), workBuffer, bufferedBytes,
                    (chunkLength - bufferedBytes));
            // 变换读取位置,用于下次循环
            frame.setPosition((frame.getPosition() + (chunkLength - bufferedBytes)));
            // 各种缓存address 的回收都是恢复原先状态
            bufferedBytes = 0;

            // 准备重采样出数据
            resampledSize = AudioResampler.convert(workBuffer, outputBuffer);

            if (resampledSize > 0) {
                // 将重采样后的数据拷贝到新的Frame里
                PooledFrame rset = PooledFrame.obtainPooled(resampledSize);
                rset.write(outputBuffer, 0, resampledSize);
                // 将获取到的rset对象直接缓存在链表中
                pendingChunks.add(rset);
                // 更新总大小
                resampledTotalSize += resampledSize;
            } else {
                Log.e(AudioResamplerFilter.class.getSimpleName(), "AudioResampler convert error");
                // After a failed conversion the chunk's bytes are already consumed and are
                // dropped, and the loop moves on to the next chunk.
                continue;
            }
        }

        // frame将剩余数据写入到input
        System.arraycopy(frame.getData(), frame.getPosition(), inputBuffer, 0, frame.remaining());// 会覆盖原先的缓冲
        bufferedBytes = frame.remaining();// 将末尾数据剩余写进去
        // 将frame的偏移给移位到最后,因为全部已经拷贝走了
        frame.setPosition(frame.getPosition() + frame.remaining());

        // 将frame进行回收
        frame.recycle();

        Frame rset = null;
        // If no chunk completed or every conversion failed, null is returned and nothing is
        // dispatched.
        if (resampledTotalSize > 0) {
            // A single chunk is returned as it is; several chunks are copied into one frame of the
            // total size and then recycled.
            if (pendingChunks.size() == 1) {
                rset = pendingChunks.get(0);
            } else if (pendingChunks.size() > 1) {
                rset = PooledFrame.obtainPooled(resampledTotalSize);
                for (Iterator<Frame> i = pendingChunks.iterator(); i.hasNext();) {
                    Frame chunk = i.next();
                    rset.write(chunk.getData(), chunk.getPosition(),
                            chunk.remaining());
                    // 临时创建的frame进行写入后即刻回收了
                    chunk.recycle();
                }

            }
            // 将缓冲list清空
            pendingChunks.clear();
        }

        return rset;
    }

    @Override
    protected final void release() {
        if (AudioResampler.isInitialized()) {
            AudioResampler.release();
            // The state returns to IDLE only when a resampler was configured, but the buffered and
            // pending data are dropped either way.
            state = ResamplerState.IDLE;
        }
        bufferedBytes = 0;
        pendingChunks.clear();
    }

    enum ResamplerState {
        IDLE, INITED
    }
}
