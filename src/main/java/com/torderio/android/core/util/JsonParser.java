package com.torderio.android.core.util;

import com.torderio.android.chat.model.Language;
import com.torderio.android.chat.model.Subscription;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Reads the server's JSON without throwing: a missing or mistyped value gives the default. */
public class JsonParser {

    public static boolean getBoolean(JSONObject json, String key) {
        return json != null && json.optBoolean(key, false);
    }

    public static int getInt(JSONObject json, String key) {
        return json == null ? 0 : json.optInt(key, 0);
    }

    public static String getString(JSONObject json, String key, String defaultValue) {
        if (json == null || json.isNull(key)) {
            return defaultValue;
        }
        return json.optString(key, defaultValue);
    }

    public static JSONObject getJSONObject(JSONObject json, String key) {
        JSONObject value = json == null ? null : json.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    public static JSONArray getJSONArray(JSONObject json, String key) {
        JSONArray value = json == null ? null : json.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    public static JSONObject getObjectAt(JSONArray array, int index) {
        JSONObject value = array == null ? null : array.optJSONObject(index);
        return value == null ? new JSONObject() : value;
    }

    /** The topics of a subscriptions response: data.topics[].topicName. */
    public static Subscription parseSubscription(JSONObject response) {
        Subscription subscription = new Subscription();
        JSONArray topics = getJSONArray(getJSONObject(response, "data"), "topics");
        for (int i = 0; i < topics.length(); i++) {
            Subscription.SubscribeTopic topic = new Subscription.SubscribeTopic();
            topic.topicName = getString(getObjectAt(topics, i), "topicName", "");
            subscription.topics.add(topic);
        }
        return subscription;
    }

    /** The languages of a track response: code, name and the URL of the strings' download. */
    public static List<Language> parseLanguages(JSONArray languages) {
        List<Language> list = new ArrayList<>();
        for (int i = 0; languages != null && i < languages.length(); i++) {
            JSONObject json = getObjectAt(languages, i);
            list.add(new Language(getString(json, "code", ""), getString(json, "name", ""), getString(json, "downloadUrl", "")));
        }
        return list;
    }
}
