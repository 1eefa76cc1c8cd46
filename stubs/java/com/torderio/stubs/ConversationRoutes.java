/*
 * Stand-in server (see StubServer): chat topics (a clan's, a user's or an alias's chat), their
 * members and message history, and uploads served back at the URL returned. Its broker relays
 * what is published to a topic (torderio/topics/{topicId}) to each member's channel
 * (torderio/users/{userId}) and keeps it in the topic's history.
 */
package com.torderio.stubs;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

class ConversationRoutes {
    private static final int HISTORY_PER_PAGE = 20;
    private static final String TOPIC_PATH = "torderio/topics/";

    static void register(StubServer server) throws IOException {
        JSONObject data = server.data;
        Map<String, byte[]> files = new HashMap<>();
        CoreRoutes.signedIn(server, "GET /chat/topic", request -> {
            JSONObject topic = StubServer.find(data.getJSONArray("topics"), "topicId", request.query("topic_id", ""));
            return topic == null || member(data, topic, request.userId) == null
                    ? StubServer.refused(404, "No such topic") : StubServer.ok(view(data, topic, request.userId));
        });
        CoreRoutes.signedIn(server, "GET /chat/user", request -> {
            String userId = request.query("user_id", "");
            if (CoreRoutes.user(data, userId) == null) {
                return StubServer.refused(404, "No such user");
            }
            return StubServer.ok(view(data, chat(data, "user", "userId", request.userId, userId), request.userId));
        });
        CoreRoutes.signedIn(server, "GET /chat/alias", request -> {
            String aliasId = request.query("alias_id", "");
            JSONObject mine = StubServer.find(data.getJSONArray("aliases"), "userId", request.userId);
            if (StubServer.find(data.getJSONArray("aliases"), "aliasId", aliasId) == null || mine == null) {
                return StubServer.refused(404, "No such alias");
            }
            return StubServer.ok(view(data, chat(data, "alias", "aliasId", mine.getString("aliasId"), aliasId), request.userId));
        });
        CoreRoutes.signedIn(server, "GET /chat/users", request -> {
            JSONObject topic = StubServer.find(data.getJSONArray("topics"), "topicId", request.query("topic_id", ""));
            if (topic == null) {
                return StubServer.refused(404, "No such topic");
            }
            JSONArray users = new JSONArray();
            for (int i = 0; i < topic.getJSONArray("members").length(); i++) {
                JSONObject member = profile(data, topic.getJSONArray("members").getJSONObject(i));
                if (member.has("aliasId") && !request.userId.equals(member.getString("userId"))) {
                    member.remove("userId");
                }
                users.put(member);
            }
            return StubServer.ok(new JSONObject().put("users", users));
        });
        CoreRoutes.signedIn(server, "GET /chat/history", request -> {
            JSONArray history = data.getJSONObject("history").optJSONArray(request.query("topic_id", ""));
            history = history == null ? new JSONArray() : history;
            int end = history.length();
            int start = Math.max(0, end - HISTORY_PER_PAGE);
            String before = request.query("before", "");
            String after = request.query("after", "");
            for (int i = 0; i < history.length(); i++) {
                String messageId = history.getJSONObject(i).getString("messageId");
                if (messageId.equals(before)) {
                    end = i;
                    start = Math.max(0, i - HISTORY_PER_PAGE);
                } else if (messageId.equals(after)) {
                    start = i + 1;
                    end = history.length();
                }
            }
            JSONArray messages = new JSONArray();
            for (int i = start; i < end; i++) {
                messages.put(history.get(i));
            }
            return StubServer.ok(new JSONObject().put("messages", messages));
        });
        CoreRoutes.signedIn(server, "POST /upload", request -> {
            Map<String, byte[]> parts = multipart(request);
            String type = new String(parts.getOrDefault("type", new byte[0]), StandardCharsets.UTF_8);
            byte[] file = parts.get("file");
            if (file == null || file.length == 0) {
                return StubServer.refused(400, "No file").put("info", "the upload holds no file");
            }
            String id = "f" + (files.size() + 1) + (type.equals("voice") ? ".3gp" : ".jpg");
            files.put(id, file);
            String url = server.baseUrl() + "/files/" + id;
            JSONObject result = new JSONObject().put("attachmentId", id).put("url", url);
            if (type.equals("image")) {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
                result.put("thumb", url).put("width", image == null ? 0 : image.getWidth()).put("height", image == null ? 0 : image.getHeight());
            }
            return StubServer.ok(result);
        });
        server.route("GET /files/*", request -> {
            byte[] file = files.get(request.path.substring("/files/".length()));
            return file == null ? StubServer.refused(404, "No such file") : file;
        });
        relay(server);
    }

