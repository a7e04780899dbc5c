/*
 * Builds a report line for a failed feature, naming the feature, its parameter and the error text
 * alongside the shared client, channel, device and SDK fields.
 */
package com.pridelix.StreamPusher.collector;

/**
 * 功能异常
 */
public class FuncErrEvent extends QosEvent {
    private static final String EventName = "FUNC_ERR";
    private FuncProcEvent.FuncName mFuncName;
    private String mFuncParam;
    private String mErrInfo;

    /**
     * funcName must be non-null, because wrapInfo calls toString on it.
     */
    public FuncErrEvent(FuncProcEvent.FuncName funcName, String funcParam, String errInfo) {
        this.mFuncName = funcName;
        this.mFuncParam = funcParam;
        this.mErrInfo = errInfo;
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
        mStrBuilder.append("[sys_info:").append(mSysInfo).append("]");
        mStrBuilder.append("[dev_type:").append(mDevType).append("]");
        mStrBuilder.append("[net_type:").append(getNetType()).append("]");
        mStrBuilder.append("[sdk_type:").append(mSdkType).append("]");
        mStrBuilder.append("[sdk_ver:").append(mSdkVer).append("]");
        mStrBuilder.append("[func_name:").append(mFuncName.toString()).append("]");
        mStrBuilder.append("[func_para:").append(mFuncParam).append("]");
        // The error text goes under the func_proc key, the same key FuncProcEvent uses for its
        // action.
        mStrBuilder.append("[func_proc:").append(mErrInfo).append("]");
        return this;
    }

    @Override
    protected String getEventName() {
        return EventName;
    }
}
