/*
 * Works out how many degrees clockwise camera frames must turn to look upright on the current
 * display, from the camera's mounted angle and the screen rotation. updateOrientation stores the
 * result in a static field that getOrientation reads, so readers see 90 until it is first called,
 * and after that they see the value for the last camera index passed.
 */
package com.pridelix.StreamPusher.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.pridelix.StreamPusher.utils.ALog;

public final class CameraOrientation {

	private static int orientation = 90;

	public static void updateOrientation(Context context, int cameraIndex) {
		orientation = computeOrientation(context, cameraIndex);
	}

	public static int getOrientation() {
		return orientation;
	}

	/**
	 * Description: [获取摄像头顺时针转动角度]<p>
	 * @param context
	 * @param cameraIndex
	 * @return
	 * int
	 */
	public static int computeOrientation(Context context, int cameraIndex) {
		// 获取摄像头信息
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		try {
			Camera.getCameraInfo(cameraIndex, cameraInfo);
		} catch (Exception e) {
			ALog.e("CameraEngine",
					"getCameraInfo() failed on index " + cameraIndex, e);
			// When the camera info can't be read, the index stands in for the facing value, and
			// index 1 gets a 270 mount while any other index gets 90.
			cameraInfo.facing = cameraIndex;
			cameraInfo.orientation = cameraIndex == 1 ? 270 : 90;
		}
		// 获取显示旋转角度
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int displayRotation = display.getRotation();
		int rotationDegrees = 0;
		switch (displayRotation) {
		case Surface.ROTATION_0:
			rotationDegrees = 0;
			break;
		case Surface.ROTATION_90:
			rotationDegrees = 90;
			break;
		case Surface.ROTATION_180:
			rotationDegrees = 180;
			break;
		case Surface.ROTATION_270:
			rotationDegrees = 270;
			break;
		}
		// 得到最终的视频角度
		int result;
		// Front cameras add the display rotation and back cameras subtract it, with +360 keeping
		// the back result non-negative. For example, back 90 with rotation 90 gives 0, and front
		// 270 with rotation 90 gives (270+90)%360 = 0.
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (cameraInfo.orientation + rotationDegrees) % 360;
		} else {
			result = (cameraInfo.orientation - rotationDegrees + 360) % 360;
		}
		return result;
	}

}
