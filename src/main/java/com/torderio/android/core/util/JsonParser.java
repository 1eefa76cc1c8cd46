/*
 * Turns the server's chat responses into model objects. The get helpers replace any null or
 * missing value with a default or with a fresh empty JSONObject or JSONArray. The parse methods
 * can therefore chain them through data, then an array, then each element. A response that lacks
 * any level yields an empty list or blank fields instead of an exception. parseMessages hands each
 * element to parseMessage, which picks the Message subclass from the type field and then fills the
 * fields that every message shares.
 */
package com.torderio.android.core.util;

import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Language;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.Subscription;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.model.UserEntity;
import com.torderio.android.chat.model.VoiceMessage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Reads the server's JSON without throwing: a missing or mistyped value gives the default. */
public class JsonParser {

    public static boolean getBoolean(JSONObject json, String key) {
        // A null json or a missing key gives false.
        return json != null && json.optBoolean(key, false);
    }

    public static int getInt(JSONObject json, String key) {
        // A null json or a missing key gives 0, which is also what an image gets for a missing
        // width or height.
        return json == null ? 0 : json.optInt(key, 0);
    }

    public static String getString(JSONObject json, String key, String defaultValue) {
        // isNull is also true for a missing key; checking it first stops a JSON null from coming
        // back from optString as the text "null".
        if (json == null || json.isNull(key)) {
            return defaultValue;
        }
        // Other value types come back as their text, so the number 42 gives "42".
        return json.optString(key, defaultValue);
    }

    public static JSONObject getJSONObject(JSONObject json, String key) {
        // The empty object returned is new and is not put into json, so writing to it leaves json
        // unchanged, and callers can call the get methods on it straight away.
        JSONObject value = json == null ? null : json.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    public static JSONArray getJSONArray(JSONObject json, String key) {
        // Works like getJSONObject but with an empty JSONArray, so a loop over its length runs
        // zero times.
        JSONArray value = json == null ? null : json.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    public static JSONObject getObjectAt(JSONArray array, int index) {
        // An element that is not an object, such as a number or a JSON null, also gives an empty
        // object, so the element still counts but all of its fields take their defaults.
        JSONObject value = array == null ? null : array.optJSONObject(index);
        return value == null ? new JSONObject() : value;
    }

    /** The topics of a subscriptions response: data.topics[].topicName. */
    public static Subscription parseSubscription(JSONObject response) {
        Subscription subscription = new Subscription();
        // A missing data or topics gives an empty array, and so a Subscription with no topics.
        JSONArray topics = getJSONArray(getJSONObject(response, "data"), "topics");
        for (int i = 0; i < topics.length(); i++) {
            Subscription.SubscribeTopic topic = new Subscription.SubscribeTopic();
            // Elements are never skipped: topics [{"topicName":"a"}, 5] gives two topics, "a" and
            // "".
            topic.topicName = getString(getObjectAt(topics, i), "topicName", "");
            subscription.topics.add(topic);
        }
        return subscription;
    }

    /** The languages of a track response: code, name and the URL of the strings' download. */
    public static List<Language> parseLanguages(JSONArray languages) {
        List<Language> list = new ArrayList<>();
        // The null check sits in the loop condition, so a null array gives an empty list.
        for (int i = 0; languages != null && i < languages.length(); i++) {
            JSONObject json = getObjectAt(languages, i);
            list.add(new Language(getString(json, "code", ""), getString(json, "name", ""), getString(json, "downloadUrl", "")));
        }
        return list;
    }

    /** The topic of a chat info response's data. */
    public static TopicEntity parseTopic(JSONObject response) {
        JSONObject data = getJSONObject(response, "data");
        TopicEntity topic = new TopicEntity(getString(data, "topicId", ""), getString(data, "type", ""),
                getString(data, "subType", ""), getString(data, "name", ""), getString(data, "image", ""),
                getString(data, "pathPub", ""));
        // The alias fields default to null rather than "", so an absent alias can be told apart
        // from an empty one.
        topic.setAliasId(getString(data, "aliasId", null));
        topic.setAliasName(getString(data, "aliasName", null));
        topic.setAliasAvatar(getString(data, "aliasAvatar", null));
        return topic;
    }

    /** The members of a topic users response: data.users[]. */
    public static List<UserEntity> parseTopicUsers(JSONObject response) {
        List<UserEntity> users = new ArrayList<>();
        JSONArray array = getJSONArray(getJSONObject(response, "data"), "users");
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = getObjectAt(array, i);
            // userId and aliasId default to null when absent, while displayName and avatar default
            // to "".
            users.add(new UserEntity(getString(json, "userId", null), getString(json, "aliasId", null),
                    getString(json, "displayName", ""), getString(json, "avatar", "")));
        }
        return users;
    }

    /** The messages of a chat history response: data.messages[], oldest first. */
    public static List<Message> parseMessages(JSONObject response) {
        List<Message> messages = new ArrayList<>();
        JSONArray array = getJSONArray(getJSONObject(response, "data"), "messages");
        for (int i = 0; i < array.length(); i++) {
            messages.add(parseMessage(getObjectAt(array, i)));
        }
        return messages;
    }

    /** A message in the form MessageFactory.toJson writes, as the subclass of its type. */
    public static Message parseMessage(JSONObject json) {
        // A missing type gives "", which falls through to the text branch below.
        String type = getString(json, "type", "");
        Message message;
        // Each branch reads only the fields of its own kind; any type other than the three named
        // here, including "", is read as text.
        if (type.equals("sticky")) {
            message = new StickerMessage(getString(json, "emojiId", ""));
        } else if (type.equals("image")) {
            ImageMessage image = new ImageMessage();
            image.setAttachmentId(getString(json, "attachmentId", ""));
            image.setUrl(getString(json, "url", ""));
            image.setThumb(getString(json, "thumb", ""));
            image.setWidth(getInt(json, "width"));
            image.setHeight(getInt(json, "height"));
            image.setLocalPath(getString(json, "localPath", ""));
            message = image;
        } else if (type.equals("voice")) {
            VoiceMessage voice = new VoiceMessage();
            voice.setAttachmentId(getString(json, "attachmentId", ""));
            voice.setUrl(getString(json, "url", ""));
            // optLong gives 0 for a missing or unreadable length.
            voice.setLength(json.optLong("length"));
            message = voice;
        } else {
            TextMessage text = new TextMessage();
            text.setText(getString(json, "text", ""));
            text.setTextColor(getString(json, "textColor", "000000"));
            message = text;
        }
        // The sender sits in a nested "from" object; when it is missing, the empty object makes
        // both ids null and the name "".
        JSONObject from = getJSONObject(json, "from");
        // The raw type string is stored as read, so an unknown type such as "video" becomes a
        // TextMessage whose type is still "video".
        message.setType(type);
        message.setMessageId(getString(json, "messageId", ""));
        message.setTimestamp(getString(json, "timestamp", ""));
        message.setFromUserId(getString(from, "userId", null));
        message.setFromAliasId(getString(from, "aliasId", null));
        message.setFromUserName(getString(from, "fullname", ""));
        return message;
    }
}
