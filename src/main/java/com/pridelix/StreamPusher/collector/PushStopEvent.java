/*
 * Builds the report line sent when pushing stops, with the stop time, the reason and the byte
 * count accumulated since the last stop report.
 */
package com.pridelix.StreamPusher.collector;

public class PushStopEvent extends QosEvent {
    private static final String EventName = "PUSH_STOP";

    private String mPushStpRsn;

    /**
     * The reason is stored as given and appended verbatim, including null.
     */
    public PushStopEvent(String pushStopReason) {
        this.mPushStpRsn = pushStopReason;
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
        // Stop time is the moment wrapInfo runs, not when the event was constructed.
        mStrBuilder.append("[push_stp_tm:").append(getCurrentTime()).append("]");
        mStrBuilder.append("[push_stp_rsn:").append(mPushStpRsn).append("]");
        // A shared static byte count collected through QosCollector.countAmtOfData; this event
        // resets it, so the next push session counts from 0.
        mStrBuilder.append("[amt_of_data_tll_stop:").append(mAmtOfData).append("]");
        mAmtOfData = 0;
        mStrBuilder.append("[net_type:").append(getNetType()).append("]");
        mStrBuilder.append("[sdk_type:").append(mSdkType).append("]");
        mStrBuilder.append("[sdk_ver:").append(mSdkVer).append("]");
        return this;
    }

    @Override
    protected String getEventName() {
        return EventName;
    }
}
