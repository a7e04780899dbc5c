package com.pridelix.StreamPusher.sdk;

public interface OnErrorListener {
    void onError(int code, String msg);
}
