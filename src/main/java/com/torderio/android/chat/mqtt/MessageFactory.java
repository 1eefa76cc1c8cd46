package com.torderio.android.chat.mqtt;

import android.text.TextUtils;

import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.VoiceMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The chat's MQTT payloads: {"type": "MESSAGE", "data": message}, the message as toJson writes it
 * (the form the history and the local database use too).
 */
public class MessageFactory {

    public static String newMessageId() {
        return UUID.randomUUID().toString();
    }

    /** The payload that publishes a message to a topic, from the player's alias or from the player. */
    public static String toPayload(Message message, String topicId, boolean useAlias) {
        try {
            JSONObject data = toJson(message).put("topicId", topicId);
            JSONObject from = data.getJSONObject("from");
            from.remove(useAlias ? "userId" : "aliasId");
            return new JSONObject().put("type", "MESSAGE").put("data", data).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static JSONObject toJson(Message message) throws JSONException {
        JSONObject json = new JSONObject()
                .put("messageId", message.getMessageId())
                .put("type", message.getType())
                .put("timestamp", message.getTimestamp())
                .put("from", new JSONObject().put("userId", message.getFromUserId())
                        .put("aliasId", message.getFromAliasId()).put("fullname", message.getFromUserName()));
        if (message instanceof TextMessage) {
            json.put("text", ((TextMessage) message).getText()).put("textColor", ((TextMessage) message).getTextColor());
        } else if (message instanceof StickerMessage) {
            json.put("emojiId", ((StickerMessage) message).getStickerId());
        } else if (message instanceof ImageMessage) {
            ImageMessage image = (ImageMessage) message;
            json.put("attachmentId", image.getAttachmentId()).put("url", image.getUrl()).put("thumb", image.getThumb())
                    .put("width", image.getWidth()).put("height", image.getHeight());
            if (!TextUtils.isEmpty(image.getLocalPath())) {
                json.put("localPath", image.getLocalPath());
            }
        } else if (message instanceof VoiceMessage) {
            VoiceMessage voice = (VoiceMessage) message;
            json.put("attachmentId", voice.getAttachmentId()).put("url", voice.getUrl()).put("length", voice.getLength());
        }
        return json;
    }
}
