/*
 * Reads and writes the images table through the shared SQLiteOpenHelper. DaoManager creates a
 * single instance and hands it out through getImageDao.
 */
package com.torderio.android.chat.model;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The images table of the SDK's database. */
public class ImageDao {
    private final SQLiteOpenHelper helper;

    ImageDao(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public long count() {
        // Counts every row, including any with a NULL value.
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "images");
    }

    public void insertOrReplace(Image image) {
        ContentValues values = new ContentValues();
        values.put("name", image.getName());
        values.put("value", image.getValue());
        // Names are the primary key, so writing an image with an existing name overwrites its
        // stored value.
        helper.getWritableDatabase().insertWithOnConflict("images", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
