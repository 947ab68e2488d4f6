package com.zenvavan.glocomgo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvavan.glocomgo.model.CallLogEntry;
import com.zenvavan.glocomgo.model.CallLogEntryExtra;
import com.zenvavan.glocomgo.pw.model.Voicemail;

/**
 * The app database: call log, voicemail and the PBX extensions. Everything in it can be fetched
 * again or is per-device history, so an upgrade simply recreates the tables.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String NAME = "app.db";
    private static final int VERSION = 1;

    public DbHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CallLogEntry.getCreateStatement());
        db.execSQL(CallLogEntryExtra.getCreateStatement());
        db.execSQL(Voicemail.getCreateTableStatement());
        db.execSQL(ExtensionsDao.getCreateStatement());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : new String[]{CallLogEntry.TABLE, CallLogEntryExtra.TABLE, Voicemail.TABLE, ExtensionsDao.TABLE}) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
}
