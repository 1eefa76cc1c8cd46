/*
 * Drives the chat service from outside through Robolectric against a stub server, checking the
 * service only through the broadcasts it sends. setUp registers a receiver that records every
 * broadcast on the message action, keyed by the int extra msgtype, and report looks a message type
 * up in that list. The main test connects a second MQTT client to the stub broker, publishes to a
 * topic the service was asked to subscribe to, asks the service to publish, and then stops the
 * broker. The other test removes the active network before starting the service.
 */
package com.torderio.android.chat.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.torderio.android.TestSupport;
import com.torderio.stubs.StubServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {
    /**
     * Filled by the receiver registered in setUp and searched in arrival order by report, so the
     * first matching bundle wins.
     */
    private final List<Bundle> reports = new ArrayList<>();
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The test itself broadcasts msgtype 23 on this same action to ask for a publish,
                // so those requests are skipped to keep them out of the reports.
                if (intent.getIntExtra("msgtype", 0) != 23) {
                    reports.add(intent.getExtras());
                }
            }
        }, new IntentFilter("com.appota.torderio.MESSAGE"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the earliest recorded bundle with this msgtype, or null if none has arrived yet; the
     * tests poll it through waitUntil.
     */
    private Bundle report(int msgtype) {
        for (Bundle report : reports) {
            if (report.getInt("msgtype") == msgtype) {
                return report;
            }
        }
        return null;
    }

    @Test
    public void connectsSubscribesPublishesAndReports() throws Exception {
        TestSupport.signIn("CHAT");
        ChatService service = TestSupport.startChatService();
        TestSupport.waitUntil(() -> report(10) != null);
        // Report 9 must come before any other, since it is the first bundle recorded.
        assertEquals(9, reports.get(0).getInt("msgtype"));
        MqttClient other = new MqttClient("tcp://" + StubServer.HOST + ":" + server.brokerPort(), "other", new MemoryPersistence());
        other.connect();
        List<String> received = new CopyOnWriteArrayList<>();
        other.subscribe("chat/out", (topic, message) -> received.add(new String(message.getPayload())));

        ArrayList<String> topics = new ArrayList<>();
        topics.add("chat/in");
        app.sendBroadcast(new Intent("com.torderio.android.services.subscribe").putStringArrayListExtra("subscribeTopics", topics));
        // The publish is repeated on each poll because the service may not yet be subscribed to
        // chat/in when the first message goes out; each attempt sleeps 100 ms.
        TestSupport.waitUntil(() -> {
            publishQuietly(other, "chat/in", "hello");
            return report(13) != null;
        });
        assertEquals("chat/in", report(13).getString("arg1"));
        assertEquals("hello", report(13).getString("arg2"));

        app.sendBroadcast(new Intent("com.appota.torderio.MESSAGE").putExtra("msgtype", 23)
                .putExtra("arg1", "chat/out").putExtra("arg2", "{\"text\":\"hi\"}").putExtra("arg3", "m1"));
        // Both conditions are needed: report 14 echoes the request id m1 in arg1, and the other
        // client must actually receive the JSON payload on chat/out.
        TestSupport.waitUntil(() -> report(14) != null && !received.isEmpty());
        assertEquals("m1", report(14).getString("arg1"));
        assertEquals("{\"text\":\"hi\"}", received.get(0));
        other.disconnect();

        // With the broker gone, report 12 is awaited, and the later publish request m2 must
        // produce report 18 naming the topic it could not send to.
        server.stop();
        TestSupport.waitUntil(() -> report(12) != null);
        app.sendBroadcast(new Intent("com.appota.torderio.MESSAGE").putExtra("msgtype", 23)
                .putExtra("arg1", "chat/out").putExtra("arg2", "{}").putExtra("arg3", "m2"));
        TestSupport.waitUntil(() -> report(18) != null);
        assertEquals("chat/out", report(18).getString("arg1"));
        service.onDestroy();
        // A fresh server is started because tearDown calls stop on the field again.
        server = TestSupport.startServer();
    }

    private static void publishQuietly(MqttClient client, String topic, String payload) {
        try {
            client.publish(topic, payload.getBytes(), 1, false);
            Thread.sleep(100);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void reportsNoNetwork() {
        TestSupport.signIn("CHAT");
        // A null active network makes the service report 20 and never report 10.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        TestSupport.startChatService().onDestroy();
        TestSupport.waitUntil(() -> report(20) != null);
        assertTrue(report(10) == null);
    }
}
