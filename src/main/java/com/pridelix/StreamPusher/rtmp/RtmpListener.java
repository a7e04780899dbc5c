/*
 * Turns integer event codes and an extra value into ProgressEvent notifications. onNativeEvent
 * logs every call, then maps each known code to a status code and a description. Most codes post
 * the event at once. DROP_PACKAGE and the three playback connection codes go through
 * delayBy(5000L).postSticky(). DROP_PACKAGE also submits a FuncProcEvent. DELAY_TIME,
 * PLAY_FRAMERATE, PLAY_BITRATE and any unlisted code post nothing.
 */
package com.pridelix.StreamPusher.rtmp;

import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.event.ProgressEvent;
import com.pridelix.StreamPusher.collector.FuncProcEvent;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.sdk.SPStreamPlayer;
import com.pridelix.StreamPusher.utils.ALog;

public class RtmpListener {
    private static final String TAG = "RtmpListener";
    /**
     * Push-side codes run from 1 to 10, and 9 is not defined. Playback codes start at 101.
     */
    public static final int CONNECT_FAILED = 1;
    public static final int DROP_PACKAGE = 2;
    public static final int SEND_ERROR = 3;
    public static final int SPEED = 4;
    public static final int DELAY_TIME = 5;
    public static final int STOP_PUSH = 6;
    public static final int CONNECT_SUCCESS = 7;
    public static final int FRAME_RATE = 8;
    public static final int CONNECT_PROXY_FAILED = 10;
    public static final int PLAY_CONNECT_SUCCESS = 101;
    public static final int PLAY_CONNECT_FAILED = 102;
    public static final int PLAY_SOCKET_CLOSE = 103;
    public static final int PLAY_FRAMERATE = 104;
    public static final int PLAY_BITRATE = 105;

    /**
     * What extra means depends on the event. SPEED and FRAME_RATE turn it into the whole
     * description, so extra 512 gives "512". The connect-failure and player cases append it after
     * their text, as in "connect failed 42".
     */
    public static void onNativeEvent(int event, int extra) {
        ALog.i(TAG, "onNativeEvent event = " + event + ", extra = " + extra);
        ProgressEvent progressEvent;
        switch(event) {
            case CONNECT_FAILED:
                progressEvent = ProgressEvent.create(3303);
                progressEvent.description = "connect failed " + extra;
                progressEvent.post();
                break;
            case DROP_PACKAGE:
                progressEvent = ProgressEvent.create(4301);
                progressEvent.description = "network poor";
                progressEvent.delayBy(5000L).postSticky();
                // Built with SKIP, "0" and MODIFY, then built and submitted alongside the delayed
                // sticky event.
                FuncProcEvent funcEvent = new FuncProcEvent(FuncProcEvent.FuncName.SKIP, "0", FuncProcEvent.FuncAction.MODIFY);
                funcEvent.build().submit();
                break;
            case SEND_ERROR:
                progressEvent = ProgressEvent.create(3304);
                progressEvent.description = "send failed";
                progressEvent.post();
                break;
            // The position of default inside the switch does not matter: only codes with no case
            // reach it, such as 9, 104 and 105.
            default:
                break;
            case SPEED:
                progressEvent = ProgressEvent.create(SPManager.STATE_PUSH_SPEED);
                progressEvent.description = String.valueOf(extra);
                progressEvent.post();
                break;
            // Accepted but only logged; no event is posted.
            case DELAY_TIME:
                break;
            case STOP_PUSH:
                progressEvent = ProgressEvent.create(SPManager.ERROR_PUSH_DISCONN);
                progressEvent.description = "Pushstream disconnected";
                progressEvent.post();
                break;
            case CONNECT_SUCCESS:
                progressEvent = ProgressEvent.create(SPManager.STATE_PUSH_SUCCESS);
                progressEvent.description = "Pushstream succeed";
                progressEvent.post();
                break;
            case FRAME_RATE:
                progressEvent = ProgressEvent.create(SPManager.STATE_FRAME_RATE);
                progressEvent.description = String.valueOf(extra);
                progressEvent.post();
                break;
            case CONNECT_PROXY_FAILED:
                progressEvent = ProgressEvent.create(1116);
                progressEvent.description = "Proxy port connect failed";
                progressEvent.post();
                break;
            // The three playback codes use the delayed sticky path, unlike the push-side codes
            // other than DROP_PACKAGE.
            case PLAY_CONNECT_SUCCESS:
                progressEvent = ProgressEvent.create(SPStreamPlayer.PLAY_CONNECT_SUCCESS);
                progressEvent.description = "Player connect successed " + extra;
                progressEvent.delayBy(5000L).postSticky();
                break;
            case PLAY_CONNECT_FAILED:
                progressEvent = ProgressEvent.create(SPStreamPlayer.PLAY_CONNECT_FAILED);
                progressEvent.description = "Player connect failed " + extra;
                progressEvent.delayBy(5000L).postSticky();
                break;
            case PLAY_SOCKET_CLOSE:
                progressEvent = ProgressEvent.create(SPStreamPlayer.PLAY_SOCKET_CLOSE);
                progressEvent.description = "Player disconnected " + extra;
                progressEvent.delayBy(5000L).postSticky();
        }

    }
}
