/*
 * Checks the QoS report path end to end. A JDK HttpServer on a loopback port records each request
 * as "method\nbody" in a queue, and the streampusher.qos.url property points the SDK at it.
 * StreamConfig is given a client id, channel and sent-byte count, and then a PushStopEvent is
 * built and sent. The test polls the queue with a timeout and checks the tagged fields of the text
 * report.
 */
package com.pridelix.StreamPusher.collector;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pridelix.StreamPusher.PushManager;
import com.pridelix.StreamPusher.report.StreamConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A QoS event reaches the report server named by the streampusher.qos.url setting. */
@RunWith(RobolectricTestRunner.class)
public class QosReportTest {

    @Test
    public void pushStopReportIsPostedToTheConfiguredServer() throws Exception {
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report", exchange -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(out);
            }
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            bodies.add(exchange.getRequestMethod() + "\n" + out.toString(StandardCharsets.UTF_8.name()));
        });
        server.start();
        try {
            System.setProperty("streampusher.qos.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/report");
            // Set directly because this test never calls SPManager.init.
            PushManager.appContext = RuntimeEnvironment.getApplication();
            StreamConfig.setClientId("app-1");
            StreamConfig.setChannelId("rtmp://127.0.0.1/app/stream");
            StreamConfig.addDataSent(1500);

            new PushStopEvent("user stop push stream !").build().send();

            // Waits up to 10 seconds; null means no request reached the handler.
            String body = bodies.poll(10, TimeUnit.SECONDS);
            assertNotNull("no report reached the server", body);
            assertTrue(body, body.startsWith("POST\n#Type Liveqoss\r\n#Lineheader "));
            assertTrue(body, body.contains("[rpt_evnt:PUSH_STOP]"));
            // Only the start of the client id is checked: "android_" followed by the configured id
            // and more text.
            assertTrue(body, body.contains("[clnt_id:android_app-1_"));
            assertTrue(body, body.contains("[chan_id:rtmp://127.0.0.1/app/stream]"));
            assertTrue(body, body.contains("[push_stp_rsn:user stop push stream !]"));
            assertTrue(body, body.contains("[amt_of_data_tll_stop:1500]"));
            // (?s) lets .* cross line breaks, and any of the three network types is accepted
            // because it depends on where the test runs.
            assertTrue(body, body.matches("(?s).*\\[net_type:(WIFI|MOBILE|NONE)\\].*"));
        } finally {
            // Stops the server and clears the property even when an assertion fails, so later
            // tests do not post to a dead port.
            server.stop(0);
            System.clearProperty("streampusher.qos.url");
        }
    }
}
