package com.zenvavan.glocomgo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.zenvavan.glocomgo.pw.model.Extension;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The PBX extensions, one row per extension. The whole Extension is kept as its Gson JSON (so
 * the list can be rebuilt when the server answers "checksum unchanged"); extension, name and
 * avatar are columns of their own for queries, and "hint" is the live presence state, updated
 * on its own by the hint handlers.
 */
public class ExtensionsDao {

    public static final String TABLE = "extensions";
    public static final String EXTENSION = "extension";
    public static final String NAME = "name";
    public static final String AVATAR = "avatar_file_name";
    public static final String HINT = "hint";
    public static final String JSON = "json";

    private static final Gson gson = new Gson();

    public static String getCreateStatement() {
        return "CREATE TABLE " + TABLE + "(" +
                BaseColumns._ID + " INTEGER PRIMARY KEY," +
                EXTENSION + " TEXT UNIQUE," +
                NAME + " TEXT," +
                AVATAR + " TEXT," +
                HINT + " INTEGER DEFAULT -1," +
                JSON + " TEXT)";
    }

    public static String getAllQuery() {
        return "SELECT * FROM " + TABLE + " ORDER BY " + NAME + " COLLATE NOCASE";
    }

    /** Returns null when the extension is not stored. */
    public static Extension getByExtension(SQLiteDatabase db, String extension) {
        List<Extension> list = loadExtensions(db, "SELECT * FROM " + TABLE + " WHERE " + EXTENSION + "=?",
                new String[]{extension});
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<Extension> loadExtensions(SQLiteDatabase db, String query, String[] selectionArgs) {
        List<Extension> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(query, selectionArgs);
        while (cursor.moveToNext()) {
            Extension extension = gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(JSON)), Extension.class);
            extension.setHint(cursor.getInt(cursor.getColumnIndexOrThrow(HINT)));
            list.add(extension);
        }
        cursor.close();
        return list;
    }

    public static int update(SQLiteDatabase db, String extension, ContentValues values) {
        return db.update(TABLE, values, EXTENSION + "=?", new String[]{extension});
    }

    /** Replaces the stored list with this one, in one transaction. */
    public static void saveAll(SQLiteDatabase db, List<Extension> extensions) {
        db.beginTransaction();
        try {
            db.delete(TABLE, null, null);
            ContentValues cv = new ContentValues();
            for (Extension extension : extensions) {
                cv.clear();
                cv.put(EXTENSION, extension.getExtension());
                cv.put(NAME, extension.getName());
                cv.put(AVATAR, extension.getAvatarFileName());
                cv.put(HINT, extension.getHint());
                cv.put(JSON, gson.toJson(extension));
                db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
