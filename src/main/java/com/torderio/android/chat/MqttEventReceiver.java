/*
 * Reacts to broadcasts from the chat service by reading the int msgtype extra and branching on it.
 * Connection-state branches update the colored status header, but only when headerContainer
 * exists. Arriving payloads are parsed as JSON and become membership notices, a seen marker or a
 * regular message, but only for the open topic. Publish results and unsubscribes are handed to
 * fragment methods. All state read or changed here lives on the fragment.
 */
package com.torderio.android.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.torderio.android.chat.item.NoticeItem;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.chat.mqtt.MainBroadcastReceiver;
import com.torderio.android.chat.util.ColorUtil;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

final class MqttEventReceiver extends MainBroadcastReceiver {
    final ConversationFragment fragment;

    MqttEventReceiver(ConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Context context, Intent intent) {
        // getExtras() returns null for an intent without extras, and the switch below would then
        // throw, so every sender must attach extras; a missing msgtype key reads as 0.
        Bundle args = intent.getExtras();
        String topic;
        switch (args.getInt("msgtype")) {
            case ChatService.CONNECTING:
                // Each status branch does nothing when headerContainer is null, so a broadcast in
                // that state changes no text or visibility.
                if (this.fragment.headerContainer != null) {
                    this.fragment.headerTitle.setText(this.fragment.daoManager.getStringByKey("connecting", this.fragment.language));
                    this.fragment.headerContainer.setVisibility(View.VISIBLE);
                    this.fragment.headerContainer.setBackgroundColor(ColorUtil.fromHex("f59105"));
                    return;
                }
                return;
            case ChatService.CONNECTED:
                if (this.fragment.headerContainer != null) {
                    this.fragment.headerTitle.setText(this.fragment.daoManager.getStringByKey("chat_connected", this.fragment.language));
                    this.fragment.headerContainer.setVisibility(View.VISIBLE);
                    this.fragment.headerContainer.setBackgroundColor(ColorUtil.fromHex("009900"));
                    // This branch and the connection-lost branch also call hideStatusDelayed. The
                    // connecting and no-internet branches do not.
                    this.fragment.hideStatusDelayed();
                    return;
                }
                return;
            case ChatService.CONNECTION_LOST:
                if (this.fragment.headerContainer != null) {
                    this.fragment.headerTitle.setText(this.fragment.daoManager.getStringByKey("connection_lost", this.fragment.language));
                    this.fragment.headerContainer.setVisibility(View.VISIBLE);
                    this.fragment.headerContainer.setBackgroundColor(ColorUtil.fromHex("d81e3d"));
                    this.fragment.hideStatusDelayed();
                    return;
                }
                return;
            case ChatService.MESSAGE_ARRIVED:
                // Incoming payloads are dropped until topicReady is set, because the branches
                // below read the fragment's topic.
                if (this.fragment.topicReady) {
                    try {
                        // arg2 carries the raw payload. A malformed string throws JSONException,
                        // and the event is dropped after the stack trace is printed.
                        JSONObject json = new JSONObject(args.getString("arg2"));
                        // The outer type must equal MESSAGE exactly, with case, while the inner
                        // type below is compared ignoring case.
                        if (!TextUtils.equals(json.getString("type"), "MESSAGE")) {
                            return;
                        }
                        JSONObject data = json.getJSONObject("data");
                        topic = data.getString("topicId");
                        String type = data.getString("type");
                        JSONObject from;
                        String name;
                        // Membership changes are shown as notice items
                        if (type.equalsIgnoreCase("add_user") || type.equalsIgnoreCase("kick_user") || type.equalsIgnoreCase("left")) {
                            TextMessage msg = new TextMessage();
                            msg.setText(data.getString("text"));
                            msg.setTimestamp(data.getString("timestamp"));
                            msg.setType(type);
                            // messageId is optional here and stays unset on the notice when the
                            // payload lacks it.
                            if (data.has("messageId")) {
                                msg.setMessageId(data.getString("messageId"));
                            }
                            // Only a notice for the open topic reaches the message list.
                            if (TextUtils.equals(topic, this.fragment.topic.getTopicId())) {
                                NoticeItem notice = new NoticeItem(context, msg);
                                this.fragment.messageListView.addItem(notice);
                            }
                            return;
                        } else if (type.equalsIgnoreCase("read")) {
                            // Read receipt for our last message from someone other than ourselves
                            if (TextUtils.equals(topic, this.fragment.topic.getTopicId())) {
                                // Only a receipt whose read_messageId equals afterMessageId shows
                                // the seen marker; receipts for any other message are ignored.
                                String readId = data.getString("read_messageId");
                                Logger.log(context, "read=" + readId + ", last=" + this.fragment.afterMessageId);
                                if (TextUtils.equals(readId, this.fragment.afterMessageId)) {
                                    // With an alias, the reader is compared with the topic's
                                    // aliasId, and without one it is compared with myUserId. In
                                    // both branches the reader id is aliasId when present,
                                    // otherwise userId.
                                    if (this.fragment.topic.getAliasId() != null) {
                                        from = data.getJSONObject("from");
                                        String aliasId = from.has("aliasId") ? from.getString("aliasId") : from.getString("userId");
                                        name = from.getString("fullname");
                                        // A receipt from ourselves is skipped, so our own read
                                        // never shows as seen.
                                        if (!TextUtils.equals(aliasId, this.fragment.topic.getAliasId())) {
                                            this.fragment.showSeenMessage(name);
                                            return;
                                        }
                                        return;
                                    }
                                    from = data.getJSONObject("from");
                                    String userId = from.has("aliasId") ? from.getString("aliasId") : from.getString("userId");
                                    name = from.getString("fullname");
                                    if (!TextUtils.equals(userId, this.fragment.myUserId)) {
                                        this.fragment.showSeenMessage(name);
                                        return;
                                    }
                                    return;
                                }
                                return;
                            }
                            return;
                        } else if (TextUtils.equals(topic, this.fragment.topic.getTopicId())) {
                            this.fragment.handleIncomingMessage(data);
                            return;
                        } else {
                            return;
                        }
                    } catch (JSONException e) {
                        // Any JSON error in the payload, such as a missing topicId, text or from
                        // field, ends up here and drops the event.
                        e.printStackTrace();
                        return;
                    }
                }
                return;
            case ChatService.PUBLISHED:
                // arg1 is logged and forwarded to fetchLatest. Unlike the incoming-message branch,
                // there is no topicReady check.
                topic = args.getString("arg1");
                Logger.log(context, "MQTT message sent " + topic);
                this.fragment.fetchLatest(topic);
                return;
            case ChatService.PUBLISH_FAILED:
                // The whole bundle is passed on, so handleBroadcast reads whatever fields it needs
                // from it.
                this.fragment.handleBroadcast(args);
                return;
            case ChatService.NO_NETWORK:
                if (this.fragment.headerContainer != null) {
                    this.fragment.headerTitle.setText(this.fragment.daoManager.getStringByKey("no_internet_connection", this.fragment.language));
                    this.fragment.headerContainer.setVisibility(View.VISIBLE);
                    this.fragment.headerContainer.setBackgroundColor(ColorUtil.fromHex("d81e3d"));
                    return;
                }
                return;
            case 22:
                // This branch reads arg1 as a message id and arg2 as a topic id, and both are
                // logged before the comparison.
                String messageID = args.getString("arg1");
                topic = args.getString("arg2");
                Logger.log(context, "MQTT unsubscribe " + messageID + ", " + topic);
                // The fragment's topic must be non-null here, because this branch reads it without
                // checking topicReady.
                if (TextUtils.equals(topic, this.fragment.topic.getTopicId())) {
                    // The event is posted before dismiss, so subscribers receive the
                    // topic before the conversation is closed.
                    EventBus.getDefault().post(new Event.LeaveGroupEvent(this.fragment.topic));
                    this.fragment.dismiss();
                    return;
                }
                return;
            // Any other msgtype value is ignored.
            default:
                return;
        }
    }
}
