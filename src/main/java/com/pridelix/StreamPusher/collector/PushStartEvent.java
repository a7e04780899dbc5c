/*
 * Builds the report line sent when pushing starts. It records resolution, frame rate, codecs,
 * bitrate and the auto-bitrate flag, taken from the push state and video config. Video fields are
 * filled only when video is on and a config is given, and the audio codec only when audio is on.
 */
package com.pridelix.StreamPusher.collector;

import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.video.VideoEncodeConfig;

import java.text.DecimalFormat;

public class PushStartEvent extends QosEvent {
    private static final String EventName = "PUSH_START";
    private String mResolution, mFps, mACodec, mVCodec, mBitRate;
    private boolean mIsAutoBitRate;


    public PushStartEvent(SPManager.PushState pushState, VideoEncodeConfig videoConfig) {
        if (pushState == null) {
            // A null push state leaves every field unset, so the report shows dat_fl_info "----"
            // and auto_rate false.
            return;
        }
        if (pushState.hasVideo && videoConfig != null) {
            this.mIsAutoBitRate = videoConfig.autoBitrate;
            mResolution = videoConfig.width + "," + videoConfig.height;
            // The ".000" pattern keeps three decimals and no minimum integer digit: 25 becomes
            // "25.000" and 0.5 becomes ".500".
            mFps = new DecimalFormat(".000").format(videoConfig.frameRate);
            mVCodec = "x264";
            mBitRate = String.valueOf(videoConfig.bitrate);
        }
        if (pushState.hasAudio) {
            mACodec = "aac";
        }
    }

    /**
     * Always emits the four dashes, so each field keeps its position when some are missing. For
     * example, audio only gives "--aac--", and full video gives
     * "1280,720-25.000-aac-x264-1500000".
     */
    private String getDatFlInfo() {
        StringBuilder sBuilder = new StringBuilder();
        if (mResolution != null) {
            sBuilder.append(mResolution);
        }
        sBuilder.append("-");
        if (mFps != null) {
            sBuilder.append(mFps);
        }
        sBuilder.append("-");
        if (mACodec != null) {
            sBuilder.append(mACodec);
        }
        sBuilder.append("-");
        if (mVCodec != null) {
            sBuilder.append(mVCodec);
        }
        sBuilder.append("-");
        if (mBitRate != null) {
            sBuilder.append(mBitRate);
        }
        return sBuilder.toString();
    }

    @Override
    public QosEvent wrapInfo() {
        if (mStrBuilder == null) {
            mStrBuilder = new StringBuilder();
        }
        mStrBuilder.setLength(0);
        mStrBuilder.append("[rpt_tm:").append(getCurrentTime()).append("]");
        mStrBuilder.append("[evnt_ind:").append(mEvntInd).append("]");
        mStrBuilder.append("[rpt_evnt:").append(getEventName()).append("]");
        mStrBuilder.append("[clnt_id:").append(getClntId()).append("]");
        mStrBuilder.append("[chan_id:").append(getChanId()).append("]");
        mStrBuilder.append("[conf_id:").append(getConfId()).append("]");
        // The push click time is taken when the line is built, the same moment as rpt_tm.
        mStrBuilder.append("[push_click_tm:").append(getCurrentTime()).append("]");
        mStrBuilder.append("[sys_info:").append(mSysInfo).append("]");
        mStrBuilder.append("[dev_type:").append(mDevType).append("]");
        mStrBuilder.append("[net_type:").append(getNetType()).append("]");
        mStrBuilder.append("[sdk_type:").append(mSdkType).append("]");
        mStrBuilder.append("[sdk_ver:").append(mSdkVer).append("]");
        mStrBuilder.append("[dat_fl_info:").append(getDatFlInfo()).append("]");
        mStrBuilder.append("[auto_rate:").append(mIsAutoBitRate).append("]");
        return this;
    }

    @Override
    protected String getEventName() {
        return EventName;
    }
}
