package com.torderio.android.chat.model;

import android.database.sqlite.SQLiteOpenHelper;

/** The notifications table of the SDK's database: one shown notification per topic. */
public class NotificationDao {
    private final SQLiteOpenHelper helper;

    NotificationDao(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public void deleteByKey(long id) {
        helper.getWritableDatabase().delete("notifications", "id = ?", new String[]{String.valueOf(id)});
    }
}
