/*
 * Deletes rows from the notification_messages table through the shared SQLiteOpenHelper.
 * DaoManager returns a new instance each time it is asked for one.
 */
package com.torderio.android.chat.model;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/** The notification_messages table of the SDK's database: the messages each notification shows. */
public class NotificationMessageDao {
    private final SQLiteOpenHelper helper;

    NotificationMessageDao(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * Deletes by message id, all inside one transaction. If any delete throws, none of the list's
     * deletions are kept. An empty list commits an empty transaction, and ids with no row are
     * skipped without error.
     */
    public void deleteByKeyInTx(List<String> messageIds) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (String messageId : messageIds) {
                db.delete("notification_messages", "messageId = ?", new String[]{messageId});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
