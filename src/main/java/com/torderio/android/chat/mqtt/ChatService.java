package com.torderio.android.chat.mqtt;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The chat's MQTT connection. It connects to the broker that the stored sign-in response
 * (session.tordeRio) names, subscribes to the topics of each com.torderio.android.services.subscribe
 * broadcast, publishes the msgtype 23 broadcasts of com.appota.torderio.MESSAGE (arg1 topic path,
 * arg2 payload, arg3 message id) and reports on that action: 9 connecting, 10 connected,
 * 12 connection lost, 20 no network, 13 message arrived (arg1 topic, arg2 payload),
 * 14 published (arg1 message id), 18 publish failed (arg1 topic path).
 */
public class ChatService extends Service implements MqttCallbackExtended {
    public static final String ACTION_SUBSCRIBE = "com.torderio.android.services.subscribe";
    public static final String ACTION_MESSAGE = "com.appota.torderio.MESSAGE";
    public static final int CONNECTING = 9;
    public static final int CONNECTED = 10;
    public static final int CONNECTION_LOST = 12;
    public static final int MESSAGE_ARRIVED = 13;
    public static final int PUBLISHED = 14;
    public static final int PUBLISH_FAILED = 18;
    public static final int NO_NETWORK = 20;
    public static final int PUBLISH = 23;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<String> topics = new CopyOnWriteArraySet<>();
    private volatile MqttAsyncClient client;

    private final BroadcastReceiver subscribeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<String> newTopics = intent.getStringArrayListExtra("subscribeTopics");
            if (newTopics != null) {
                topics.addAll(newTopics);
                subscribe(newTopics);
            }
        }
    };

    private final BroadcastReceiver publishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras();
            if (args != null && args.getInt("msgtype") == PUBLISH) {
                publish(args.getString("arg1"), args.getString("arg2"), args.getString("arg3"));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(subscribeReceiver, new IntentFilter(ACTION_SUBSCRIBE));
        AppUtils.registerAppReceiver(this, publishReceiver, new IntentFilter(ACTION_MESSAGE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (client == null || !client.isConnected()) {
            connect();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(subscribeReceiver);
        unregisterReceiver(publishReceiver);
        closeClient();
        super.onDestroy();
    }

    /** Ends the client's connection, or its attempts to connect, so no two clients share its id. */
    private void closeClient() {
        if (client != null) {
            try {
                client.disconnectForcibly(0, 1000);
            } catch (MqttException e) {
                Logger.log("MQTT disconnect: " + e.getMessage());
            }
            try {
                client.close(true);
            } catch (MqttException e) {
                Logger.log("MQTT close error: " + e.getMessage());
            }
            client = null;
        }
    }

    private void connect() {
        String sessionContent = AppUtils.readFile(getPackageName(), "session.tordeRio");
        if (TextUtils.isEmpty(sessionContent)) {
            return;
        }
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            report(NO_NETWORK, null, null);
            return;
        }
        closeClient();
        try {
            JSONObject tordeRio = JsonParser.getJSONObject(JsonParser.getJSONObject(new JSONObject(sessionContent), "data"), "torderio");
            JSONObject subscription = JsonParser.getJSONObject(tordeRio, "subscription");
            String clientId = JsonParser.getString(subscription, "clientId", "");
            String serverUri = "tcp://" + JsonParser.getString(subscription, "host", "") + ":" + JsonParser.getInt(subscription, "port");
            client = new MqttAsyncClient(serverUri, TextUtils.isEmpty(clientId) ? MqttAsyncClient.generateClientId() : clientId, new MemoryPersistence());
            client.setCallback(this);
            MqttConnectOptions options = new MqttConnectOptions();
            options.setAutomaticReconnect(true);
            options.setCleanSession(true);
            report(CONNECTING, null, null);
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    Logger.log("MQTT connect error: " + exception);
                    report(CONNECTION_LOST, null, null);
                }
            });
        } catch (Exception e) {
            Logger.log("MQTT connect error: " + e);
            report(CONNECTION_LOST, null, null);
        }
    }

    private void subscribe(Iterable<String> newTopics) {
        if (client == null || !client.isConnected()) {
            return;
        }
        for (String topic : newTopics) {
            try {
                client.subscribe(topic, 1);
            } catch (MqttException e) {
                Logger.log("MQTT subscribe error " + topic + ": " + e.getMessage());
            }
        }
    }

    private void publish(final String topic, String payload, final String messageId) {
        try {
            client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    report(PUBLISHED, messageId, null);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    report(PUBLISH_FAILED, topic, null);
                }
            });
        } catch (Exception e) {
            Logger.log("MQTT publish error " + topic + ": " + e);
            report(PUBLISH_FAILED, topic, null);
        }
    }

    /** Tells the SDK's screens what happened, on the main thread. */
    private void report(int msgtype, String arg1, String arg2) {
        final Intent intent = new Intent(ACTION_MESSAGE).setPackage(getPackageName());
        intent.putExtra("msgtype", msgtype);
        intent.putExtra("arg1", arg1);
        intent.putExtra("arg2", arg2);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(intent);
            }
        });
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        report(CONNECTED, null, null);
        subscribe(topics);
    }

    @Override
    public void connectionLost(Throwable cause) {
        report(CONNECTION_LOST, null, null);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        report(MESSAGE_ARRIVED, topic, new String(message.getPayload(), StandardCharsets.UTF_8));
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
