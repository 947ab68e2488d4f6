/*
 * Maps one detail row of call_log_extra: a single call to or from a number, with its direction,
 * its timestamp and its duration. Rows are linked to the summary table only through the number
 * text, and save always inserts, so rows build up as a per-number history. delete and deleteAll
 * both remove every row for a number, and getForEntryNumber returns a query with one "?"
 * placeholder for that number, newest first.
 */
package com.zenvavan.glocomgo.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.zenvavan.glocomgo.utils.Logger;

public class CallLogEntryExtra {

    private static final String TAG = CallLogEntryExtra.class.getSimpleName();
    /**
     * These direction codes start at 0 and are stored in cle_type; they are not the 0/1 flag
     * columns of CallLogEntry.
     */
    public static final int TYPE_INCOMING = 0;
    public static final int TYPE_OUTGOING = 1;
    public static final int TYPE_MISSED = 2;

    public static final String TABLE = "call_log_extra";
    public static final String NUMBER = "cle_number";
    public static final String TYPE = "cle_type";
    public static final String TIMESTAMP = "cle_timestamp";
    public static final String DURATION = "cle_duration";

    public String number = "";
    public int type = TYPE_INCOMING;
    public long timestamp = 0L;
    public long duration = 0L;

    public CallLogEntryExtra(String _number, int _type, long _timestamp, long _duration) {
        this.number = _number;
        this.type = _type;
        this.timestamp = _timestamp;
        this.duration = _duration;
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();

        cv.put(NUMBER, number);
        cv.put(TYPE, type);
        cv.put(TIMESTAMP, timestamp);
        cv.put(DURATION, duration);

        return cv;
    }

    public static void deleteAll(SQLiteDatabase db, String number) {
        db.delete(TABLE, NUMBER + "=?", new String[] {number});
    }

    /**
     * Never updates an existing row, so saving the same object twice produces two rows.
     */
    public void save(SQLiteDatabase db) {
        Logger.d(TAG, "save");
        db.insert(TABLE, null, getContentValues());
    }

    public static void delete(SQLiteDatabase db, String number) {
        db.delete(TABLE, NUMBER + "=?", new String[]{number});
    }

    public static String getCreateStatement() {
        return "CREATE TABLE " + TABLE + "(" +
                BaseColumns._ID + " INTEGER PRIMARY KEY," +
                NUMBER + " TEXT," +
                TYPE + " INTEGER," +
                TIMESTAMP + " INTEGER," +
                DURATION + " INTEGER)";
    }

    /**
     * The caller must bind the number as the single selection argument.
     */
    public static String getForEntryNumber() {
        return "SELECT * FROM " + TABLE + " WHERE " + NUMBER + "=? ORDER BY " + TIMESTAMP + " DESC";
    }
}
