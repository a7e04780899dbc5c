/*
 * Builds a report line recording that a feature was opened, closed or modified, with its
 * parameter. The two enums fix the allowed feature names and actions, and their text is what
 * appears in the report.
 */
package com.pridelix.StreamPusher.collector;

public class FuncProcEvent extends QosEvent {
    private static final String EventName = "FUNC_PROC";

    /**
     * Each constant's text equals its own name, so toString gives e.g. "AUMIX" for AUMIX.
     */
    public enum FuncName {
        BEAUTY("BEAUTY"),
        FILTER("FILTER"),
        AUMIX("AUMIX"),
        AUEFF("AUEFF"),
        RECORD("RECORD"),
        WATER("WATER"),
        CAMERA("CAMERA"),
        SKIP("SKIP");

        private final String text;

        private FuncName(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public enum FuncAction {
        OPEN("OPEN"),
        CLOSE("CLOSE"),
        MODIFY("MODIFY");

        private final String text;

        private FuncAction(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private String mFuncName;
    private String mFuncParam;
    private String mFuncProc;

    /**
     * Both enums are turned into strings here, so a null funcName or funcProc throws at
     * construction rather than at report time.
     */
    public FuncProcEvent(FuncName funcName, String funcParam, FuncAction funcProc) {
        this.mFuncName = funcName.toString();
        this.mFuncParam = funcParam;
        this.mFuncProc = funcProc.toString();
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
        // These fields are already strings, so toString returns them unchanged.
        mStrBuilder.append("[func_name:").append(mFuncName.toString()).append("]");
        mStrBuilder.append("[func_para:").append(mFuncParam).append("]");
        mStrBuilder.append("[func_proc:").append(mFuncProc.toString()).append("]");
        return this;
    }

    @Override
    protected String getEventName() {
        return EventName;
    }
}
