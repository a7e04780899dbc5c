/*
 * Static entry points for reporting: report formats and sends an event, and the collect methods
 * set the shared static fields that every later event's line reads.
 */
package com.pridelix.StreamPusher.collector;

public class QosCollector {

    private QosCollector() {
    }

    public static void report(QosEvent qosEvent) {
        // wrapInfo must run first, because write logs and sends mStrBuilder, which only wrapInfo
        // creates and fills.
        qosEvent.wrapInfo().write();
    }

    public static void countAmtOfData(int nByte) {
        // A long counter, so a long session does not wrap; the push stop report clears it.
        QosEvent.mAmtOfData += nByte;
    }

    /**
     * The appId becomes part of every client id built by getClntId.
     */
    public static void collectAppId(String appId) {
        QosEvent.mAppId = appId;
    }

    /**
     * Stored as the channel id for every later report.
     */
    public static void collectPushUrl(String pushURL) {
        QosEvent.mPushUrl = pushURL;
    }

    public static void collectAvgEncFps(String avgfps) {
        QosEvent.mAvgEncFps = avgfps;
    }

    public static void collectAvgPushFps(String avgfps) {
        QosEvent.mAvgPushFps = avgfps;
    }

    public static void collectConfId(String confId) {
        QosEvent.mConfId = confId;
    }
}
