/*
 * Wraps MediaProjectionShot behind a capturing flag so only one capture runs at a time, and relays
 * its callbacks to an outside listener. startCapture refuses while a capture is under way or below
 * Android 5.0. Otherwise it registers itself as the inner listener and starts the capture. Finish
 * or error clears the inner listener and the flag, so the next start is accepted.
 */
package com.pridelix.StreamPusher.screen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import com.pridelix.StreamPusher.sdk.SPScreenShot;
import com.pridelix.StreamPusher.utils.ALog;

/*
 * 返回true表示可以截屏,false表示不能继续截屏
 */
public class ScreenShot implements SPScreenShot.ScreenCaptureListener {

    private MediaProjectionShot mediaProjectionShot = null;
    private SPScreenShot.ScreenCaptureListener captureListener = null;
    private boolean capturing = false;

    public ScreenShot(Context context) {
        mediaProjectionShot = new MediaProjectionShot(context);
    }

    /**
     * Returns true only when a capture was started; false means one is already running or the
     * platform lacks MediaProjection.
     */
    public final boolean startCapture(Intent intent) {
        if (capturing)
            return false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ALog.i("ScreenShot", "unsurpport MediaProjection screenshot below android platform 5.0");
            return false;
        }
        // Registered before starting so the will-start callback from the inner startCapture is
        // relayed.
        mediaProjectionShot.setCaptureListener(this);
        mediaProjectionShot.startCapture(intent);
        // Set only after the inner start returns, so an exception there leaves the flag false.
        capturing = true;
        return true;
    }

    public final void setCaptureListener(SPScreenShot.ScreenCaptureListener captureListener) {
        this.captureListener = captureListener;
    }

    @Override
    public void onScreenCaptureWillStart() {
        if (captureListener != null)
            captureListener.onScreenCaptureWillStart();
    }

    @Override
    public void onScreenCaptured(final Bitmap bitmap) {
        if (captureListener != null)
            captureListener.onScreenCaptured(bitmap);
    }

    @Override
    public void onScreenCaptureFinish() {
        mediaProjectionShot.setCaptureListener(null);
        if (captureListener != null)
            captureListener.onScreenCaptureFinish();
        mediaProjectionShot.setCaptureListener(null);
        // Clearing the flag lets the next startCapture proceed.
        capturing = false;
    }

    @Override
    public void onScreenCaptureError(int error, String errmsg) {
        if (captureListener != null)
            captureListener.onScreenCaptureError(error, errmsg);
        mediaProjectionShot.setCaptureListener(null);
        capturing = false;
    }
}
