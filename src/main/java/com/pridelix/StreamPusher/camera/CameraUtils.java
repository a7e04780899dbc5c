/*
 * Camera helpers that pick a preview size near a target aspect ratio, derive an output width for a
 * resolution preset, and turn a touch point into a rotated focus area. Preset widths come from a
 * lazily built table that maps resolution enum ordinals to 1–5, with 0 for constants not listed
 * there.
 */
package com.pridelix.StreamPusher.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.pridelix.StreamPusher.PreviewSize;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.utils.ALog;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Description: [摄像头相关工具类]<p>
 */
public final class CameraUtils {

	/**
	 * Keeps sizes whose height is at least the preset's getWidth() value and sorts them by
	 * width/height ratio, then width, then height, walking upward. Among ratios not above the
	 * target it ends on the smallest width of the highest such ratio, and at the first ratio above
	 * the target it keeps whichever of the two is nearer. With target 1.778 and ratios 1.333,
	 * 1.778 and 1.8, the 1.778 size wins because its distance 0 is not larger than 0.022.
	 */
	public static PreviewSize findSuitablePreviewSize(Context context, Camera.Parameters parameters, SPManager.VideoResolution resolution, SPManager.VideoRatio ratio) {
		
		if (context == null) {
			return null;
		}
		
		ALog.i("CameraUtils", "getSuitableResolution request ratio is :" + ratio);
		
		// 根据画面比例获取画面长宽比
		final float bestRatio = (ratio == SPManager.VideoRatio.RATIO_4_3) ? 4f / 3f
				: 16f / 9f;
		
		// 所有支持的分辨率
		final List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
		
		// 判断最为接近的分辨率
		Iterator<Camera.Size> iterator = previewSizes.iterator();
		final HashMap<PreviewSize, Float> sizeRatios = new HashMap<PreviewSize, Float>();
		Camera.Size option;
		while (iterator.hasNext()) {
			option = iterator.next();
			if (option.height >= resolution.getWidth()) {
				sizeRatios.put(new PreviewSize(option.width, option.height),
						(float) option.width / (float) option.height);
			}
		}
		
		// The comparator looks each key's ratio up in sizeRatios, so any key put into the TreeMap
		// must already be in that map, which is why the fallback below adds to sizeRatios before
		// putAll.
		final TreeMap<PreviewSize, Float> sortedSizeRatios = new TreeMap<PreviewSize, Float>(new Comparator() {
			public int compare(Object arg0, Object arg1) {
				PreviewSize ps = (PreviewSize)arg0;
				PreviewSize ps1 = (PreviewSize)arg1;
				int v;
				v = sizeRatios.get(ps).compareTo(sizeRatios.get(ps1));
				if (v != 0) {
					return v;
				}
				v = new Integer(ps.width).compareTo(ps1.width);
				if (v != 0) {
					return v;
				}
				return new Integer(ps.height).compareTo(ps1.height);
			}
		});
		sortedSizeRatios.putAll(sizeRatios);
		
		Map.Entry<PreviewSize, Float> matchedEntry = null;
		for (Map.Entry<PreviewSize, Float> currentEntry : sortedSizeRatios.entrySet()) {
			if (matchedEntry == null) {
				matchedEntry = currentEntry;
				continue;
			}
			// 当前尺寸比例大于目标比例
			if (currentEntry.getValue() - bestRatio > 0) {
				// 取离目标比例近的
				if (Math.abs(matchedEntry.getValue() - bestRatio) > Math
						.abs(currentEntry.getValue() - bestRatio)) {
					matchedEntry = currentEntry;
				}
				break;
			}
			if (!(currentEntry.getValue().equals(matchedEntry.getValue())))
				matchedEntry = currentEntry;
		}
		
		// If no size passes the height filter, every supported size is added and the last entry is
		// chosen: the widest ratio, then the largest width. An empty size list still ends in null.
		if (matchedEntry == null) {
			for (Camera.Size size : previewSizes) {
				sizeRatios.put(new PreviewSize(size.width, size.height), (float) size.width
						/ (float) size.height);
			}
			sortedSizeRatios.putAll(sizeRatios);
			matchedEntry = sortedSizeRatios.lastEntry();
		}
				
		if (matchedEntry == null) {
			ALog.e("CameraUtils", " not found Suitable Resolution !");
			return null;
		}
		ALog.i("CameraUtils", "Suitable Resolution : " + matchedEntry.getKey());
		return matchedEntry.getKey();
	}
	
