/*
 * Hardware video encoder that feeds a MediaCodec through its input surface and hands encoded
 * frames to listeners. Frames arrive from a sink and are queued. On each pass, encodeFrame
 * finishes GL setup, applies a pending bitrate, drains encoded output, and then renders one queued
 * frame onto the input surface. It does that either by uploading raw I420 planes or by drawing a
 * shared-context texture through a filter. onStart builds the codec and EGL surface and onStop
 * tears them down, both under codecLock. Drained output is parsed for start codes and NAL types to
 * drop parameter-set-only output, hold back frames until a key frame, and flag key frames.
 */
package com.pridelix.StreamPusher.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;

import com.pridelix.StreamPusher.Encoder;
import com.pridelix.StreamPusher.VideoProcessor;
import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.event.ProgressEvent;
import com.pridelix.StreamPusher.report.StreamConfig;
import com.pridelix.StreamPusher.rtc.EglHelper;
import com.pridelix.StreamPusher.rtc.EglSurface;
import com.pridelix.StreamPusher.rtc.RenderView;
import com.pridelix.StreamPusher.rtc.TextureDrawer;
import com.pridelix.StreamPusher.rtc.VideoRenderer;
import com.pridelix.StreamPusher.sdk.SPSurfaceView;
import com.pridelix.StreamPusher.utils.ALog;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class SurfaceVideoEncoder extends Encoder {

    private MediaCodec codec = null;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private Surface inputSurface;
    private SPSurfaceView surfaceView = null;
    private VideoEncodeConfig config = null;
    private ByteBuffer[] outputBuffers = null;
    private EglSurface eglCore;
    private TextureDrawer drawer;
    /**
     * Set by start and cleared by the first encodeFrame that finds a codec, so GL setup runs on
     * the encoder thread with the EGL surface current.
     */
    private boolean pendingStart = false;
    private VideoMagicFilter filter = null;

    /**
     * Filled by frameListener and polled by encodeFrame; the lock-free queue lets both sides run
     * without locking.
     */
    protected ConcurrentLinkedQueue frameQueue = null;
    private ByteBuffer yBuffer = null;
    private ByteBuffer uBuffer = null;
    private ByteBuffer vBuffer = null;
    /**
     * Three GL textures for Y, U and V, created on the first drawYuv and deleted in onStop.
     */
    private int[] textures = null;
    private final RenderView.YuvUploader uploader = new RenderView.YuvUploader();

    private Object codecLock = new Object();

    /**
     * Only stores its arguments and creates the queue; the codec and GL objects are built later in
     * onStart and encodeFrame.
     */
    public SurfaceVideoEncoder(VideoEncodeConfig config, SPSurfaceView surfaceView) {
        threadName = "VideoSurfaceEncoder";
        this.config = config;
        this.surfaceView = surfaceView;
        frameQueue = new ConcurrentLinkedQueue();
    }

    @Override
    public final synchronized boolean isReady() {
        // Answers by building a HardwareVideoEncoder on the same config and asking it; no codec of
        // this class is created here.
        return new HardwareVideoEncoder(config).isReady();
    }

    @Override
    public final synchronized void start() {
        ALog.d("VideoSurfaceEncoder", "start ...");
        pendingStart = true; // set up GL state on the encoder thread.
        super.start();
    }

    @Override
    public final synchronized void stop() {
        super.stop();
        // Detached after the base stop so no new frames are queued. Frames still queued are taken
        // out, their renderer frames released and the frames returned to the pool.
        if (sink != null) {
            sink.setFrameListener(null);
        }
        Frame frame;
        while ((frame = (Frame) frameQueue.poll()) != null) {
            VideoRenderer.RendererFrame rendererFrame = (VideoRenderer.RendererFrame) frame.extra;
            if (rendererFrame != null) {
                VideoRenderer.releaseFrame(rendererFrame);
            }
            frame.recycle();
        }
    }

    /**
     * Returns the codec's buffer index or status code. On IllegalStateException it logs, posts
     * sticky progress event 3345 after 2000 ms and returns -1, which equals
     * MediaCodec.INFO_TRY_AGAIN_LATER, so drainOutput stops as if no output were ready.
     */
    private int dequeueOutput(long timeoutUs) {
        int index = -1;
        try {
            index = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
        } catch (IllegalStateException exception) {
            ALog.e("VideoSurfaceEncoder", "dequeueOutputBuffer Exception ", exception);
            ProgressEvent event = ProgressEvent.create(3345);
            event.description = "Mic launch failed";
            event.delayBy(2000L).postSticky();
        }

        return index;
    }

    @Override
    protected final void onStart() {
        ALog.d("VideoSurfaceEncoder", "createCodec ...");
        MediaFormat format;
        if (config.codecType == 0) {
            format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    config.width, config.height);
        } else {
            format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC,
                    config.width, config.height);
        }
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, config.frameRate);
        // COLOR_FormatSurface means frames come through the input surface rather than input
        // buffers; an I-frame interval of 1 asks for a key frame every second.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        // codecLock guards codec creation and teardown. A second onStart while a codec exists returns
        // without rebuilding.
        synchronized (codecLock) {
            if (codec != null) {
                return;
            }
            try {
                if (config.codecType == 0) {
                    codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                } else {
                    codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC);
                }
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                // With textureInput, the EGL context is shared with the surface view so its
                // textures can be drawn here. Otherwise a standalone context is used for the YUV
                // uploads.
                if (config.textureInput) {
                    EglSurface.EglContextConfig eglContextConfig =
                            (EglSurface.EglContextConfig) surfaceView.getEglContext();
                    eglCore = new EglSurface(eglContextConfig, EglHelper.CONFIG_RECORDABLE);
                } else {
                    eglCore = new EglSurface(null, EglHelper.CONFIG_RECORDABLE);
                }
                // createInputSurface must come after configure and before start, as MediaCodec
                // requires; the EGL surface wraps it so that swapBuffers submits a frame to the
                // encoder.
                inputSurface = codec.createInputSurface();
                eglCore.setSurface(inputSurface);

                drawer = new TextureDrawer();

                codec.start();
                codec.getInputBuffers();
                // Cached for index lookups in drainOutput and refreshed there when the codec
                // reports INFO_OUTPUT_BUFFERS_CHANGED.
                outputBuffers = codec.getOutputBuffers();
            } catch (Exception ex) {
                ALog.e("VideoSurfaceEncoder", "MediaCodec.createEncoderByType Exception ", ex);
                if (codec != null) {
                    codec.release(); // a later start builds a new codec
                    codec = null;
                }
                ProgressEvent event = ProgressEvent.create(3343);
                event.description = "create video encoder exception";
                event.post();
            }
        }
    }

    @Override
    protected final void onStop() {
        // Releases the codec first, then the filter, drawer, textures and EGL surface, and the
        // input surface last. Each step is skipped when its field is null, so a repeated call or a
        // call after a failed start releases nothing twice.
        ALog.d("VideoSurfaceEncoder", "releaseCodec ...");
        synchronized (codecLock) {
            if (codec != null) {
                try {
                    codec.stop();
                    codec.release();
                } catch (Exception ex) {
                    ALog.e("VideoSurfaceEncoder", "stop exception ", ex);
                }
                codec = null;
            }

            if (filter != null) {
                filter.release();
                filter = null;
            }

            if (drawer != null) {
                drawer.release();
                drawer = null;
            }

            if (textures != null) {
                // glDeleteTextures acts on whatever GL context is current on the calling thread.
                GLES20.glDeleteTextures(3, textures, 0);
                textures = null;
            }

            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }

            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }
        }
    }

    @Override
    protected final void onBitrateChange(int bitrate) {
        super.onBitrateChange(bitrate);
        config.bitrate = bitrate;
        setInitialized();
    }

    @Override
    protected final void encodeFrame() {
        // A failed start (3343) left no codec: wait for stop(), as on an empty queue.
        if (codec == null) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // ignore
            }
            return;
        }
        // First pass after start: make the EGL surface current and allow byte-aligned rows, so
        // width/2 chroma planes of any width upload correctly. Then build the filter once, and
        // only after that attach frameListener, so no frame is queued before GL is ready.
        if (pendingStart) {
            eglCore.makeCurrent();
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            if (filter == null) {
                filter = new VideoMagicFilter(config);
                filter.init();
                filter.setSize(config.width, config.height, config.width, config.height);
            }
            if (sink != null) {
                frameListener.ready = config.textureInput;
                sink.setFrameListener(frameListener);
            }
            pendingStart = false;
        }
        // initialized acts here as a pending-bitrate flag: setParameters pushes config.bitrate to
        // the running codec, then the flag is cleared so each change is sent once.
        if (initialized) {
            if (Build.VERSION.SDK_INT >= 19) {
                final Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, config.bitrate);
                codec.setParameters(params);
            } else {
                ALog.i("VideoSurfaceEncoder", "Ignore adjust video bitrate,This functionality is only available on Android API 19+");
            }
            initialized = false;
        }

        // Output is drained before the queue is polled, so encoded data keeps flowing even while
        // no input arrives.
        drainOutput();
        Frame videoFrame = (Frame) frameQueue.poll();
        if (videoFrame == null) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // ignore
            }
            return;
        }
        // Without textureInput the frame holds raw I420 bytes. With it, extra holds a
        // renderer frame whose textures are drawn and then released.
        if (!config.textureInput) {
            videoFrame = processFrame(videoFrame);
        } else {
            VideoRenderer.RendererFrame renderFrame = (VideoRenderer.RendererFrame) videoFrame.extra;
            drawByFilter(renderFrame);
            VideoRenderer.releaseFrame(renderFrame);
        }
        // The frame goes back to the pool once its bytes or textures have been drawn.
        videoFrame.recycle();
    }

    /**
     * Collects every output buffer that is ready into one pooled frame of width*height bytes, e.g.
     * 921600 for 1280x720. The first dequeue waits up to 2000 microseconds and later ones do not
     * wait; the loop ends on a negative status, which is handled after it.
     */
    private void drainOutput() {
        int sizeLimit = config.width * config.height;
        Frame videoFrame = Frame.obtainFrame(sizeLimit);
        byte[] buffer = videoFrame.getData();
        int numBytesEncoded = 0;

        int index = dequeueOutput(2000L);
        while (index >= 0) {
            ByteBuffer outputBuffer = outputBuffers[index];
            outputBuffer.position(bufferInfo.offset);
            // Chunks are appended at numBytesEncoded, so codec config and frame data drained in
            // one call end up in one frame.
            outputBuffer.get(buffer, numBytesEncoded, bufferInfo.size);
            numBytesEncoded += bufferInfo.size;
            try {
                codec.releaseOutputBuffer(index, false);
            } catch (IllegalStateException ex) {
                ALog.e("VideoSurfaceEncoder", "releaseOutputBuffer Exception ", ex);
            }
            index = dequeueOutput(0);
        }

        if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            outputBuffers = codec.getOutputBuffers();
        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            ALog.e("VideoSurfaceEncoder", codec.getOutputFormat().toString());
        }

        // The limit marks how many bytes of the pooled array are valid; an empty drain simply
        // returns the frame to the pool.
        videoFrame.setLimit(numBytesEncoded);
        if (numBytesEncoded == 0) {
            videoFrame.recycle();
            return;
        }

        int type = -1;
        boolean containsHeader = false;
        // Check whether the data starts with a 0x00000001 or 0x000001 start code
        if (buffer[0] == 0 && buffer[1] == 0 && buffer[2] == 0 && buffer[3] == 1) {
            if (config.codecType == 0) {
                // H.264 keeps the NAL type in the low five bits, e.g. 0x65 & 0x1F = 5. For HEVC
                // the whole first header byte is kept and compared below.
                type = buffer[4] & 0x1F;
            } else {
                type = buffer[4] & 0xFF;
            }
            containsHeader = true;
        } else if (buffer[0] == 0 && buffer[1] == 0 && buffer[2] == 1) {
            if (config.codecType == 0) {
                type = buffer[3] & 0x1F;
            } else {
                type = buffer[3] & 0xFF;
            }
            containsHeader = true;
        }
        // Output without a start code is reported as progress event 3345 and dropped.
        if (!containsHeader) {
            ALog.e("VideoSurfaceEncoder", "NAL units are not preceeded by 0x00000001");
            ProgressEvent event = ProgressEvent.create(3345);
            event.description = "Video encoding failed";
            event.post();
            videoFrame.recycle();
            return;
        }

        // started means waiting for a key frame, and while it is true output is dropped below. For
        // H.264, a first NAL of type 7 or 8 is dropped without clearing the flag, and type 5
        // clears it. For HEVC, a parameter-set header under 75 bytes is dropped, while a larger
        // one, 0x26 or 0x28 clears the flag.
        if (config.codecType == 0) {
            if (type == 7 || type == 8) {
                ALog.d("VideoSurfaceEncoder", "SPS or PPS present in the stream.");
                videoFrame.recycle();
                return;
            } else if (type == 5) {
                started = false;
            }
        } else {
            if (type == 0x40 || type == 0x42 || type == 0x44) {
                ALog.d("VideoSurfaceEncoder", "SPS or PPS present in the stream.");
                if (numBytesEncoded < 75) {
                    videoFrame.recycle();
                    return;
                }
                started = false;
            } else if (type == 0x26 || type == 0x28) {
                started = false;
            }
        }
        if (started) {
            ALog.d("VideoSurfaceEncoder", "waiting key frame");
            videoFrame.recycle();
            return;
        }

        // kind is 1 for key frames. For HEVC, 0x26, 0x28 and 0x2A count, and so does 0x40 when the
        // output is over 80 bytes. For example, a 78-byte 0x40 output passes the 75-byte check yet
        // gets kind 0, while a 120-byte one gets kind 1.
        if (config.codecType == 0) {
            videoFrame.kind = type == 5 ? 1 : 0;
        } else {
            videoFrame.kind = (type == 0x26 || (type == 0x40 && numBytesEncoded > 80)
                    || type == 0x28 || type == 0x2A) ?
                    1 : 0;
        }
        // Timestamps come from elapsedMillis at drain time; the queued source frame's own
        // timestamp is not carried over.
        videoFrame.timestamp = elapsedMillis();
        // recordListener receives each frame before listener.
        if (recordListener != null) {
            recordListener.onFrame(videoFrame);
        }
        if (listener != null) {
            listener.onFrame(videoFrame);
        }
    }

    /**
     * Splits an I420 buffer laid out as Y, then U, then V into direct plane buffers and draws
     * them. For 640x480 that is a 307200-byte Y plane and two 76800-byte chroma planes, 460800
     * bytes read in all. The plane buffers are allocated once and reused, so config.width and
     * config.height must stay fixed while running.
     */
    private Frame processFrame(Frame frame) {
        int width = config.width;
        int height = config.height;
        int frameSize = width * height;
        int quarter = frameSize / 4;

        if (yBuffer == null) {
            yBuffer = ByteBuffer.allocateDirect(frameSize);
        }
        if (uBuffer == null) {
            uBuffer = ByteBuffer.allocateDirect(quarter);
        }
        if (vBuffer == null) {
            vBuffer = ByteBuffer.allocateDirect(quarter);
        }

        int offset = 0;
        yBuffer.put(frame.getData(), offset, frameSize);
        offset += frameSize;
        uBuffer.put(frame.getData(), offset, quarter);
        offset += quarter;
        vBuffer.put(frame.getData(), offset, quarter);
        // rewind returns each plane to position 0 after filling, so the upload reads from the
        // start and the next frame's put writes from the start.
        yBuffer.rewind();
        uBuffer.rewind();
        vBuffer.rewind();

        int[] yuvStrides = new int[]{width, width / 2, width / 2};
        ByteBuffer[] yuvPlanes = new ByteBuffer[]{yBuffer, uBuffer, vBuffer};
        VideoRenderer.RendererFrame renderFrame = new VideoRenderer.RendererFrame();
        renderFrame.set(width, height, 0, yuvStrides, yuvPlanes, null);
        drawYuv(renderFrame); // frame drawing to surface
        return frame;
    }

    // draw yuv data
    private void drawYuv(VideoRenderer.RendererFrame frame) {
        // Uploads the three planes into textures created on first use, draws them over the full
        // encoder size and swaps, which submits one frame. A GL RuntimeException is logged and
        // that frame is skipped.
        try {
            eglCore.makeCurrent();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (textures == null) {
                textures = new int[3];
                for (int i = 0; i < 3; ++i) {
                    textures[i] = StreamConfig.generateTexture(GLES20.GL_TEXTURE_2D);
                }
            }

            uploader.upload(textures, frame.width, frame.height, frame.yuvStrides, frame.yuvPlanes);
            drawer.draw(textures, frame.transform, 0, 0, config.width, config.height);
            eglCore.swapBuffers();
        } catch (RuntimeException ex) {
            ALog.e("VideoSurfaceEncoder", "drawYuv failed", ex);
        }
    }

    // draw the texture frame through the filter onto the encoder surface
    private void drawByFilter(VideoRenderer.RendererFrame f) {
        try {
            // Two draws per frame, sourceTexture and then texture, followed by one swap that
            // submits the surface contents to the encoder.
            filter.drawFrame(f.sourceTexture);
            // setSize runs between the two draws, resetting the filter to the encoder size before
            // the second draw.
            filter.setSize(config.width, config.height, config.width, config.height);
            filter.drawFrame(f.texture);
            eglCore.swapBuffers();
        } catch (RuntimeException ex) {
            ALog.e("VideoSurfaceEncoder", "drawByFilter failed", ex);
        }
    }

    /**
     * Only queues the frame; all GL and codec work stays in encodeFrame on the encoder thread.
     */
    private VideoProcessor.FrameListener frameListener = new VideoProcessor.FrameListener() {
        @Override
        public final void onFrame(Frame f) {
            frameQueue.offer(f);
        }
    };
}
