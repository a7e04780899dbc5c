/*
 * Builds a bracketed key:value report line of bitrate, frame rate, audio and video timestamps and
 * accumulated delays, from the constructor's strings plus the shared static fields of QosEvent.
 */
package com.pridelix.StreamPusher.collector;

/**
 * 该事件数据格式
 * 1. 码率
 * 2. 音视频时间戳
 */
public class BitRateReportEvent extends QosEvent {
    private static final String EventName = "BIT_RATES_REPORT";

    /**
     * Kept as preformatted strings and appended exactly as given.
     */
    private String mAvgDr, mVDelay, mADelay, mVStamp, mAStamp;

    public BitRateReportEvent(String avgDr, String astamp, String vstamp, String adelay, String vdelay) {
        this.mAvgDr = avgDr;
        this.mAStamp = astamp;
        this.mVStamp = vstamp;
        this.mADelay = adelay;
        this.mVDelay = vdelay;
    }

    @Override
    public QosEvent wrapInfo() {
        if (mStrBuilder == null) {
            mStrBuilder = new StringBuilder();
        }
        // Reset rather than reallocated, so calling wrapInfo again rebuilds the line instead of
        // appending a second copy.
        mStrBuilder.setLength(0);
        mStrBuilder.append("[rpt_tm:").append(getCurrentTime()).append("]");
        mStrBuilder.append("[evnt_ind:").append(mEvntInd).append("]");
        mStrBuilder.append("[rpt_evnt:").append(getEventName()).append("]");
        mStrBuilder.append("[clnt_id:").append(getClntId()).append("]");
        mStrBuilder.append("[chan_id:").append(getChanId()).append("]");
        mStrBuilder.append("[conf_id:").append(getConfId()).append("]");
        // "bps" is appended after the value, so avgDr is expected to be the bare number, e.g.
        // 1500000 gives [avg_dr:1500000bps].
        mStrBuilder.append("[avg_dr:").append(mAvgDr).append("bps").append("]");
        mStrBuilder.append("[net_type:").append(getNetType()).append("]");
        mStrBuilder.append("[sdk_type:").append(mSdkType).append("]");
        mStrBuilder.append("[sdk_ver:").append(mSdkVer).append("]");
        // Shared static value, last set through QosCollector.collectAvgPushFps.
        mStrBuilder.append("[avg_fps:").append(mAvgPushFps).append("fps").append("]");
        mStrBuilder.append("[astamp:").append(mAStamp).append("]");
        mStrBuilder.append("[vstamp:").append(mVStamp).append("]");
        mStrBuilder.append("[avg_enc_fps:").append(mAvgEncFps).append("]");
        mStrBuilder.append("[total_adelay:").append(mADelay).append("]");
        mStrBuilder.append("[total_vdelay:").append(mVDelay).append("]");
        return this;
    }

    @Override
    protected String getEventName() {
        return EventName;
    }
}
