/*
 * Opens a single SQLite database holding the SDK's images, languages and localised strings, plus
 * the notification and notification-message tables. One shared instance is reached through
 * getInstance. Single-value lookups go through queryString, which turns a missing row or NULL
 * column into "", and each caller maps that "" to its own fallback. Table access is split between
 * helper methods here and small DAO classes that share this helper.
 */
package com.torderio.android.chat.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The SDK's own database: the images it draws with, the languages and their strings. */
public class DaoManager extends SQLiteOpenHelper {
    private static final String DB_NAME = "torderio.db";
    private static final int DB_VERSION = 1;
    /**
     * Created lazily from the application context. This keeps the singleton from holding on to
     * whichever Activity first asked for it.
     */
    private static DaoManager instance;
    private final ImageDao imageDao;

    private DaoManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        imageDao = new ImageDao(this);
    }

    /**
     * Synchronized so that two threads calling this for the first time still get one instance, and
     * one open helper, between them.
     */
    public static synchronized DaoManager getInstance(Context context) {
        if (instance == null) {
            instance = new DaoManager(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. Images are keyed by name, languages
        // by code, and strings by the pair of language and key.
        db.execSQL("CREATE TABLE images (name TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE languages (code TEXT PRIMARY KEY, name TEXT, downloadUrl TEXT)");
        db.execSQL("CREATE TABLE strings (lang TEXT, key TEXT, value TEXT, PRIMARY KEY (lang, key))");
        db.execSQL("CREATE TABLE notifications (id INTEGER PRIMARY KEY, topicId TEXT)");
        db.execSQL("CREATE TABLE notification_messages (messageId TEXT PRIMARY KEY, notificationId INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ImageDao getImageDao() {
        return imageDao;
    }

    /** The base64 PNG stored under this name, or "" when there is none. */
    public String getImageByName(String name) {
        return queryString("SELECT value FROM images WHERE name = ?", name);
    }

    /** The string of this key in this language, or the key itself when none is stored. */
    public String getStringByKey(String key, String lang) {
        String value = queryString("SELECT value FROM strings WHERE key = ? AND lang = ?", key, lang);
        // A stored empty string is treated like a missing one, so it also yields the key. For
        // example, key "resend" with no "fr" row returns "resend".
        return value.isEmpty() ? key : value;
    }

    public void addLanguageToDB(List<Language> languages) {
        SQLiteDatabase db = getWritableDatabase();
        for (Language language : languages) {
            ContentValues values = new ContentValues();
            values.put("code", language.getCode());
            values.put("name", language.getName());
            values.put("downloadUrl", language.getDownloadUrl());
            // Languages are keyed by code, so adding a language whose code is already stored
            // replaces that row's name and URL instead of failing.
            db.insertWithOnConflict("languages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * True only when a row exists with a non-NULL code.
     */
    public boolean checkLangExists(String code) {
        return !queryString("SELECT code FROM languages WHERE code = ?", code).isEmpty();
    }

    public void addStrings(String lang, Map<String, String> strings) {
        SQLiteDatabase db = getWritableDatabase();
        // Inserts the whole map in one transaction. If any insert throws, endTransaction runs
        // without the success mark, and none of the batch is kept.
        db.beginTransaction();
        try {
            for (Map.Entry<String, String> entry : strings.entrySet()) {
                ContentValues values = new ContentValues();
                values.put("lang", lang);
                values.put("key", entry.getKey());
                values.put("value", entry.getValue());
                db.insertWithOnConflict("strings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private String queryString(String sql, String... args) {
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            // Returns only the first column of the first row. No row, or a NULL in that column,
            // gives "", and the cursor is closed either way.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
        }
    }

    /** The id of the notification shown for a topic, 0 when none is. */
    public long getNotificationId(String topicId) {
        String id = queryString("SELECT id FROM notifications WHERE topicId = ?", topicId);
        // An empty result means no notification row for the topic and returns 0. Otherwise the
        // stored id is parsed, e.g. "17" gives 17.
        return id.isEmpty() ? 0 : Long.parseLong(id);
    }

    public NotificationDao getNotificationDao() {
        // Unlike getImageDao, this builds a new DAO on every call. The DAOs hold only this helper,
        // so separate instances share the same database.
        return new NotificationDao(this);
    }

    public NotificationMessageDao getNotificationMessageDao() {
        return new NotificationMessageDao(this);
    }

    /**
     * Collects every messageId linked to the notification, in cursor order. It returns an empty
     * list when none match.
     */
    public List<String> getMessageIdByNotificationId(long notificationId) {
        List<String> messageIds = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT messageId FROM notification_messages WHERE notificationId = ?",
                new String[]{String.valueOf(notificationId)})) {
            while (cursor.moveToNext()) {
                messageIds.add(cursor.getString(0));
            }
        }
        return messageIds;
    }
}
