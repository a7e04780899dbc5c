/*
 * Sends QoS log reports as form-encoded POST requests from one background thread. Callers get the
 * lazily built singleton and call request, which queues the report and schedules a run on a
 * single-thread executor. Each run takes one queued report, sets it as the body of the one shared
 * HttpRequest and executes it. Replies come back through onComplete.
 */
package com.pridelix.StreamPusher.collector;

import com.pridelix.StreamPusher.http.CommandTextProvider;
import com.pridelix.StreamPusher.http.HttpRequest;
import com.pridelix.StreamPusher.http.HttpResponse;
import com.pridelix.StreamPusher.utils.ALog;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @hide
 * Qos日志采集HTTP客户端
 *
 */
public class QosHttpClient implements HttpRequest.Callback, Runnable {
    private static final String TAG = "QosHttpClient";
    private static final int READ_TIMEOUT = 30000;
    private static final int CONNECT_TIMEOUT = 10000;
    private static final String mHttpUrl = "http://qoslog.example/report.php";

    /**
     * volatile is what makes the double-checked locking in getInstance work: without it another
     * thread could see a non-null reference before the constructor's settings are visible.
     */
    private static volatile QosHttpClient mQosHttpClient = null;
    private HttpRequest mConnection = null;

    /**
     * Concurrent queue because request may be called from any thread while the executor thread
     * polls it.
     */
    private Queue<CommandTextProvider> mQueue = new ConcurrentLinkedQueue<CommandTextProvider>();
    /**
     * A single worker means run calls execute one after another, so they never overlap on the
     * shared mConnection.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();


    private QosHttpClient() {
        mConnection = new HttpRequest();
        mConnection.setCallback(this);
        mConnection.setReadTimeout(READ_TIMEOUT);
        mConnection.setConnectTimeout(CONNECT_TIMEOUT);
        mConnection.setMethod("POST"); // 请求类型
        mConnection.setContentType("application/x-www-form-urlencoded"); // 请求正文数据类型
    }

    public static QosHttpClient getInstance() {
        if (mQosHttpClient == null) {
            synchronized (QosHttpClient.class) {
                if (mQosHttpClient == null) {
                    mQosHttpClient = new QosHttpClient();
                }
            }
        }
        return mQosHttpClient;
    }

    /**
     * Each call adds one report and schedules one run, so reports go out in the order they were
     * queued.
     */
    public void request(CommandTextProvider command) {
        mQueue.offer(command);
        mExecutor.execute(this);
    }

    @Override
    public void onComplete(int tag, HttpResponse response) {
        // 0 is the tag passed by execute in run(), so only QoS report replies are logged.
        if (tag == 0) {
            ALog.d(TAG, "onHttpResponse:" + response.getStatusCode() + " Msg: " + response.getMessage());
        }
    }

    @Override
    public void run() {
        // poll returns null when the queue is empty, and such a run does nothing.
        CommandTextProvider command = mQueue.poll();
        if (command != null) {
            mConnection.setBody(command);
            // A set system property overrides the built-in report URL.
            mConnection.execute(System.getProperty("streampusher.qos.url", mHttpUrl), 0);
        }
    }
}
