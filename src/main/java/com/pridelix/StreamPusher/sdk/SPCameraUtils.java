/*
 * Reports whether a camera supports flash from a per-index flag cached in the "ws_config"
 * preferences, and wraps opening and releasing a camera by index.
 */
package com.pridelix.StreamPusher.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;

import com.pridelix.StreamPusher.utils.ALog;

public class SPCameraUtils {
	public static String PRF_SUPPORT_FLASH_KEY = "support_flash_";
	public static final String TAG = "SPCameraUtils";

	/**
	 * 判断摄像头是否支持flash模式
	 * 
	 * @param index
	 *            指定摄像头
	 */
	public static boolean isSupportFlashMode(Context context, int index) {
		if (context == null) {
			return false;
		}
		SharedPreferences sp = context.getSharedPreferences("ws_config",
				Context.MODE_PRIVATE);
		if (sp == null) {
			return false;
		}
		// Index 1 reads key "support_flash_1"; a missing key gives -1, so only a stored 1 counts
		// as supported.
		int supportFlash = sp.getInt(PRF_SUPPORT_FLASH_KEY + index, -1);
		if (supportFlash == 1) {
			return true;
		}
		return false;
	}

	private static Camera openCamera(int cameraId) {
		Camera cam = null;
		try {
			// Before SDK 9, cameraId is ignored and the default camera opens.
			if (Build.VERSION.SDK_INT >= 9)
				cam = Camera.open(cameraId);
			else
				cam = Camera.open();
			if (cam == null) {
				ALog.e("", "Open Camera failed");
			}
		} catch (Exception e) {
			ALog.e("AndroidCamera", "Open camera failed, please reboot the device");
		}
		// Null when opening threw or failed.
		return cam;
	}

	private static void closeCamera(Camera cam) {
		if (cam != null) {
			cam.release();
		}
	}
}
