package com.pridelix.StreamPusher.rtc;

import android.hardware.Camera;

import com.pridelix.StreamPusher.utils.ALog;

/**
 * Camera device names, e.g. "Camera 1, Facing front, Orientation 270", as CameraCapturer.create
 * accepts them.
 */
public final class CameraNameProvider {
    private static final String TAG = "CameraNameProvider";

    /**
     * The name of the first camera with the given facing (0 back, 1 front), or null.
     */
    public static String getCameraName(int facing) {
        int index = indexOf(facing);
        return index < 0 ? null : getNameOfIndex(index);
    }

    /**
     * The index of the first camera with the given facing, or -1.
     */
    static int indexOf(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            if (getInfo(i, info) && info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The name of camera index, or null when its information cannot be read.
     */
    static String getNameOfIndex(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        return getInfo(index, info) ? nameOf(index, info) : null;
    }

    private static boolean getInfo(int index, Camera.CameraInfo info) {
        try {
            Camera.getCameraInfo(index, info);
            return true;
        } catch (RuntimeException e) {
            ALog.e(TAG, "getCameraInfo failed on index " + index, e);
            return false;
        }
    }

    private static String nameOf(int index, Camera.CameraInfo info) {
        return "Camera " + index + ", Facing "
                + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
                + ", Orientation " + info.orientation;
    }
}
