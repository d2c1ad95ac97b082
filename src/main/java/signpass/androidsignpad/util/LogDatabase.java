/*
 * SQLite store of log entries in a single logs table, each row holding a user id, device GCM
 * string, timestamp, id, type, state and data. insertLogEntry appends one row, and fetchAndClear
 * copies all rows for a user into a KdbTable and then deletes them within one transaction, so an
 * entry is handed out once. A version change drops the table with its rows and recreates it.
 */
package signpass.androidsignpad.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDatabase extends SQLiteOpenHelper {
    public static final String DB_NAME = LogDatabase.class.getName();
    public static final int DB_VERSION = 1;
    public static final String TABLE_NAME = "logs";
    public static final String COL_ID = "ID";
    public static final String COL_USER_ID = "USER_ID";
    public static final String COL_DEVICE_GCM = "DEVICE_GCM";
    public static final String COL_TIMESTAMP = "TIMESTAMP";
    public static final String COL_TYPE = "TYPE";
    public static final String COL_STATE = "STATE";
    public static final String COL_DATA = "DATA";

    public LogDatabase (Context context_) {
        super(context_, DB_NAME, null, DB_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db_) {
        // setMaximumSize takes bytes, so the file is capped at 100000000 bytes, rounded to the
        // page size.
        db_.setMaximumSize(100000000);
        db_.execSQL("CREATE TABLE " + TABLE_NAME + " ( "
                + COL_USER_ID + " TEXT, "
                + COL_DEVICE_GCM + " TEXT, "
                + COL_TIMESTAMP + " INTEGER, "
                + COL_ID + " TEXT, "
                + COL_TYPE + " TEXT, "
                + COL_STATE + " TEXT, "
                + COL_DATA + " TEXT)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db_, int prev_version_, int new_version_) {
        db_.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db_);
    }

    public KdbTable fetchAndClear(String userId_){
        // These lower-case names label the KdbTable columns, and addRow below fills them in this
        // same order.
        String[] cols = {"user_id", "device_gcm", "timestamp", "id", "type", "state", "data"};
        SQLiteDatabase db = this.getWritableDatabase();
        KdbTable tbl = new KdbTable(cols);

        // Reading and deleting inside one transaction keeps other writers from adding a row
        // between the two steps, so no entry is deleted without having been read.
        db.beginTransaction();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + COL_USER_ID + " = ?", new String[]{userId_});
        if(c.moveToFirst()){
            while (!c.isAfterLast()){
                // The user id comes from the argument rather than the cursor, since the query only
                // matches rows holding it.
                tbl.addRow(new Object[]{ userId_,
                                         c.getString(c.getColumnIndex(COL_DEVICE_GCM)),
                                         c.getLong(c.getColumnIndex(COL_TIMESTAMP)),
                                         c.getString(c.getColumnIndex(COL_ID)),
                                         c.getString(c.getColumnIndex(COL_TYPE)),
                                         c.getString(c.getColumnIndex(COL_STATE)),
                                         c.getString(c.getColumnIndex(COL_DATA))});
            c.moveToNext();
            }
        }
        c.close();
        // Removes the same rows the query returned; when the user has none, both steps change
        // nothing and an empty table is returned.
        db.delete(TABLE_NAME, COL_USER_ID + " = ?", new String[]{userId_});
        db.setTransactionSuccessful();
        db.endTransaction();
        return  tbl;
    }
    public void insertLogEntry(String userId_,
                               String deviceGcm_,
                               long timestamp_,
                               String id_,
                               String type_,
                               String state_,
                               String data_) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put(COL_USER_ID, userId_);
        row.put(COL_DEVICE_GCM, deviceGcm_);
        // Stored as INTEGER so fetchAndClear can read it back with getLong.
        row.put(COL_TIMESTAMP, timestamp_);
        row.put(COL_ID, id_);
        row.put(COL_TYPE, type_);
        row.put(COL_STATE, state_);
        row.put(COL_DATA, data_);
        db.beginTransaction();
        db.insertOrThrow(TABLE_NAME, null, row);
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
