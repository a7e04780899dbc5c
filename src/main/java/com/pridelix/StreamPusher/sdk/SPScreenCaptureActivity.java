/*
 * A blank activity with no title bar that asks the user for screen-capture permission and passes
 * the result Intent to a static callback. Callers register the callback first; onCreate starts the
 * system prompt, onActivityResult stores the granted Intent, or null on refusal, and finishes, and
 * onDestroy hands the stored value to the callback 300 ms later. Because the result is static, a
 * later launch reuses a stored grant without prompting again.
 */
package com.pridelix.StreamPusher.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;

/**
 * 屏幕录制Activity，用于请求录屏权限
 */
public class SPScreenCaptureActivity extends Activity {

    public static final int REQUEST_MEDIA_PROJECTION = 0;
    private static final String TAG = "SPScreenCaptureActivity";

    /**
     * Static, so the listener and result outlive each activity instance; onDestroy's delayed task
     * reads both.
     */
    private static RequestProjectionPermissionsResult sCallback;
    public static Intent sResultData;
    private Handler mUiHandler = null;

    public static void setProjectionPermissionListener(RequestProjectionPermissionsResult callback) {
        sCallback = callback;
    }

    /**
     * Returns false only below API 21, where MediaProjection is unavailable; true means the prompt
     * was started or a stored grant exists.
     */
    private boolean requestCapturePermission() {
        if (Build.VERSION.SDK_INT < 21) {
            if (null != sCallback) {
                sCallback.onRequestProjectionPermissionsResult(null);
            }
            return false;
        }
        // With a stored grant no prompt is shown; onDestroy still delivers that Intent to the
        // callback.
        if (null != sResultData) {
            //已经申请过权限，则直接返回结果数据
            finish();
            return true;
        }
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(
                Context.MEDIA_PROJECTION_SERVICE);
        Intent intent = manager.createScreenCaptureIntent();
        startActivityForResult(intent, REQUEST_MEDIA_PROJECTION);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        //设置空白View作为界面
        View view = new View(this);
        setContentView(view);
        if (!requestCapturePermission()) {
            finish();
        }
        // finish() called earlier only schedules destruction, so this handler exists before
        // onDestroy posts with it.
        mUiHandler = new Handler();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored and the activity stays open.
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            if (resultCode == Activity.RESULT_OK) {
                //接收到录制权限的结果码以及数据
                Log.i(TAG, "onActivityResult : " + data);
                sResultData = data;
            } else {
                // A refusal clears any earlier grant, so the callback gets null.
                sResultData = null;
            }
            //请求完成后，立马退出Activity界面
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //设置300ms回调请求权限结果
        mUiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != sCallback) {
                    sCallback.onRequestProjectionPermissionsResult(sResultData);
                }
            }
        }, 300);
    }

    public interface RequestProjectionPermissionsResult {
        void onRequestProjectionPermissionsResult(Intent data);
    }
}
