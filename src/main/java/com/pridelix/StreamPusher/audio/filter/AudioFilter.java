/*
 * Base class for one stage of the audio filter graph: each filter receives data through its
 * FilterCallback and forwards results to its own FilterChain output pipe. The callback drops null
 * input, recycles empty frames and hands the rest to processData, then dispatches any non-null
 * result. A null result means the subclass kept or recycled the frame, so nothing is sent on.
 * Formats pass through processFormat before reaching downstream listeners. An end with release set
 * releases the subclass first and then finishes the output pipe.
 */
package com.pridelix.StreamPusher.audio.filter;

import com.pridelix.StreamPusher.pool.Frame;

public abstract class AudioFilter
{
    /**
     * 过滤器回调接口
     */
    private FilterListener callback = new FilterCallback();
    
    /**
     * 过滤器输出管道
     */
    protected FilterChain outputPipe;
    
    public AudioFilter() {
        this.outputPipe = new FilterChain();
    }
    
    public final FilterListener getCallback()
    {
        return callback;
    }
    
    public final FilterChain getOutputPipe()
    {
        return outputPipe;
    }
    
    protected abstract AudioFormat processFormat(AudioFormat format);
    
    protected abstract Frame processData(Frame data);
    
    protected abstract void release();
    
    /**
     * 内部回调实现类
     */
    final class FilterCallback extends FilterListener
    {
        private AudioFilter filter = AudioFilter.this;
        
        @Override
        public final void onData(Object data)
        {
            Frame frame = (Frame) data;
            if (frame == null)
            {
                return;
            }
            
            //判断输入帧可用性
            if (frame.remaining() <= 0)
            {
                frame.recycle();
                return;
            }
            
            //交由子类处理，返回空则不向下分发
            Frame ret = filter.processData(frame);
            
            //判断输出帧可用性
            if (ret != null)
            {
                filter.outputPipe.dispatchData(ret);
            }
        }
        
        @Override
        public final void onEnd(boolean release)
        {
            // An end without release is ignored here and not passed downstream.
            if (release)
            {
                filter.release();
                filter.outputPipe.finish(true);
            }
        }
        
        @Override
        public final void onConfigure(Object format)
        {
            filter.outputPipe.configure(filter.processFormat((AudioFormat) format));
        }
    }
}
