/*
 * Mixes two 16-bit little-endian PCM byte buffers sample by sample, with a volume factor for each
 * side. mixBuffers decodes each pair of samples, lets the subclass combine them in mixSample and
 * writes the result back in the same byte order. MixMode.get picks the subclass. SUM adds and
 * clamps, COMPRESS adds and then subtracts the product over full scale, and AVERAGE halves each
 * side before adding.
 */
package com.pridelix.StreamPusher.audio.filter;

public abstract class AudioMixer
{
    
    public enum MixMode
    {
        // 叠加混合模式(先降音量再叠加)
        COMPRESS,
        // 直接相加模式
        SUM,
        // 先求平均再相加模式
        AVERAGE;

        /**
         * Each call returns a new mixer instance.
         */
        public AudioMixer get() { switch (this) { case SUM: return new SumMixer(); case AVERAGE: return new AverageMixer(); default: return new CompressMixer(); } }
    }
    
    protected abstract short mixSample(short leftData, float leftFactor, short rightData, float rightFactor);
    
    protected final byte[] mixBuffers(byte[] left, int leftPos, float leftFactor,
                                      byte[] right, int rightPos, float rightFactor,
                                      byte[] mix, int mixPos, int limit)
    { 
        int i, j;
        short data1, data2, val;
        
        // With no destination, a buffer of exactly limit bytes is made and written from index 0.
        if (mix == null)
        {
            mix = new byte[limit];
            mixPos = 0;
        }
        
        // When both factors are zero, limit silent bytes are written without reading either input.
        if (leftFactor == 0f && rightFactor == 0f)
        {
            for (i = mixPos; i < mixPos + limit; i++)
            {
                mix[i] = 0;
            }
            return mix;
        }        
        // limit is a byte count, so limit / 2 samples are mixed and an odd last byte is left as it
        // was; bytes 0x34, 0x12 decode to the sample 0x1234.
        for (i = 0; i < limit / 2; i++)
        {
            data1 = (short) ((left[(i << 1) + leftPos] & 0xFF) | (((left[(i << 1) + leftPos + 1] & 0xFF) << 8)));
            data2 = (short) ((right[(i << 1) + rightPos] & 0xFF) | (((right[(i << 1) + rightPos + 1] & 0xFF) << 8)));
            val = mixSample(data1, leftFactor, data2, rightFactor);
            j = (i << 1);
            mix[j + mixPos] = (byte) val;
            mix[j + mixPos + 1] = (byte) (val >>> 8);
        }
        
        return mix;
    }
    
    static final class SumMixer extends AudioMixer 
    {
        private SumMixer()
        {
            super();
        }

        @Override
        protected final short mixSample(short leftData, float leftFactor, short rightData, float rightFactor)
        {
            int max = Short.MAX_VALUE;
            int ret,mask = max;
            // Example: 30000 + 10000 = 40000; 40000 >> 15 is 1 and 40000 >> 31 is 0, so mask ^ 0
            // gives 32767. For -40000 the shift by 31 gives -1, and 32767 ^ -1 gives -32768.
            ret = (int)(leftData * leftFactor) + (int)(rightData * rightFactor);
            // 溢出时截断到 short 的最大或最小值
            if (((ret >> 15) ^ (ret >> 31)) != 0)
            {
                ret = mask ^ (ret >> 31);
            }
            
            return (short) ret;
        }
    }
    
    static final class CompressMixer extends AudioMixer    
    {
        private CompressMixer()
        {
            super();
        }

        @Override
        protected final short mixSample(short leftData, float leftFactor, short rightData, float rightFactor)
        {
            int max = Short.MAX_VALUE, min = Short.MIN_VALUE;
            int ret =0, tmp1, tmp2;
            
            // With both samples negative the divisor becomes -32768, so the product term is added
            // back; -16000 and -16000 give -32000 - (-7812) = -24188.
            if(leftData < 0 && rightData <0)
            {
                max = min;
            }
            
            tmp1 = (int)(leftData * leftFactor);
            tmp2 = (int)(rightData * rightFactor);
            
            // Example with factors 1: 16000 and 16000 give 32000 - 256000000 / 32767 = 32000 -
            // 7812 = 24188.
            ret = tmp1 + tmp2 - (tmp1 * tmp2) / max;
            return (short) ret;
        }
    }
    
    static final class AverageMixer extends AudioMixer    
    {
        private AverageMixer()
        {
            super();
        }

        @Override
        protected final short mixSample(short leftData, float leftFactor, short rightData, float rightFactor)
        {
            // Each scaled side is cast to short and then halved by an arithmetic shift; 20000 and
            // 20000 at factor 1 give 10000 + 10000 = 20000.
            return (short) (((short)(leftData * leftFactor) >> 1) + ((short)(rightData * rightFactor) >> 1));
        }
    }
}
