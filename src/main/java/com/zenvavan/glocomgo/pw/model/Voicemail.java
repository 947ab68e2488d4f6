/*
 * Represents one voicemail entry in three forms: fields filled from JSON through the
 * SerializedName keys, a Parcelable for passing between components, and a row of the voicemail
 * SQLite table. The raw from text may hold a name and an extension as "name<ext>", and the sender
 * getters split it. Saving stores the split name and extension, while reading rows back refills
 * from with the extension only. Static helpers build the table, insert lists in one transaction,
 * delete all rows, and produce the SQL used to list a folder or fetch a single row.
 */
package com.zenvavan.glocomgo.pw.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenvavan.glocomgo.utils.FormattingUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Voicemail implements Parcelable{

    public static final String TABLE = "voicemail";

    /**
     * Column names of the voicemail table; the create statement, getContentValues and the query
     * builders all use these constants, so renaming one here renames it everywhere this class
     * builds SQL.
     */
    public static final String FROM_NAME = "vm_from_name";
    public static final String FROM_EXTENSION = "vm_from_extension";
    public static final String DURATION = "vm_duration";
    public static final String FILE_NAME = "vm_file_name";
    public static final String TIMESTAMP = "vm_timestamp";
    public static final String FOLDER = "vm_folder";

    /**
     * Values stored in the folder column and passed as the folder argument of the query helpers.
     */
    public static final int FOLDER_NEW = 0;
    public static final int FOLDER_OLD = 1;

    public static final String TAG = "Voicemail";
    /**
     * Raw caller id text, either a plain extension or a name followed by an extension in angle
     * brackets, which the getters below split.
     */
    @SerializedName("callerid")
    String from;
    @SerializedName("duration")
    int duration;
    @SerializedName("file_name")
    String fileName;
    @SerializedName("timestamp")
    long timestamp;
    /**
     * Not written to a parcel, and defaults to 0, the value of FOLDER_NEW.
     */
    int folder;

    /**
     * Written to parcels but never stored in the database, so entries read back by
     * retrieveVoicemailsByFolder have no extension.
     */
    Extension extension;

    public Voicemail() {}

    /**
     * Reads fields in the exact order writeToParcel writes them; changing one side without the
     * other misaligns every later field. Folder is not in the parcel, so it comes back as 0.
     */
    public Voicemail(Parcel in) {
        from = in.readString();
        duration = in.readInt();
        fileName = in.readString();
        timestamp = in.readLong();
        extension = in.readParcelable(Extension.class.getClassLoader());
    }

    public Extension getExtension() {
        return extension;
    }

    public void setExtension(Extension extension) {
        this.extension = extension;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        return "Voicemail [extension=" + extension + ", from=" + from + ", duration=" + duration + ", fileName=" + fileName + ", timestamp=" + timestamp + "]";
    }

    public String getFrom() {
        // For "Alice <101>" the text before the first "<" is returned, "Alice " with its trailing
        // space; text without "<" comes back unchanged. from must be non-null here and in the
        // other two sender getters.
        if (from.contains("<")) {
            return from.split("<")[0];
        }
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getDurationString() {
        // Scaled by 1000 before formatting, so a duration of 65 is passed as 65000.
        return FormattingUtils.getTimeString(duration * 1000);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(from);
        dest.writeInt(duration);
        dest.writeString(fileName);
        dest.writeLong(timestamp);
        // A null extension is written as null and is read back as null by the Parcel constructor.
        dest.writeParcelable(extension, 0);
    }

    public String getFromExtension() {
        if (from.contains("<")) {
            // Takes the text between the first "<" and the next ">", so "Alice <101>" gives "101".
            // A plain value such as "101" is returned whole, so rows saved from either form carry
            // the extension in the extension column.
            return from.split("<")[1].split(">")[0];
        }
        return from;
    }

    public String getFromName() {
        // Splits without checking for "<"; when there is none the single part is the whole string,
        // so the result matches getFrom.
        return from.split("<")[0];
    }

    /**
     * Required by Parcelable; Android looks this field up by name to rebuild instances through the
     * Parcel constructor.
     */
    public static final Creator<Voicemail> CREATOR = new Creator<Voicemail>() {
        @Override
        public Voicemail createFromParcel(Parcel in) {
            return new Voicemail(in);
        }

        @Override
        public Voicemail[] newArray(int size) {
            return new Voicemail[size];
        }
    };

    /**
     * Stores the parsed name and extension rather than the raw from text, plus the folder; the
     * extension object is not stored.
     */
    private ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(DURATION, duration);
        cv.put(FILE_NAME, fileName);
        cv.put(FROM_EXTENSION, getFromExtension());
        cv.put(FROM_NAME, getFrom());
        cv.put(TIMESTAMP, timestamp);
        cv.put(FOLDER, folder);
        return cv;
    }

    public void save(SQLiteDatabase dbRawInstance) {
        dbRawInstance.insert(TABLE, null, getContentValues());
    }

    public static void saveAll(SQLiteDatabase dbRawInstance, List<Voicemail> voicemails) {
        Logger.d(TAG, "saveAll");
        try {
            // All inserts share one transaction: setTransactionSuccessful is reached only if every
            // save returns without throwing, and endTransaction in the finally block then commits,
            // or rolls every insert back when an exception left the loop.
            dbRawInstance.beginTransaction();
            for (Voicemail vm : voicemails) {
                vm.save(dbRawInstance);
            }
            dbRawInstance.setTransactionSuccessful();
        } finally {
            dbRawInstance.endTransaction();
        }
    }

    public static List<Voicemail> retrieveVoicemailsByFolder(SQLiteDatabase dbRawInstance, int folder) {
        Logger.d(TAG, "saveAll");
        List<Voicemail> list = new ArrayList<>();
        // folder is an int, so concatenating it puts a plain number into the SQL.
        final String query = "SELECT * FROM " + TABLE + " WHERE " + FOLDER + " = " + folder;
        Cursor cursor = dbRawInstance.rawQuery(query, null);
        // An empty result returns the empty list at once after closing the cursor.
        if (cursor.getCount() <= 0) {
            cursor.close();
            return list;
        }

        while (cursor.moveToNext()) {
            Voicemail vm = new Voicemail();
            // from is filled from the extension column only, so a read-back entry has no name part
            // and all three sender getters return the extension; folder and the row _id are not
            // read.
            vm.from = cursor.getString(cursor.getColumnIndex(FROM_EXTENSION));
            vm.timestamp = cursor.getLong(cursor.getColumnIndex(TIMESTAMP));
            vm.duration = cursor.getInt(cursor.getColumnIndex(DURATION));
            vm.fileName = cursor.getString(cursor.getColumnIndex(FILE_NAME));
            list.add(vm);
        }
        cursor.close();
        return list;
    }

    public static void deleteAll(SQLiteDatabase dbRawInstance) {
        Logger.d(TAG, "deleteAll");
        dbRawInstance.delete(TABLE, null, null);
    }

    /**
     * folder is matched against the folder column, e.g. FOLDER_NEW or FOLDER_OLD. Rows come
     * back newest first.
     */
    public static String getAllQuery(int folder) {
        // Selects _id with every data column through the vm alias and sorts by timestamp, the same
        // column list getSingleVmQuery uses.
        return "SELECT " +
                " vm._id, vm." + FROM_EXTENSION + ", vm." + FROM_NAME + ", vm." + DURATION + ", vm." + FILE_NAME + ", vm." + TIMESTAMP + ", vm." + FOLDER +
                "  FROM " + TABLE + " vm" +
                " WHERE " + "vm." + FOLDER + " =" + folder +
                " ORDER BY " + "vm." + TIMESTAMP + " DESC";
    }

    public int getFolder() {
        return folder;
    }

    public void setFolder(int folder) {
        this.folder = folder;
    }

    /**
     * Two entries are equal when extension and timestamp match. A null from on either object
     * gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Voicemail) {
            Voicemail other = (Voicemail) o;
            // Compares extensions, not raw text: an entry with from "Bob<101>" equals one read
            // back from the database with from "101" when both timestamps match.
            return from != null && other.from != null && getFromExtension().equals(other.getFromExtension()) && timestamp == other.timestamp;
        }
        return false;
    }

    public static String getCreateTableStatement() {
        // _id INTEGER PRIMARY KEY makes _id the SQLite rowid, so inserts that leave it out, as
        // save does, get a new id automatically.
        return "CREATE TABLE " + TABLE + "(" +
                "_id INTEGER PRIMARY KEY," +
                FROM_EXTENSION + " TEXT," +
                FROM_NAME + " TEXT," +
                DURATION + " INTEGER," +
                FILE_NAME + " TEXT," +
                TIMESTAMP + " INTEGER," +
                FOLDER + " INTEGER" +
                ")";
    }

    public static String getSingleVmQuery() {
        // The ? is bound by the caller's selection argument; matching one _id yields at most one
        // row, so the ORDER BY has nothing to reorder.
        return "SELECT " +
                " vm._id, vm." + FROM_EXTENSION + ", vm." + FROM_NAME + ", vm." + DURATION + ", vm." + FILE_NAME + ", vm." + TIMESTAMP + ", vm." + FOLDER +
                "  FROM " + TABLE + " vm" +
                " WHERE vm._id = ? " + " ORDER BY " +
                "vm." + TIMESTAMP + " DESC";
    }
}
