/*
 * Maps one row of the call_log table, which holds one summary row per number, and provides the SQL
 * strings and helpers for that table. Each save updates the row for the entry's number or inserts
 * a new one, and always adds a detail row through CallLogEntryExtra. Deleting one entry also
 * removes every detail row with the same number. Incoming, outgoing and missed are stored as
 * separate 0/1 columns, and every list query sorts by timestamp, newest first.
 */
package com.zenvavan.glocomgo.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.zenvavan.glocomgo.utils.Logger;

public class CallLogEntry {

    public static final String TAG = CallLogEntry.class.getSimpleName();

    /**
     * These TYPE_ values describe who the call was with and are stored in cl_type; they are
     * separate from the direction flags below.
     */
    public static final int TYPE_EXTENSION = 0;
    public static final int TYPE_PHONE_NUMBER = 1;
    public static final int TYPE_CONFERENCE = 2;

    public static final String TABLE = "call_log";
    public static final String NUMBER = "cl_number";
    public static final String NAME = "cl_name";
    public static final String AVATAR = "cl_avatar";
    public static final String TYPE = "cl_type";
    public static final String INCOMING = "cl_incoming";
    public static final String OUTGOING = "cl_outgoing";
    public static final String MISSED = "cl_missed";
    public static final String TIMESTAMP = "cl_timestamp";

    /**
     * Only getById fills this in; save neither reads nor sets it, because rows are matched by
     * number.
     */
    public long id;
    public String number = "";
    public String name = "";
    public String avatarUri = null;
    public int type = TYPE_EXTENSION;
    public boolean hasIncoming = false;
    public boolean hasOutgoing = false;
    public boolean hasMissed = false;
    public long timestamp = 0L;

    /**
     * save calls this object's save without a null check, so it has to be set before an entry is
     * saved.
     */
    public CallLogEntryExtra callLogEntryExtra;

    /**
     * Package-private no-argument constructor, used by getById before it fills the fields from the
     * cursor.
     */
    CallLogEntry() {
    }

    public CallLogEntry(String _number, String _name, int _type, long _timestamp, String avatarUri) {
        this.number = _number;
        this.name = _name;
        this.type = _type;
        this.timestamp = _timestamp;
        this.avatarUri = avatarUri;
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();

        cv.put(NUMBER, number);
        cv.put(NAME, name);
        cv.put(AVATAR, avatarUri);
        cv.put(TYPE, type);
        // Later flag blocks overwrite earlier ones. If hasIncoming and hasMissed are both true,
        // the row gets MISSED=1, INCOMING=0 and OUTGOING=0. If no flag is set, none of the three
        // columns is put, so an insert falls back to the column default 0 and an update leaves the
        // stored flags as they were.
        if (hasIncoming) {
            cv.put(INCOMING, 1);
            cv.put(OUTGOING, 0);
            cv.put(MISSED, 0);
        }
        if (hasOutgoing) {
            cv.put(OUTGOING, 1);
            cv.put(INCOMING, 0);
            cv.put(MISSED, 0);
        }
        if (hasMissed) {
            cv.put(MISSED, 1);
            cv.put(INCOMING, 0);
            cv.put(OUTGOING, 0);
        }

        cv.put(TIMESTAMP, timestamp);

        return cv;
    }

    public static void save(SQLiteDatabase db, CallLogEntry callLogEntry) {
        Logger.d(TAG, "save callLogEntry=" + callLogEntry);
        // The match is on number, not _id, so every row with that number is overwritten; res
        // counts the affected rows, and 0 means no row exists yet.
        int res = db.update(TABLE, callLogEntry.getContentValues(), NUMBER + "=?", new String[] {callLogEntry.number});
        if (res == 0) { // not present - insert
            db.insert(TABLE, null, callLogEntry.getContentValues());
        }
        // The detail row is inserted on every save, so each call adds one history row even when
        // the summary row was only updated.
        callLogEntry.callLogEntryExtra.save(db);
    }

