/*
 * Captures microphone audio through native recorder calls. start checks RECORD_AUDIO and the
 * native init, posting event 3372 if either fails, and only then starts recording; stop stops it.
 * Captured data arrives through the static onData, which copies it into a frame from Frame's pool.
 * It passes that frame to a listener kept in a static field, so the listener last set on any
 * instance receives it.
 */
package com.pridelix.StreamPusher.audio;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.PermissionChecker;

import com.pridelix.StreamPusher.PushManager;
import com.pridelix.StreamPusher.VideoProcessor;
import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.event.ProgressEvent;
import com.pridelix.StreamPusher.utils.ALog;

import java.nio.ByteBuffer;

public class OpenSLRecorder extends VideoProcessor {
    private static FrameListener sharedListener = null;
    private volatile boolean running = false;

    public OpenSLRecorder() {
    }

    private static native boolean startRecorder();

    private static native boolean stopRecorder();

    private static native boolean initRecorder();

    /**
     * Copies size bytes into a pooled Frame starting at offset 0. Without a listener the frame
     * is not passed on.
     */
    public static void onData(ByteBuffer buffer, int size) {
        // The frame capacity is size rounded up past the next 1024 boundary, e.g. 2048 gives 3072.
        Frame frame = Frame.obtainFrame(size);
        frame.setLimit(size);
        buffer.get(frame.getData(), 0, size);
        if (sharedListener != null) {
            sharedListener.onFrame(frame);
        }
    }

    @Override
    public final void setFrameListener(VideoProcessor.FrameListener listener) {
        synchronized (this.lock) {
            // Writes the static field that onData reads, so the last call on any instance wins.
            sharedListener = listener;
            return;
        }
    }

    @Override
    public final void start() {
        ALog.d("OpenSLRecorder", "start ...");
        int permissionCheck = PermissionChecker.checkCallingOrSelfPermission(PushManager.appContext, Manifest.permission.RECORD_AUDIO);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ProgressEvent permissionEvent = ProgressEvent.create(3372);
            permissionEvent.description = "Without permission to open mic !";
            permissionEvent.post();
            return;
        }

        // startRecorder runs only after initRecorder has succeeded.
        if (!initRecorder()) {
            ProgressEvent permissionEvent = ProgressEvent.create(3372);
            permissionEvent.description = "Mic authority error";
            permissionEvent.post();
            return;
        }
        startRecorder();
    }

    @Override
    public final void stop() {
        ALog.d("OpenSLRecorder", "stop ... ");

        stopRecorder();
    }

}
