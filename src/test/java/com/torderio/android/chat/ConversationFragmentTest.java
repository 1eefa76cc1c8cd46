/*
 * Robolectric tests for ConversationFragment over a running ChatService connected to StubServer's
 * MQTT broker. setUp signs in and runs the service start the SDK asked for. It waits until the
 * service reports CONNECTED and is subscribed to the user's own topic. It then connects a second
 * MQTT client that records every message published on clan topics. Tests open the fragment as a
 * dialog the way the chat lists do and press its buttons through reflection. They check both what
 * the list shows and what reached the broker. Every ChatService.ACTION_MESSAGE broadcast is logged
 * by type in reports, so tests can wait for connection, arrival and failure events in order.
 */
package com.torderio.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.torderio.android.TestSupport;
import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.item.ChatItem;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.util.Session;
import com.torderio.stubs.StubServer;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ConversationFragmentTest {
    /**
     * Broker callbacks and broadcast receipts add to these lists while the test thread polls them.
     * Copy-on-write lists let a poll iterate while an add happens.
     */
    private final List<Integer> reports = new CopyOnWriteArrayList<>();
    private final List<JSONObject> published = new CopyOnWriteArrayList<>();
    private StubServer server;
    private Application app;
    private ChatService service;
    /**
     * A second client on the broker. It sees what the service publishes and can publish as another
     * player.
     */
    private MqttClient other;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // TestSupport.reset does not clear ConversationManager's singleton, so it is cleared here.
        // Otherwise histories cached by an earlier test would carry over.
        Field manager = ConversationManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // Logs the message type of each service broadcast for the waits in setUp and in the tests.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent.getIntExtra("msgtype", 0));
            }
        }, new IntentFilter(ChatService.ACTION_MESSAGE));
        TestSupport.installTordeRioApp();
        // created as the device does at the SDK's startService, before the subscriptions arrive
        ServiceController<ChatService> chat = Robolectric.buildService(ChatService.class).create();
        TestSupport.signIn("CHAT");
        // Sign-in must have asked for ChatService. Only after that is the start command delivered
        // to the service created above.
        assertEquals(ChatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        service = chat.startCommand(0, 1).get();
        Set<String> topics = field(service, "topics");
        // Both conditions are needed before anything is published: a non-retained MQTT message
        // sent before the subscription exists is not delivered to the service.
        TestSupport.waitUntil(() -> reports.contains(ChatService.CONNECTED) && topics.contains("torderio/users/u1"));
        other = new MqttClient("tcp://" + StubServer.HOST + ":" + server.brokerPort(), "u2-device", new MemoryPersistence());
        other.connect();
        // Only each payload's "data" object is kept, so tests compare message fields directly.
        other.subscribe("torderio/topics/+", (topic, message) -> published.add(new JSONObject(new String(message.getPayload())).getJSONObject("data")));
    }

    @After
    public void tearDown() throws Exception {
        // other is still null if setUp failed before connecting it.
        if (other != null) {
            other.disconnect();
        }
        // The service's controller was local to setUp, so the service is destroyed directly.
        service.onDestroy();
        server.stop();
    }

    /** Shows a conversation over TordeRioActivity as the chat lists do, once its history is shown. */
    private ConversationFragment open(String key, String value) {
        Activity activity = Robolectric.buildActivity(TordeRioActivity.class).setup().get();
        Bundle arguments = new Bundle();
        arguments.putString(key, value);
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        // Added to the back stack under the tag the chat lists use. That is the tag the close test
        // looks up afterwards.
        transaction.addToBackStack("CONVERSATION");
        ConversationFragment conversation = ConversationFragment.newInstance(arguments);
        conversation.show(transaction, "CONVERSATION");
        // An enabled input means the history is loaded. Before that the input may not exist yet,
        // hence the null check.
        TestSupport.waitUntil(() -> conversation.inputEditText != null && conversation.inputEditText.isEnabled());
        return conversation;
    }

    /** The texts of the conversation's rows as the list shows them. */
    private static List<String> shown(ConversationFragment conversation) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = conversation.messageListView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with no convertView. That yields every row's current texts,
            // including rows scrolled out of view.
            collect(adapter.getView(i, null, conversation.messageListView), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        // Walks the view tree depth first, so a row's texts come out in layout order, e.g. the
        // sender's name before the message.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * Climbs the class chain because a field may be declared in a superclass of the object's
     * class.
     */
    private static <T> T field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }

    private static View click(ConversationFragment conversation, String name) throws Exception {
        View view = field(conversation, name);
        view.performClick();
        return view;
    }

    /**
     * Returns the first published message of that type. Later messages of the same type are found
     * only after published is cleared.
     */
    private JSONObject publishedOfType(String type) {
        for (JSONObject message : published) {
            if (message.optString("type").equals(type)) {
                return message;
            }
        }
        return null;
    }

    /**
     * Finds the item by message id, or returns null when no item has that id.
     */
    private ChatItem item(ConversationFragment conversation, String messageId) {
        for (ChatItem item : conversation.items) {
            if (messageId.equals(item.getMessage().getMessageId())) {
                return item;
            }
        }
        return null;
    }

    /** Drops ChatService's broker connection, as a lost network does. */
    private void disconnect() throws Exception {
        // Dropping the service's own client leaves the service running but offline. Sends then
        // fail until onStartCommand brings it back.
        MqttAsyncClient client = field(service, "client");
        client.disconnect().waitForCompletion();
    }

    private void publishAsOther(String data) throws Exception {
        // Sent with QoS 1 and not retained, so only clients subscribed at that moment receive it.
        other.publish("torderio/topics/c1", ("{\"type\": \"MESSAGE\", \"data\": " + data + "}").getBytes(), 1, false);
    }

    @Test
    public void opensClanUserAndAliasChats() throws Exception {
        // The clan chat takes its name from the topic and shows member names once the three
        // members load. At first only the newest messages are shown, so message 24 is listed and
        // message 4 is not.
        ConversationFragment clan = open("topicId", "c1");
        assertEquals("Dragon Riders", clan.topic.getName());
        TestSupport.waitUntil(() -> clan.topicUsers.size() == 3 && shown(clan).contains("Minh Pham"));
        assertTrue(shown(clan).contains("Clan message 24"));
        assertFalse(shown(clan).contains("Clan message 4"));
        assertEquals("Write a message...", clan.inputEditText.getHint().toString());
        assertTrue(clan.inputEditText.isEnabled());

        ConversationFragment user = open("userId", "u2");
        assertEquals("Minh Pham", user.topic.getName());
        assertEquals("Write a message...", user.inputEditText.getHint().toString());

        // An alias chat is named after the other alias, and its hint names the alias the user is
        // chatting as. The input is enabled here too.
        ConversationFragment alias = open("aliasId", "a1");
        assertEquals("Shadow Fox", alias.topic.getName());
        assertEquals("Chatting as Silver Owl", alias.inputEditText.getHint().toString());
        assertTrue(alias.inputEditText.isEnabled());
    }

    @Test
    public void scrollingToTheTopLoadsOlderMessages() throws Exception {
        ConversationFragment clan = open("topicId", "c1");
        // The list starts scrolled past its top row. Scrolling to row 0 asks for older messages.
        TestSupport.waitUntil(() -> clan.messageListView.getFirstVisiblePosition() > 0);
        // Item 1 is the oldest message shown before the load. Once older messages are inserted
        // above it, it must sit just below the first visible row, which shows the view stayed on
        // what the user was reading.
        Object oldestShown = clan.messageListView.getAdapter().getItem(1);
        clan.messageListView.setSelection(0);
        TestSupport.waitUntil(() -> shown(clan).contains("Clan message 1"));
        assertTrue(shown(clan).indexOf("Clan message 1") < shown(clan).indexOf("Clan message 5"));
        assertEquals(oldestShown, clan.messageListView.getAdapter().getItem(clan.messageListView.getFirstVisiblePosition() + 1));
    }

    @Test
    public void sendsTextAndLikeAndMarksThemSentOrFailed() throws Exception {
        ConversationFragment clan = open("topicId", "c1");
        // With an empty input, the send button sends a like, published as a text message carrying
        // the like's text.
        click(clan, "sendLikeButton");
        TestSupport.waitUntil(() -> publishedOfType("text") != null);
        assertEquals("(V)", publishedOfType("text").getString("text"));

        clan.inputEditText.setText("hello clan");
        click(clan, "sendLikeButton");
        TestSupport.waitUntil(() -> shown(clan).contains("hello clan"));
        // Two messages are published and no row still shows the pending label.
        TestSupport.waitUntil(() -> published.size() == 2 && !shown(clan).contains("Sending..."));
        JSONObject text = published.get(1);
        assertEquals("hello clan", text.getString("text"));
        assertEquals("u1", text.getJSONObject("from").getString("userId"));
        assertEquals("c1", text.getString("topicId"));
        // Status 0 marks a sent message. A failed one gets 2, as the end of this test checks.
        assertEquals(0, item(clan, text.getString("messageId")).getMessage().getStatus());
        // Every ACTION_MESSAGE broadcast is addressed to this app's package.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if (ChatService.ACTION_MESSAGE.equals(broadcast.getAction())) {
                assertEquals(app.getPackageName(), broadcast.getPackage());
            }
        }
        // The last sent message becomes the conversation's after-message id in
        // ConversationManager.
        assertEquals(text.getString("messageId"), clan.conversationManager.getAfterMessageId("c1"));
        assertEquals("", clan.inputEditText.getText().toString());
        // Two arrivals come back to the service's own subscription: the like and the text. The
        // shown list must still hold the text only once.
        TestSupport.waitUntil(() -> reports.stream().filter(type -> type == ChatService.MESSAGE_ARRIVED).count() == 2);
        int sent = 0;
        for (String shownText : shown(clan)) {
            sent += shownText.equals("hello clan") ? 1 : 0;
        }
        assertEquals("the relayed copy of one's own message is not added again", 1, sent);

        // Offline, the send is marked Not sent. The cached history stores it third, after the like
        // and the text, with status 2.
        disconnect();
        clan.inputEditText.setText("lost");
        click(clan, "sendLikeButton");
        TestSupport.waitUntil(() -> shown(clan).contains("Not sent"));
        assertEquals(2, clan.conversationManager.getCachedChatHistory("c1", 0).get(2).getStatus());
    }

    @Test
    public void sendsStickerPhotosAndVoice() throws Exception {
        // Registers MediaProvider under the media authority, so MediaStore image inserts and
        // queries reach it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        // The inserted URI reads back as a 320 by 200 PNG. The photo message must report those
        // numbers as its width and height.
        MediaProvider.write(picked, 320, 200);
        ConversationFragment clan = open("topicId", "c1");
        Activity activity = clan.getActivity();

        click(clan, "stickerButton");
        TestSupport.waitUntil(() -> activity.getFragmentManager().findFragmentByTag("sticker") != null);
        ViewGroup stickers = (ViewGroup) activity.getFragmentManager().findFragmentByTag("sticker").getView();
        // Child 1 of the sticker view is the sticker published with emojiId "2".
        stickers.getChildAt(1).performClick();
        TestSupport.waitUntil(() -> publishedOfType("sticky") != null);
        assertEquals("2", publishedOfType("sticky").getString("emojiId"));

        click(clan, "photoButton");
        TestSupport.waitUntil(() -> activity.getFragmentManager().findFragmentByTag("photoPickerFragment") != null);
        ViewGroup photos = (ViewGroup) ((ViewGroup) activity.getFragmentManager().findFragmentByTag("photoPickerFragment").getView()).getChildAt(0);
        // The picker lists exactly the one image in the media store.
        assertEquals(1, photos.getChildCount());
        photos.getChildAt(0).performClick();
        TestSupport.waitUntil(() -> publishedOfType("image") != null);
        JSONObject image = publishedOfType("image");
        // The photo is uploaded to the server's /files/ path first, and the message carries that
        // URL.
        assertTrue(image.getString("url").startsWith(server.baseUrl() + "/files/"));
        assertEquals(320, image.getInt("width"));
        assertEquals(200, image.getInt("height"));

        published.clear();
        click(clan, "cameraButton");
        TestSupport.waitUntil(() -> activity.getFragmentManager().findFragmentByTag("camera") != null);
        Fragment camera = activity.getFragmentManager().findFragmentByTag("camera");
        // The camera fragment starts a capture for a result. The test writes a 100 by 150 image to
        // the output URI that intent carries, then reports a successful result by hand, as the
        // camera app would.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        MediaProvider.write(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 100, 150);
        camera.onActivityResult(1, Activity.RESULT_OK, null);
        TestSupport.waitUntil(() -> publishedOfType("image") != null);
        assertEquals(150, publishedOfType("image").getInt("height"));

        View voiceButton = field(clan, "voiceButton");
        // A press released at once sends nothing and shows the hint toast instead.
        clan.onTouch(voiceButton, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        clan.onTouch(voiceButton, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("Hold to send voice message", ShadowToast.getTextOfLatestToast());
        clan.onTouch(voiceButton, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The test writes the recording file itself, at the path the fragment chose, before the
        // release.
        try (FileOutputStream recording = new FileOutputStream(clan.voiceFilePath)) {
            recording.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p'});
        }
        // Holding for over a second makes the voice message's length at least 1.
        Thread.sleep(1100);
        clan.onTouch(voiceButton, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        TestSupport.waitUntil(() -> publishedOfType("voice") != null);
        assertTrue(publishedOfType("voice").getString("url").endsWith(".3gp"));
        assertTrue(publishedOfType("voice").getLong("length") >= 1);

        // Cancel drops the recording: the recorder field is cleared and the wake lock is released.
        clan.onTouch(voiceButton, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        clan.onTouch(voiceButton, MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertNull(field(clan, "recorder"));
        assertFalse(((PowerManager.WakeLock) field(clan, "wakeLock")).isHeld());
    }

    @Test
    public void chosenTextColourColoursInputAndMessagesAndIsKept() throws Exception {
        ConversationFragment clan = open("topicId", "c1");
        click(clan, "textColorContainer");
        // The colour choices show in a popup. Child 3 is the one the session then saves as "red".
        ViewGroup colours = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        colours.getChildAt(3).performClick();
        // Idling the looper lets the popup's click handling run before the input's colour is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xffd81e3d, clan.inputEditText.getCurrentTextColor());
        clan.inputEditText.setText("in red");
        click(clan, "sendLikeButton");
        TestSupport.waitUntil(() -> publishedOfType("text") != null);
        // The published message carries the colour as six hex digits, while the session keeps the
        // colour's name.
        assertEquals("d81e3d", publishedOfType("text").getString("textColor"));
        assertEquals("red", Session.getInstance().getTextColor());
    }

    @Test
    public void failedMessageCanBeResentOrDeleted() throws Exception {
        ConversationFragment clan = open("topicId", "c1");
        // The client is offline from the start, so both sends fail. The wait is on the status of
        // the last one.
        disconnect();
        clan.inputEditText.setText("first");
        click(clan, "sendLikeButton");
        clan.inputEditText.setText("second");
        click(clan, "sendLikeButton");
        TestSupport.waitUntil(() -> clan.items.get(clan.items.size() - 1).getMessage().getStatus() == 2);
        // onStartCommand reconnects. Waiting for a CONNECTED after the first PUBLISH_FAILED makes
        // the resend go over a live connection.
        service.onStartCommand(null, 0, 2);
        TestSupport.waitUntil(() -> reports.lastIndexOf(ChatService.CONNECTED) > reports.indexOf(ChatService.PUBLISH_FAILED));

        List<View> actions = new ArrayList<>();
        ListAdapter adapter = clan.messageListView.getAdapter();
        // The last two rows are the two failed messages. Each row's last child holds its actions:
        // child 1 resends and child 2 deletes.
        for (int i = adapter.getCount() - 2; i < adapter.getCount(); i++) {
            ViewGroup row = (ViewGroup) adapter.getView(i, null, clan.messageListView);
            actions.add(row.getChildAt(row.getChildCount() - 1));
        }
        ((ViewGroup) actions.get(0)).getChildAt(1).performClick();
        TestSupport.waitUntil(() -> publishedOfType("text") != null);
        assertEquals("first", publishedOfType("text").getString("text"));
        ((ViewGroup) actions.get(1)).getChildAt(2).performClick();
        TestSupport.waitUntil(() -> !shown(clan).contains("second"));
        TestSupport.waitUntil(() -> !shown(clan).contains("Not sent"));
        // Only the resent message is left in the cache, now with status 0.
        assertEquals(1, clan.conversationManager.getCachedChatHistory("c1", 0).size());
        assertEquals(0, clan.conversationManager.getCachedChatHistory("c1", 0).get(0).getStatus());
    }

    @Test
    public void showsLiveMessagesNoticesReceiptsAndConnectionStates() throws Exception {
        // A first fragment sends a message and is dismissed. The next fragment therefore opens
        // with afterMessageId set to that message, and the read receipt below refers to it.
        ConversationFragment first = open("topicId", "c1");
        first.inputEditText.setText("anyone?");
        click(first, "sendLikeButton");
        TestSupport.waitUntil(() -> publishedOfType("text") != null);
        String mine = publishedOfType("text").getString("messageId");
        first.dismiss();

        ConversationFragment clan = open("topicId", "c1");
        assertEquals(mine, clan.afterMessageId);
        // A message from another user shows the sender's name in the text just above the message
        // itself.
        publishAsOther("{\"topicId\": \"c1\", \"type\": \"text\", \"messageId\": \"m-u2\", \"text\": \"Hi from Minh\","
                + " \"from\": {\"userId\": \"u2\", \"fullname\": \"Minh Pham\"}}");
        TestSupport.waitUntil(() -> shown(clan).contains("Hi from Minh"));
        List<String> texts = shown(clan);
        assertEquals("Minh Pham", texts.get(texts.indexOf("Hi from Minh") - 1));

        // A notice for another clan arrives on the user's own topic and must not show in this
        // clan's chat. A notice on this clan's topic must show.
        other.publish("torderio/users/u1", ("{\"type\": \"MESSAGE\", \"data\": {\"topicId\": \"c2\", \"type\": \"add_user\","
                + " \"text\": \"Hoa Vu joined Iron Wolves\", \"timestamp\": \"2026-01-06 08:00:00\"}}").getBytes(), 1, false);
        publishAsOther("{\"topicId\": \"c1\", \"type\": \"add_user\", \"text\": \"Bao Le joined the clan\", \"timestamp\": \"2026-01-06 09:00:00\"}");
        TestSupport.waitUntil(() -> shown(clan).contains("Bao Le joined the clan"));
        assertFalse(shown(clan).contains("Hoa Vu joined Iron Wolves"));
        // Every ACTION_MESSAGE receiver the SDK registered must be non-exported. The test's own
        // receiver, an anonymous class named after this test class, is skipped.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(ChatService.ACTION_MESSAGE) && !receiver.broadcastReceiver.getClass().getName().startsWith(getClass().getName())) {
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
            }
        }
        // A read receipt for the user's own message shows who has seen it.
        publishAsOther("{\"topicId\": \"c1\", \"type\": \"read\", \"read_messageId\": \"" + mine + "\","
                + " \"from\": {\"userId\": \"u2\", \"fullname\": \"Minh Pham\"}}");
        TestSupport.waitUntil(() -> shown(clan).contains("Seen by Minh Pham"));

        disconnect();
        service.onStartCommand(null, 0, 2);
        // After the reconnect, the header reports the state and is gone within three seconds.
        TestSupport.waitUntil(() -> "Connected".equals(clan.headerTitle.getText().toString()));
        assertEquals(View.VISIBLE, clan.headerContainer.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, clan.headerContainer.getVisibility());
    }

    @Test
    public void infoOpensTheTordeRioAppOrTheStoreAndCloseCloses() throws Exception {
        ConversationFragment clan = open("topicId", "c1");
        // Without the companion app, info opens its store page. With the app installed, info sends
        // that package a clan-page link carrying the clan and user ids.
        shadowOf(app.getPackageManager()).removePackage(TestSupport.TORDERIO_APP);
        click(clan, "infoButton");
        assertEquals("market://details?id=com.appota.torderio", shadowOf(app).getNextStartedActivity().getDataString());

        TestSupport.installTordeRioApp();
        click(clan, "infoButton");
        Intent clanIntent = shadowOf(clan.getActivity()).getNextStartedActivity();
        assertEquals(TestSupport.TORDERIO_APP, clanIntent.getPackage());
        Uri clanPage = clanIntent.getData();
        assertEquals("torderio://clan", clanPage.getScheme() + "://" + clanPage.getHost());
        assertEquals("c1", clanPage.getQueryParameter("clanId"));
        assertEquals("u1", clanPage.getQueryParameter("userId"));

        ConversationFragment alias = open("aliasId", "a1");
        TestSupport.waitUntil(() -> alias.topicUsers != null && !alias.topicUsers.isEmpty());
        // Logs are cleared so the check covers only what this click logs. The access token in the
        // alias link must appear in none of them.
        ShadowLog.clear();
        click(alias, "infoButton");
        Intent aliasIntent = shadowOf(alias.getActivity()).getNextStartedActivity();
        assertEquals("a1", aliasIntent.getData().getQueryParameter("aliasId"));
        assertEquals(TestSupport.TORDERIO_APP, aliasIntent.getPackage());
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg.contains(aliasIntent.getData().getQueryParameter("accessToken")));
        }

        // With the users request failing, info has no target for the user chat and starts nothing.
        server.route("GET /chat/users", request -> StubServer.refused(500, "Server error"));
        ConversationFragment user = open("userId", "u3");
        click(user, "infoButton");
        assertNull(shadowOf(user.getActivity()).getNextStartedActivity());

        Activity activity = alias.getActivity();
        // The close button removes the conversation fragment from its activity.
        click(alias, "menuCloseButton");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("CONVERSATION"));
    }

    /** The device's media store: images kept in memory. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so query sees ids inserted through any instance. onCreate clears it when a
         * provider is set up for a test.
         */
        private static final List<Long> ids = new ArrayList<>();

        static void write(Uri uri, int width, int height) throws Exception {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The PNG bytes are served for that URI by the shadow content resolver, not by this
            // provider. Each open gets a fresh stream over the same bytes.
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        }

        @Override
        public boolean onCreate() {
            ids.clear();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only the _ID column, one row per insert in insert order. Projection, selection and
            // sort order are ignored.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID});
            for (Long id : ids) {
                cursor.addRow(new Object[]{id});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Adding the list size keeps ids distinct even when two inserts happen in the same
            // millisecond. Example: uptime 500 gives 500 and then 501.
            ids.add(SystemClock.uptimeMillis() + ids.size());
            return ContentUris.withAppendedId(uri, ids.get(ids.size() - 1));
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports PNG, matching the bytes that write registers.
            return "image/png";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
