/*
 * Takes a full-screen capture through MediaProjection, and gets the user's consent from a minimal
 * helper activity when no stored consent is usable. takeGlobalScreenShot either starts ScreenShot
 * directly with the consent Intent cached in the activity's static sResultData, or launches
 * SPScreenCaptureActivity. That activity asks for permission, stores the result and, when
 * destroyed, reports it through a static callback that starts the capture or reports denial. The
 * mIsScreenShotting flag blocks overlapping requests until finish, error or denial clears it. Each
 * event is forwarded to the caller's listener through an internal wrapper.
 */
package com.pridelix.StreamPusher.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.pridelix.StreamPusher.screen.ScreenShot;
import com.pridelix.StreamPusher.utils.ALog;

/**
 * 截屏类，可以实现全局屏幕截图
 * <p>
 * 注意，此功能要在Android 5.0以上才可以使用 <br/>
 * 此处需要用户授权，所以会弹出一个界面，给用户选择 <br/>
 *
 */
public class SPScreenShot {
    private static final String TAG = "SPScreenShot";
    
    private Context mContext = null;
    private ScreenShot mScreenShot = null;
    /**
     * While true, takeGlobalScreenShot returns at once. It is cleared only by the internal
     * listener's finish and error handlers or by a denied consent.
     */
    private boolean mIsScreenShotting = false;
    private ScreenCaptureListener mScreenCaptureListener = null;
    /**
     * Wraps the caller's listener so the busy flag and the ScreenShot listener are reset even when
     * no caller listener is set.
     */
    private ScreenCaptureListener mInternalScreenCaptureListener = null;
    
    public SPScreenShot(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        
        mContext = context;
        mScreenShot = new ScreenShot(mContext);
        // Created once and reattached to ScreenShot for each capture. Its finish and error
        // handlers detach it and clear the busy flag so the next request can proceed.
        mInternalScreenCaptureListener = new ScreenCaptureListener() {
            public void onScreenCaptured(Bitmap bitmap) {
                if (mScreenCaptureListener != null) {
                    mScreenCaptureListener.onScreenCaptured(bitmap);
                }
            }
            
            public void onScreenCaptureWillStart() {
                if (mScreenCaptureListener != null) {
                    mScreenCaptureListener.onScreenCaptureWillStart();
                }
            }
            
            public void onScreenCaptureFinish() {
                if (mScreenCaptureListener != null) {
                    mScreenCaptureListener.onScreenCaptureFinish();
                }
                mScreenShot.setCaptureListener(null);
                mIsScreenShotting = false;
            }
            
            public void onScreenCaptureError(int error, String message) {
                if (mScreenCaptureListener != null) {
                    mScreenCaptureListener.onScreenCaptureError(error, message);
                }
                mScreenShot.setCaptureListener(null);
                mIsScreenShotting = false;
            }
        };
    }
    
