package com.torderio.android.chat.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.torderio.android.chat.model.Alias;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.model.UserEntity;
import com.torderio.android.chat.mqtt.MessageFactory;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Session;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The chat's local store: topics, their members and their messages. A message is kept as the JSON
 * of MessageFactory.toJson with its status (0 sent or received, 1 sending, 2 failed), in the order
 * it was stored.
 */
public class ConversationManager extends SQLiteOpenHelper {
    private static final String DB_NAME = "torderio_chat.db";
    private static final int PAGE_SIZE = 20;
    private static ConversationManager instance;

    private ConversationManager(Context context) {
        super(context, DB_NAME, null, 1);
    }

    public static synchronized ConversationManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConversationManager(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE topics (topicId TEXT PRIMARY KEY, type TEXT, subType TEXT, name TEXT, image TEXT,"
                + " pathPub TEXT, aliasId TEXT, aliasName TEXT, aliasAvatar TEXT)");
        db.execSQL("CREATE TABLE topic_users (topicId TEXT, userId TEXT, aliasId TEXT, displayName TEXT, avatar TEXT)");
        db.execSQL("CREATE TABLE messages (messageId TEXT PRIMARY KEY, topicId TEXT, status INTEGER, body TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public TopicEntity getTopicById(String topicId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT topicId, type, subType, name, image, pathPub, aliasId,"
                + " aliasName, aliasAvatar FROM topics WHERE topicId = ?", new String[]{topicId})) {
            if (!c.moveToFirst()) {
                return null;
            }
            TopicEntity topic = new TopicEntity(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5));
            topic.setAliasId(c.getString(6));
            topic.setAliasName(c.getString(7));
            topic.setAliasAvatar(c.getString(8));
            return topic;
        }
    }

    public void addTopicToDB(TopicEntity topic) {
        ContentValues values = new ContentValues();
        values.put("topicId", topic.getTopicId());
        values.put("type", topic.getType());
        values.put("subType", topic.getSubType());
        values.put("name", topic.getName());
        values.put("image", topic.getImage());
        values.put("pathPub", topic.getPathPub());
        values.put("aliasId", topic.getAliasId());
        values.put("aliasName", topic.getAliasName());
        values.put("aliasAvatar", topic.getAliasAvatar());
        getWritableDatabase().insertWithOnConflict("topics", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Stores the alias the player chats as in this topic. */
    public void updateTopicAlias(String topicId, Alias alias) {
        ContentValues values = new ContentValues();
        values.put("aliasId", alias.getAliasId());
        values.put("aliasName", alias.getAliasName());
        values.put("aliasAvatar", alias.getAvatar());
        getWritableDatabase().update("topics", values, "topicId = ?", new String[]{topicId});
    }

    public List<UserEntity> getTopicUserList(String topicId) {
        List<UserEntity> users = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT userId, aliasId, displayName, avatar FROM topic_users"
                + " WHERE topicId = ?", new String[]{topicId})) {
            while (c.moveToNext()) {
                users.add(new UserEntity(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
            }
        }
        return users;
    }

    public void saveTopicUserList(String topicId, List<UserEntity> users) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("topic_users", "topicId = ?", new String[]{topicId});
            for (UserEntity user : users) {
                ContentValues values = new ContentValues();
                values.put("topicId", topicId);
                values.put("userId", user.getUserId());
                values.put("aliasId", user.getAliasId());
                values.put("displayName", user.getDisplayName());
                values.put("avatar", user.getAvatar());
                db.insert("topic_users", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void addMessageToDB(Message message, int status, String topicId) {
        ContentValues values = new ContentValues();
        values.put("messageId", message.getMessageId());
        values.put("topicId", topicId);
        values.put("status", status);
        values.put("body", toJson(message));
        getWritableDatabase().insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void updateMessage(String messageId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        getWritableDatabase().update("messages", values, "messageId = ?", new String[]{messageId});
    }

    /** Marks the topic's messages still sending (status 1) failed (status 2). */
    public void failSendingMessages(String topicId) {
        ContentValues values = new ContentValues();
        values.put("status", 2);
        getWritableDatabase().update("messages", values, "topicId = ? AND status = 1", new String[]{topicId});
    }

    public void updateImageMessage(Message message) {
        updateBody(message);
    }

    public void updateVoiceMessage(Message message) {
        updateBody(message);
    }

    public void deleteMessage(String messageId) {
        getWritableDatabase().delete("messages", "messageId = ?", new String[]{messageId});
    }

    /** The id of the topic's newest stored message, "" when none is stored. */
    public String getAfterMessageId(String topicId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT messageId FROM messages WHERE topicId = ?"
                + " ORDER BY rowid DESC LIMIT 1", new String[]{topicId})) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    /** A page of the topic's stored messages, oldest first: the 20 before the newest offset ones. */
    public List<Message> getCachedChatHistory(String topicId, int offset) {
        List<Message> messages = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT body, status FROM messages WHERE topicId = ?"
                + " ORDER BY rowid DESC LIMIT ? OFFSET ?", new String[]{topicId, String.valueOf(PAGE_SIZE), String.valueOf(offset)})) {
            while (c.moveToNext()) {
                Message message = JsonParser.parseMessage(new JSONObject(c.getString(0)));
                message.setStatus(c.getInt(1));
                messages.add(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Collections.reverse(messages);
        return messages;
    }

    /** The line under the last message that names who has seen it. */
    public static String getSeenMessage(Context context, List<String> names) {
        String format = DaoManager.getInstance(context).getStringByKey("seen_by", Session.getInstance().getLanguage());
        return String.format(format, TextUtils.join(", ", names));
    }

    private void updateBody(Message message) {
        ContentValues values = new ContentValues();
        values.put("status", message.getStatus());
        values.put("body", toJson(message));
        getWritableDatabase().update("messages", values, "messageId = ?", new String[]{message.getMessageId()});
    }

    private static String toJson(Message message) {
        try {
            return MessageFactory.toJson(message).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
