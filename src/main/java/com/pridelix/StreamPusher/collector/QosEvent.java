/*
 * Base for all report events. It holds process-wide static fields (event index, device and SDK
 * info, app id, push URL, frame rates, byte count) that subclasses read while filling their own
 * StringBuilder in wrapInfo. write then bumps the event index, logs the line and hands the event
 * to QosHttpClient, which takes the text from toCommandText.
 */
package com.pridelix.StreamPusher.collector;

import android.content.Context;
import android.os.Build;

import com.pridelix.StreamPusher.PushManager;
import com.pridelix.StreamPusher.http.CommandTextProvider;
import com.pridelix.StreamPusher.utils.ALog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class QosEvent implements CommandTextProvider {
    private static final String TAG = "QosEvent";
    protected static Context mContext = PushManager.appContext;
    protected static SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    protected static long mRptTm;
    /**
     * Starts at 1 and is incremented by each write, after the line has been built, so the first
     * report carries 1 and the second carries 2.
     */
    protected static AtomicInteger mEvntInd = new AtomicInteger(1);
    protected static String mRptEvnt;
    protected static String mClntId;
    protected static String mChanId;
    protected static String mSysInfo = "Android" + "_" + Build.VERSION.RELEASE;
    protected static String mDevType = Build.MODEL;
    protected static String mNetType;
    protected static String mSdkType = "push_android";
    protected static String mSdkVer = "V2.1.0.20200629";
    // 数据量，单位byte
    protected static long mAmtOfData;

    protected static volatile String mAvgEncFps;
    protected static volatile String mAvgPushFps;
    protected static String mAppId;
    protected static String mPushUrl;
    protected static String mConfId;

    protected StringBuilder mStrBuilder;

    public abstract QosEvent wrapInfo();

    /**
     * Same as wrapInfo; send and submit below likewise just call write.
     */
    public QosEvent build() {
        return wrapInfo();
    }

    public void send() {
        write();
    }

    public void submit() {
        write();
    }

    protected abstract String getEventName();


    @Override
    public String toCommandText() {
        // Two header lines separated by CRLF precede the report line. The $local_time and
        // $remove_ip placeholders are sent literally.
        return "#Type Liveqoss\r\n" +
                "#Lineheader [local_time:$local_time][remove_ip:$remove_ip]\r\n" +
                mStrBuilder.toString();
    }

    public void write() {
        mEvntInd.getAndIncrement();
        ALog.d(TAG, mStrBuilder.toString());
        QosHttpClient.getInstance().request(this);
    }


    /**
     * Gives e.g. "android_<appId>_<model>_<epoch seconds>", so the id changes every second, and an
     * unset appId shows as "null".
     */
    protected String getClntId() {
        StringBuilder clnt = new StringBuilder();
        clnt.append("android").append("_");
        clnt.append(mAppId).append("_");
        clnt.append(mDevType).append("_");
        clnt.append(System.currentTimeMillis() / 1000);
        return clnt.toString();
    }

    protected String getChanId() {
        return mPushUrl;
    }

    protected String getNetType() {
        return Utils.getNetworkState(mContext);
    }

    /**
     * Recreates the formatter if it was cleared. The result is e.g. 20240101120000123 for year,
     * month, day, hour, minute, second and milliseconds.
     */
    protected String getCurrentTime() {
        if (mDateFormat == null) {
            mDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        }
        return mDateFormat.format(new Date());
    }

    protected String getConfId() {
        return mConfId;
    }

}
