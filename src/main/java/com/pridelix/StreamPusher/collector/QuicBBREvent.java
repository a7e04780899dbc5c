/*
 * Holds one BBR sample as five strings and formats it, with the common QosEvent fields, into one
 * text record of bracketed key:value pairs. Shared header values come from QosEvent getters and
 * static fields, and the sample values follow them.
 */
package com.pridelix.StreamPusher.collector;

/** @hide */
public class QuicBBREvent extends QosEvent {
    private static final String EventName = "BBR_REPORT";

    private String mSmp_tm ;
    private String mBW ;
    private String mCWND ;
    private String mRTT ;
    private String mIn_flight ;

    public QuicBBREvent(String smp_timestamp, String bw, String cwnd, String rtt, String in_flight) {
        mSmp_tm = smp_timestamp;
        mBW = bw;
        mCWND = cwnd;
        mRTT = rtt;
        mIn_flight = in_flight;
    }

    @Override
    public QosEvent wrapInfo() {
        // The buffer is inherited and created on first use, then cleared, so repeated calls reuse
        // it and each call rebuilds the whole record instead of appending to an old one.
        if(mStrBuilder == null){
            mStrBuilder = new StringBuilder();
        }
        mStrBuilder.setLength(0); // clear
        mStrBuilder.append("[rpt_tm:").append(getCurrentTime()).append("]");
        mStrBuilder.append("[evnt_ind:").append(QosEvent.mEvntInd).append("]");
        mStrBuilder.append("[rpt_evnt:").append(getEventName()).append("]");
        mStrBuilder.append("[clnt_id:").append(getClntId()).append("]");
        mStrBuilder.append("[chan_id:").append(getChanId()).append("]");
        mStrBuilder.append("[conf_id:").append(getConfId()).append("]");
        mStrBuilder.append("[net_type:").append(getNetType()).append("]");
        mStrBuilder.append("[sdk_type:").append(QosEvent.mSdkType).append("]");
        mStrBuilder.append("[sdk_ver:").append(QosEvent.mSdkVer).append("]");
        // Sample values are wrapped in braces, unlike the header fields; an rtt of "45" gives
        // "[rtt:{45}]".
        mStrBuilder.append("[smp_tm:{").append(mSmp_tm).append("}]");
        mStrBuilder.append("[bw:{").append(mBW).append("}]");
        mStrBuilder.append("[cwnd:{").append(mCWND).append("}]");
        mStrBuilder.append("[rtt:{").append(mRTT).append("}]");
        mStrBuilder.append("[in_flight:{").append(mIn_flight).append("}]");
        // Returns itself so a caller can chain calls; the formatted text stays in mStrBuilder.
        return this;
    }

    @Override
    protected String getEventName() {
        return EventName;
    }
}