    public static CallLogEntry getById(SQLiteDatabase db, long id) {
        Cursor cursor = db.query(TABLE, null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
        CallLogEntry callLogEntry = new CallLogEntry();
        // Returns null when no row has that _id; the cursor is closed on both paths.
        if (cursor.moveToFirst()) {
            callLogEntry.id = id;
            callLogEntry.name = cursor.getString(cursor.getColumnIndex(NAME));
            callLogEntry.number = cursor.getString(cursor.getColumnIndex(NUMBER));
            callLogEntry.avatarUri = cursor.getString(cursor.getColumnIndex(AVATAR));
            // Flags are true only for a stored value of exactly 1.
            callLogEntry.hasIncoming = cursor.getInt(cursor.getColumnIndex(INCOMING)) == 1;
            callLogEntry.hasOutgoing = cursor.getInt(cursor.getColumnIndex(OUTGOING)) == 1;
            callLogEntry.hasMissed = cursor.getInt(cursor.getColumnIndex(MISSED)) == 1;
            callLogEntry.type = cursor.getInt(cursor.getColumnIndex(TYPE));
            callLogEntry.timestamp = cursor.getLong(cursor.getColumnIndex(TIMESTAMP));

            cursor.close();
            return callLogEntry;
        }
        cursor.close();
        return null;
    }

    @Override
    public String toString() {
        return "CallLogEntry [number=" + number + ", name=" + name + ", avatar=" + avatarUri + ", type=" + type
                + ", hasIncoming=" + hasIncoming + ", hasOutgoing=" + hasOutgoing + ", hasMissed=" + hasMissed
                + ", timestamp=" + timestamp + ", callLogEntryExtra=" + callLogEntryExtra + "]";
    }

    /**
     * The summary row is removed by _id, but detail rows are removed by number, so all history for
     * that number goes too.
     */
    public static void delete(SQLiteDatabase db, long id, String number) {
        db.delete(TABLE, "_id=?", new String[]{String.valueOf(id)});
        CallLogEntryExtra.delete(db, number);
    }

    /**
     * Clears both tables completely.
     */
    public static void deleteAll(SQLiteDatabase db) {
        db.delete(TABLE, null, null);
        db.delete(CallLogEntryExtra.TABLE, null, null);
    }

    public static String getAllQuery() {
        return "SELECT * FROM " + TABLE + " ORDER BY " + TIMESTAMP + " DESC";
    }

    /**
     * _id INTEGER PRIMARY KEY makes SQLite assign the row id. Nothing in the schema makes number
     * unique; one row per number depends on save updating before it inserts.
     */
    public static String getCreateStatement() {
        return "CREATE TABLE " + TABLE + "(" +
                BaseColumns._ID + " INTEGER PRIMARY KEY," +
                NUMBER + " TEXT," +
                NAME + " TEXT," +
                AVATAR + " TEXT NULL," +
                TYPE + " INTEGER," +
                INCOMING + " INTEGER DEFAULT 0," +
                OUTGOING + " INTEGER DEFAULT 0," +
                MISSED + " INTEGER DEFAULT 0," +
                TIMESTAMP + " INTEGER)";
    }

    /**
     * The incoming, missed and outgoing queries each filter on their own flag column and use the
     * same newest-first order as getAllQuery.
     */
    public static String getIncomingQuery() {
        return "SELECT * FROM " + TABLE + " WHERE " +INCOMING +"=1"  + " ORDER BY " + TIMESTAMP + " DESC";

    }

    public static String getMissedQuery() {
        return "SELECT * FROM " + TABLE + " WHERE " +MISSED +"=1"  + " ORDER BY " + TIMESTAMP + " DESC";

    }

    public static String getOutgoingQuery() {
        return "SELECT * FROM " + TABLE + " WHERE " +OUTGOING +"=1"  + " ORDER BY " + TIMESTAMP + " DESC";
    }
}
