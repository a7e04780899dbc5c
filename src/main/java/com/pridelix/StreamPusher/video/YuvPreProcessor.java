/*
 * Turns a GPU texture frame into I420 bytes and back into a texture, with an optional handler in
 * between that receives the planes. process reads the texture into RGBA through a converter
 * sharing the surface view's EGL context. It then converts that to I420 in a pooled frame and
 * splits it into Y, U and V buffers. drawToTexture uploads those planes and renders them with a
 * YuvFilter into one texture. The plane buffers exist only after the first process, so process
 * must run before drawToTexture.
 */
package com.pridelix.StreamPusher.video;

import android.media.ImageReader;
import android.opengl.GLES20;
import android.os.Environment;
import android.view.Surface;

import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.filter.core.YuvFilter;
import com.pridelix.StreamPusher.report.StreamConfig;
import com.pridelix.StreamPusher.rtc.RenderView;
import com.pridelix.StreamPusher.rtc.TextureRgbConverter;
import com.pridelix.StreamPusher.rtc.VideoRenderer;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.sdk.SPSurfaceView;
import com.pridelix.StreamPusher.utils.ALog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public final class YuvPreProcessor {
    private VideoEncodeConfig config;
    private SPSurfaceView surfaceView;

    private int yuvSize = 0;
    private int rgbaSize = 0;
    private ByteBuffer rgbaBuffer = null;
    private TextureRgbConverter rgbConverter;
    private VideoMagicFilter renderer = null; // magic filter
    private ImageReader imageReader = null;
    private Surface surface = null;
    private YuvConvertor yuvConvertor;

    private SPManager.PreProcessHandler preProcessHandler;
    private ByteBuffer yBuffer = null;
    private ByteBuffer uBuffer = null;
    private ByteBuffer vBuffer = null;
    private int[] textures = null;
    private final RenderView.YuvUploader yuvUploader = new RenderView.YuvUploader();

    private boolean enabled = true;
    private YuvFilter filter;

    public YuvPreProcessor(VideoEncodeConfig config) {
        this.config = config;
        // For 1280x720, yuvSize is 1382400 bytes (width*height*3/2 for I420) and rgbaSize is
        // 3686400 (4 bytes per pixel).
        yuvSize = config.width * config.height * 3 / 2;
        rgbaSize = config.width * config.height * 4;
        rgbaBuffer = ByteBuffer.allocateDirect(rgbaSize);
        try {
            // Opening with mode rw creates the file if it is missing; it is closed at once, and an
            // IOException is ignored.
            File videoFile = new File(Environment.getExternalStorageDirectory(), "yuvpre.yuv");
            new RandomAccessFile(videoFile, "rw").close();
        } catch (IOException ex) {
        }

        try {
            File videoFile = new File(Environment.getExternalStorageDirectory(), "ypre.yuv");
            new RandomAccessFile(videoFile, "rw").close();
        } catch (IOException ex) {
        }
    }

    public final void setPreProcessHandler(SPManager.PreProcessHandler handler) {
        preProcessHandler = handler;
    }

    public final boolean hasPreProcessHandler() {
        return preProcessHandler != null;
    }

    public final void setSurfaceView(SPSurfaceView sv) {
        surfaceView = sv;
    }

    public final void process(VideoRenderer.RendererFrame frame) {
        // The timestamp passed on this path is the constant 0.
        convertFrame(frame.texture, frame.transform, 0);
    }

    public final int drawToTexture() {
        // The strides match the packed I420 layout built in processFrame: width for Y, and width/2
        // for U and V.
        int[] strides = new int[]{config.width, config.width / 2, config.width / 2};
        ByteBuffer[] yuvPlanes = new ByteBuffer[]{yBuffer, uBuffer, vBuffer};
        VideoRenderer.RendererFrame renderFrame = new VideoRenderer.RendererFrame();
        renderFrame.set(config.width, config.height, 0, strides, yuvPlanes, null);
        return drawYuv(renderFrame);
    }

    private void convertFrame(int texture, float[] matrix, long timestamp) {
        // rgbaBuffer is rewound before the read and again before the I420 conversion, so both
        // start at byte 0.
        rgbaBuffer.rewind();
        if (rgbConverter == null) {
            // Created on first use with the surface view's EGL context, so setSurfaceView must be
            // called before the first process.
            rgbConverter = new TextureRgbConverter(surfaceView.getEglContext(), false);
        }
        rgbConverter.convert(rgbaBuffer, config.width, config.height, config.width, texture, matrix);
        surfaceView.switchCurrent();

        if (yuvConvertor == null) {
            yuvConvertor = new YuvConvertor();
        }
        rgbaBuffer.rewind();
        Frame videoFrame = Frame.obtainFrame(yuvSize);
        videoFrame.setLimit(yuvSize);
        // The source row stride is width*4 bytes, four bytes per RGBA pixel, e.g. 5120 for width
        // 1280.
        yuvConvertor.convertABGRToYUVI420(rgbaBuffer, videoFrame.getData(),
                config.width * 4, config.width, config.height);
        videoFrame.timestamp = timestamp;
        processFrame(videoFrame);
    }

    private int drawYuv(VideoRenderer.RendererFrame frame) { // draws the YUV planes into a texture
        // Returns 0, which is not a valid GL texture name, if GL throws. The filter is created
        // once and sized to the first frame's dimensions.
        int texture = 0;
        try {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (textures == null) {
                textures = new int[3];
                for (int i = 0; i < 3; ++i) {
                    textures[i] = StreamConfig.generateTexture(GLES20.GL_TEXTURE_2D);
                }
            }
            yuvUploader.upload(textures, frame.width, frame.height, frame.yuvStrides, frame.yuvPlanes);
            if (filter == null) {
                filter = new YuvFilter();
                filter.init();
                filter.onOutputSizeChanged(frame.width, frame.height);
                filter.onDisplaySizeChanged(frame.width, frame.height);
            }
            texture = filter.drawTextures(textures);
        } catch (RuntimeException ex) {
            ALog.e("YuvPreProcessor", "drawYuv failed", ex);
        }

        return texture;
    }

    /**
     * The heap plane buffers are allocated once, then cleared and refilled for each frame; for
     * 640x480 that copies 307200 Y bytes and 76800 bytes each of U and V.
     */
    private Frame processFrame(Frame frame) {
        int width = config.width;
        int height = config.height;
        int frameSize = width * height;
        int quarter = frameSize / 4;

        if (yBuffer == null) {
            yBuffer = ByteBuffer.allocate(frameSize);
        }
        if (uBuffer == null) {
            uBuffer = ByteBuffer.allocate(quarter);
        }
        if (vBuffer == null) {
            vBuffer = ByteBuffer.allocate(quarter);
        }

        yBuffer.clear();
        uBuffer.clear();
        vBuffer.clear();
        int offset = 0;
        yBuffer.put(frame.getData(), offset, frameSize);
        offset += frameSize;
        uBuffer.put(frame.getData(), offset, quarter);
        offset += quarter;
        vBuffer.put(frame.getData(), offset, quarter);
        yBuffer.rewind();
        uBuffer.rewind();
        vBuffer.rewind();

        if (preProcessHandler != null) {
            // Arguments are width and height, then Y stride width, U and V stride width/2, rotation 0.
            preProcessHandler.handleYuvData(yBuffer, uBuffer, vBuffer, width, height, width, width / 2, 0);
            // The handler's reads move the positions: drawToTexture uploads whole planes.
            yBuffer.rewind();
            uBuffer.rewind();
            vBuffer.rewind();
        }
        return frame;
    }

    /**
     * Destroys the filter, deletes the three plane textures and releases the converter; the
     * deletes act on the GL context current on the calling thread.
     */
    public final synchronized void release() {
        if (filter != null) {
            filter.destroy();
            filter = null;
        }
        if (textures != null) {
            GLES20.glDeleteTextures(3, textures, 0);
            textures = null;
        }
        if (rgbConverter != null) {
            rgbConverter.release();
            rgbConverter = null;
        }
        if (rgbaBuffer != null) {
            rgbaBuffer.clear();
        }

        if (yBuffer != null) {
            yBuffer.clear();
            // uBuffer and vBuffer are allocated in the same processFrame call as yBuffer, so a
            // non-null yBuffer means both exist.
            uBuffer.clear();
            vBuffer.clear();
        }
    }
}