    /** The topic as its member sees it: the other one's name for a chat, the alias they write as. */
    private static JSONObject view(JSONObject data, JSONObject topic, String userId) throws JSONException {
        JSONObject me = profile(data, member(data, topic, userId));
        JSONObject view = new JSONObject().put("topicId", topic.getString("topicId")).put("type", topic.getString("type"))
                .put("subType", topic.getString("subType")).put("name", topic.optString("name")).put("image", topic.optString("image"))
                .put("pathPub", TOPIC_PATH + topic.getString("topicId"));
        JSONArray members = topic.getJSONArray("members");
        for (int i = 0; !topic.getString("type").equals("clan") && i < members.length(); i++) {
            JSONObject other = profile(data, members.getJSONObject(i));
            if (!userId.equals(other.getString("userId"))) {
                view.put("name", other.getString("displayName")).put("image", other.getString("avatar"));
            }
        }
        if (me.has("aliasId")) {
            view.put("aliasId", me.getString("aliasId")).put("aliasName", me.getString("displayName")).put("aliasAvatar", me.getString("avatar"));
        }
        return view;
    }

    /** A member ({"userId"} or {"aliasId"}) with its userId, displayName and avatar. */
    private static JSONObject profile(JSONObject data, JSONObject member) throws JSONException {
        if (member.has("aliasId")) {
            JSONObject alias = StubServer.find(data.getJSONArray("aliases"), "aliasId", member.getString("aliasId"));
            return new JSONObject().put("aliasId", alias.getString("aliasId")).put("userId", alias.getString("userId"))
                    .put("displayName", alias.getString("displayName")).put("avatar", alias.optString("avatar"));
        }
        JSONObject user = CoreRoutes.user(data, member.getString("userId"));
        return new JSONObject().put("userId", user.getString("userId")).put("displayName", user.getString("fullname"))
                .put("avatar", user.optString("avatar"));
    }

    /** The topic member that is this user or one of their aliases, or null. */
    private static JSONObject member(JSONObject data, JSONObject topic, String userId) throws JSONException {
        JSONArray members = topic.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (userId.equals(profile(data, members.getJSONObject(i)).getString("userId"))) {
                return members.getJSONObject(i);
            }
        }
        return null;
    }

    /** The chat of type "user" or "alias" between two members (by userId or aliasId), made when there is none. */
    private static JSONObject chat(JSONObject data, String type, String key, String first, String second) throws JSONException {
        JSONArray topics = data.getJSONArray("topics");
        for (int i = 0; i < topics.length(); i++) {
            JSONObject topic = topics.getJSONObject(i);
            String members = topic.getJSONArray("members").toString();
            if (topic.getString("type").equals(type) && members.contains("\"" + first + "\"") && members.contains("\"" + second + "\"")) {
                return topic;
            }
        }
        JSONObject topic = new JSONObject().put("topicId", type + "-" + first + "-" + second).put("type", type)
                .put("subType", type + "_" + type).put("members", new JSONArray()
                        .put(new JSONObject().put(key, first)).put(new JSONObject().put(key, second)));
        topics.put(topic);
        return topic;
    }

    /** The named parts of a multipart/form-data body. */
    private static Map<String, byte[]> multipart(StubServer.Request request) {
        String contentType = request.headers.getOrDefault("content-type", "");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headerEnd < 0 || nameStart < 0) {
                continue;
            }
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            String content = part.substring(headerEnd + 4, part.length() - 2);
            parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /** Relays what is published on a topic to its members' channels, and keeps messages in its history. */
    private static void relay(final StubServer server) throws IOException {
        try {
            relayTopics(server);
        } catch (MqttException e) {
            throw new IOException(e);
        }
    }

    private static void relayTopics(final StubServer server) throws MqttException {
        final MqttAsyncClient client = new MqttAsyncClient("tcp://" + StubServer.HOST + ":" + server.brokerPort(), "stub-relay", new MemoryPersistence());
        client.setCallback(new MqttCallback() {
            @Override
            public void messageArrived(String path, MqttMessage message) throws Exception {
                JSONObject sent = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8)).getJSONObject("data");
                String topicId = path.substring(TOPIC_PATH.length());
                synchronized (server) {
                    JSONObject topic = StubServer.find(server.data.getJSONArray("topics"), "topicId", topicId);
                    if (topic == null) {
                        return;
                    }
                    if (!sent.optString("type").equals("read")) {
                        JSONObject history = server.data.getJSONObject("history");
                        history.put(topicId, history.optJSONArray(topicId) == null ? new JSONArray() : history.getJSONArray(topicId));
                        history.getJSONArray(topicId).put(sent);
                    }
                    for (int i = 0; i < topic.getJSONArray("members").length(); i++) {
                        String userId = profile(server.data, topic.getJSONArray("members").getJSONObject(i)).getString("userId");
                        client.publish("torderio/users/" + userId, message.getPayload(), 1, false);
                    }
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        client.connect().waitForCompletion();
        client.subscribe(TOPIC_PATH + "+", 1).waitForCompletion();
    }
}