    /**
     * 对当前屏幕进行全局截屏
     * <p>
     * 需要{@link android.os.Build.VERSION_CODES#LOLLIPOP}及以上
     */
    public void takeGlobalScreenShot() {
        // A second call during a capture or a pending consent request is ignored without any
        // callback.
        if (mIsScreenShotting) {
            return;
        }
        // Below Lollipop the busy flag is never set, so the error is reported again on every call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mScreenCaptureListener != null) {
                mScreenCaptureListener.onScreenCaptureError(ScreenCaptureListener.ERROR_UNSURPPORT, "unsupport below android 5.0");
            }
            ALog.i(TAG, "unsurpport MediaProjection screenshot below android platform 5.0");
        } else {
            // From Android 14 a consent serves one capture session, so it is asked for again.
            if (Build.VERSION.SDK_INT >= 34) SPScreenCaptureActivity.sResultData = null;
            // The listener is attached before startCapture so the capture's events reach the
            // wrapper.
            if (SPScreenCaptureActivity.sResultData != null) {
                mScreenShot.setCaptureListener(mInternalScreenCaptureListener);
                mIsScreenShotting = true;
                mScreenShot.startCapture(SPScreenCaptureActivity.sResultData);
            } else {
                // The busy flag is set only if the activity started; on failure
                // startSreenCaptureActivity has already reported the error.
                if (startSreenCaptureActivity()) {
                    mIsScreenShotting = true;
                }
            }
        }
    }
    
    public interface ScreenCaptureListener {
        static final int ERROR_UNSURPPORT           = 0;
        static final int ERROR_PERMISSION_DENY      = 1;
        static final int ERROR_CAPTURE_FAILED       = 2;
        
        void onScreenCaptured(Bitmap bitmap);
        void onScreenCaptureWillStart();
        void onScreenCaptureFinish();
        void onScreenCaptureError(int error, String message);
    }

    public static class SPScreenCaptureActivity extends Activity {

        private Handler mUiHandler = null;
        public static final int REQUEST_MEDIA_PROJECTION = 0;
        /**
         * Static, so a granted consent outlives the activity instance and later
         * takeGlobalScreenShot calls can reuse it. A denied or cancelled request resets it to
         * null.
         */
        static Intent sResultData = null;
        /**
         * Set by SPScreenShot before each consent request and cleared by the callback itself after
         * one use.
         */
        static RequestProjectionPermissionsResult sCallback = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Window features must be requested before content is set. The empty View gives the
            // activity nothing to show.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(new View(this));

            // If requestCapturePermission returns false, the activity finishes at once. The
            // handler is still created below, so onDestroy can use it.
            if (!requestCapturePermission()) {
                finish();
            }
            mUiHandler = new Handler();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                case REQUEST_MEDIA_PROJECTION: {
                    if (resultCode == RESULT_OK) {
                        Log.i(TAG, "onActivityResult : " + data);
                        sResultData =  data;
                    } else {
                        sResultData = null;
                    }
                    finish();
                }
                break;
            }
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // The result is delivered 300 ms after destruction rather than inline. It is sent even
            // when the request failed, as null, and only if a callback is registered.
            mUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (sCallback != null) {
                        sCallback.onRequestProjectionPermissionsResult(sResultData);
                    }
                }
            }, 300);
        }

        private static void setProjectionPermissionListener(RequestProjectionPermissionsResult result) {
            sCallback = result;
        }

        /**
         * Returns false only below Lollipop, after reporting null to the callback. With consent
         * already cached, it finishes without the system dialog, so onDestroy delivers the cached
         * Intent.
         */
        private boolean requestCapturePermission() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (sCallback != null) {
                    sCallback.onRequestProjectionPermissionsResult(null);
                }
                return false;
            }

            if (sResultData != null) {
                finish();
                return true;
            }

            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
            return true;
        }

        interface RequestProjectionPermissionsResult {
            void onRequestProjectionPermissionsResult(Intent resultData);
        }
    }

    /**
     * 设置截屏的回调监听
     * @param capturelistener 截屏的监听
     */
    public void setScreenShotListener(ScreenCaptureListener capturelistener) {
        mScreenCaptureListener = capturelistener;
    }

    private boolean startSreenCaptureActivity() {
        ALog.i(TAG, "SPScreenShot startSreenCaptureActivity");
        try {
            Intent intent = new Intent(mContext, SPScreenCaptureActivity.class);
            // Starting an activity from a Context that is not an Activity requires a new task, and
            // mContext may be any Context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            // Registered for a single result and cleared at its end. It starts the capture with a
            // granted Intent, or reports ERROR_PERMISSION_DENY and resets the busy state.
            SPScreenCaptureActivity.setProjectionPermissionListener(new SPScreenCaptureActivity.RequestProjectionPermissionsResult() {
                @Override
                public void onRequestProjectionPermissionsResult(Intent resultData) {
                    Log.i(TAG, "onRequestProjectionPermissionsResult : " + resultData);
                    if (resultData != null) {
                        mScreenShot.startCapture(resultData);
                    } else {
                        if (mScreenCaptureListener != null) {
                            mScreenCaptureListener.onScreenCaptureError(ScreenCaptureListener.ERROR_PERMISSION_DENY, "unsupport below android 5.0");
                        }
                        // 未获授权时结束本次截屏，否则之后无法再次截屏
                        mScreenShot.setCaptureListener(null);
                        mIsScreenShotting = false;
                    }
                    SPScreenCaptureActivity.setProjectionPermissionListener(null);
                }
            });
            // Attached after launching the activity so events from the later startCapture reach
            // the internal listener.
            mScreenShot.setCaptureListener(mInternalScreenCaptureListener);
            return true;
        } catch (Exception e) {
            if (mScreenCaptureListener != null) {
                mScreenCaptureListener.onScreenCaptureError(ScreenCaptureListener.ERROR_CAPTURE_FAILED, e.getMessage());
            }
            ALog.e(TAG, "Start screen capture activity failed, message:" + e.getMessage());
        }
        return false;
    }
}