	/**
	 * Presets 360p–720p get fixed widths per ratio (16:9: 640, 848, 960, 1280; otherwise 480, 640,
	 * 720, 960). Any other preset, whether index 5 or an unmapped 0, scales getWidth() by the
	 * screen's long side over its short side.
	 */
	public static int getCorrectWidth(Context context, SPManager.VideoResolution resolution, SPManager.VideoRatio ratio) {
		
		if (null == context) return 0;
		
		int width = -1;
		if (ratio == SPManager.VideoRatio.RATIO_16_9) {
			switch (getResolutionIndexMap()[resolution.ordinal()]) {
			case 1:
				width = 640;
				break;
			case 2:
				width = 848;
				break;
			case 3:
				width = 960;
				break;
			case 4:
				width = 1280;
				break;
			}
		} else {
			switch (getResolutionIndexMap()[resolution.ordinal()]) {
			case 1:
				width = 480;
				break;
			case 2:
				width = 640;
				break;
			case 3:
				width = 720;
				break;
			case 4:
				width = 960;
				break;
			}
		}
		
		if (width > 0) {
			ALog.i("CameraUtils", "getCerrectWidth retquest is :" + resolution + " ,return :" + width);
			return width;
		}
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidth = 0;
        if (dm.heightPixels > dm.widthPixels) {
            screenWidth = resolution.getWidth() * dm.heightPixels / dm.widthPixels;
        } else {
            screenWidth = resolution.getWidth() * dm.widthPixels / dm.heightPixels;
        }
        // Rounds down to a multiple of 8: 400 on a 1920x1080 screen gives 400*1920/1080 = 711,
        // then 704.
        screenWidth =  (screenWidth >> 3) << 3;
        ALog.i("CameraUtils", "getCerrectWidth retquest is :" + resolution + " ,return :" + screenWidth);
        return screenWidth;
	}
	
	/**
	 * Limits x to the range from min to max, with both bounds inclusive.
	 */
	private static int clamp(int x, int min, int max) {
		if (x > max) {
			return max;
		}
		if (x < min) {
			return min;
		}
		return x;
	}
	
	/**
	 * x and y are fractions of the view, mapped onto the camera's -1000..1000 area coordinates.
	 * The center is clamped to ±900 so the 200-wide square never leaves that range; for example, x
	 * 0.98 gives 960, which is clamped to 900, giving left 800 and right 1000.
	 */
	public static Rect getFocusRect(Context context, float x, float y, float yx) {
		
		// 1、计算摄像区域位置
        int focusAreaSize = 200;
        int centerX = clamp((int) (x * 2000.0f - 1000.0f), -1000 + focusAreaSize / 2, 1000 - focusAreaSize / 2);
        int centerY = clamp((int) (y * 2000.0f - 1000.0f), -1000 + focusAreaSize / 2, 1000 - focusAreaSize / 2);
        
        RectF rect = new RectF(centerX - focusAreaSize / 2, centerY - focusAreaSize / 2, centerX + focusAreaSize / 2,  centerY + focusAreaSize / 2);
        
        // 2、计算旋转角度（其余情况保持 270）
        int rotation = 270;
        Matrix matrix = new Matrix();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);  
        final int displayRotation = windowManager.getDefaultDisplay().getRotation();  
        switch(displayRotation)  
		{  
		case Surface.ROTATION_90:  
			rotation = 0;  
		    break;  
		case Surface.ROTATION_180:  
		    rotation = 90;  
		    break;  
		case Surface.ROTATION_270:  
		    rotation = 180;  
		    break;  
		}
        // The rotation is about the origin, which is the area's center, so the rotated square
        // stays within ±1000. ROTATION_0 keeps the default of 270.
        matrix.postRotate(rotation);
        
        // 旋转坐标
        RectF rotated = new RectF(rect);
        matrix.mapRect(rotated);
        return new Rect(Math.round(rotated.left), Math.round(rotated.top),
        		Math.round(rotated.right), Math.round(rotated.bottom));
	}
	
	/** <p>分辨率索引列表</p> */
	private static int[] resolutionIndexMap;
	/**
	 * 分辨率自适应列表映射
	 */
	private static int[] getResolutionIndexMap() {
		// Built once and then cached; concurrent first calls may each build an identical array.
		if (resolutionIndexMap != null) {
			return resolutionIndexMap;
		}
		int[] arr = new int[SPManager.VideoResolution.values().length];
		// Each slot is set inside its own guard, so a constant that is absent at run time leaves
		// only its own slot at 0.
		try {
			arr[SPManager.VideoResolution.VIDEO_RESOLUTION_360P.ordinal()] = 1;
		} catch (NoSuchFieldError nofield) {
		}
		try {
			arr[SPManager.VideoResolution.VIDEO_RESOLUTION_480P.ordinal()] = 2;
		} catch (NoSuchFieldError nofield) {
		}
		try {
			arr[SPManager.VideoResolution.VIDEO_RESOLUTION_540P.ordinal()] = 3;
		} catch (NoSuchFieldError nofield) {
		}
		try {
			arr[SPManager.VideoResolution.VIDEO_RESOLUTION_720P.ordinal()] = 4;
		} catch (NoSuchFieldError nofield) {
		}
		try {
			arr[SPManager.VideoResolution.VIDEO_RESOLUTION_CUSTOM.ordinal()] = 5;
		} catch (NoSuchFieldError nofield) {
		}
		resolutionIndexMap = arr;
		return resolutionIndexMap;
	}
}
