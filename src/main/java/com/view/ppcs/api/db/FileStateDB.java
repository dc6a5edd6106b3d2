/*
 * Keeps an integer state per file name in the file_down table, with the same open-run-close
 * pattern per call as DeviceDB. A constructor given a non-null context creates file_down if it is
 * missing, and getInstance caches the first instance statically. Several methods act on the device
 * and snapshot tables with the same SQL as DeviceDB, but without any DpsTokenManager calls.
 */
package com.view.ppcs.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.view.ppcs.api.Device;

public class FileStateDB {
    private Context context = null;
    static final String TableName = "file_down";
    /**
     * Set once by getInstance; later calls return it whatever Context they pass.
     */
    public static FileStateDB fileStateDB = null;

    public FileStateDB() {

    }

    public static FileStateDB getInstance(Context c) {
        if (null == fileStateDB) {
            fileStateDB = new FileStateDB(c);
        }
        return fileStateDB;
    }

    public FileStateDB(Context c) {
        this.context = c;

        // With a null context the object is built but file_down is not ensured.
        if (null == this.context)
            return;

        SQLiteDatabase database = null;
        DatabaseHelper dbHelper = null;
        try {
            dbHelper = new DatabaseHelper(this.context, null);
            database = dbHelper.getWritableDatabase();
            // Same columns as SQLCMD_CREATE_TABLE_FILE_DOWNLOAD; an SQLException here is
            // swallowed.
            database.execSQL("CREATE TABLE IF NOT EXISTS " + TableName + "(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
                    + ", file_name VARCHAR(20) NULL,file_state INTEGER(2));");
        } catch (SQLException ex) {
        } finally {
            if (null != database)
                database.close();
            if (null != dbHelper)
                dbHelper.close();
        }
    }


    /**
     * Returns the new row id, or -1 on any exception. file_name is not unique, so adding a name
     * twice leaves two rows, and the update and remove methods below then act on both.
     */
    public long addFile(String name, int state) {
        long rowId = -1;
        SQLiteDatabase database = null;
        DatabaseHelper dbHelper = null;
        try {
            ContentValues values = new ContentValues();
            values.put("file_name", name);
            values.put("file_state", state);
            dbHelper = new DatabaseHelper(context, null);
            database = dbHelper.getWritableDatabase();
            rowId = database.insertOrThrow(TableName, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != database)
                database.close();
            if (null != dbHelper)
                dbHelper.close();
        }
        return rowId;

    }

    /**
     * Clears the device table, not file_down.
     */
    public void cleanDevice() {
        DatabaseHelper dbHelp = new DatabaseHelper(context, null);
        SQLiteDatabase db = dbHelp.getWritableDatabase();
        db.delete("device", null, null);
        db.close();
    }

    /**
     * 更新資料表「Device」對應DB_ID的密碼
     *
     * @param device 含DB_ID與新密碼的設備
     */
    public void updateDevicePassword(Device device) {
        DatabaseHelper helper = new DatabaseHelper(context, null);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("dev_pwd", device.getPwd());
        // Writes to the device table by _id; at most one row changes, and the count is only
        // logged.
        int result = db.update("device", values, "_id = " + device.getDbid(), null);
        Log.e(getClass().getName(), "kai..修改设备结果:" + result);
        db.close();
        helper.close();
    }

    public void updateDeviceViewPwdByDID(String UID, String pwd) {
        DatabaseHelper helper = new DatabaseHelper(context, null);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("dev_pwd", pwd);
        // Every device row with this exact dev_did gets the new password; a null UID becomes the
        // text "null".
        db.update("device", values, "dev_did = ?", new String[]{String.valueOf(UID)});
        db.close();
        helper.close();
    }

    public void updateDeviceInfo(long dbid, String lid, String name, String viewPWD, String did) {
        DatabaseHelper helper = new DatabaseHelper(context, null);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("dev_name", name);
        values.put("dev_pwd", viewPWD);
        values.put("dev_lid", lid);
        values.put("dev_did", did);
        // Replaces all four device columns for this _id, storing did as given.
        int result = db.update("device", values, "_id = " + dbid, null);
        Log.e(getClass().getName(), "kai..修改设备结果：" + result + ",lid=" + lid);
        db.close();
        helper.close();
    }

    /**
     * Sets the state on every row with this name; no row is inserted when the name is absent.
     */
    public void updateFileState(String name, int state) {
        DatabaseHelper helper = new DatabaseHelper(context, null);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("file_state", state);
        db.update(TableName, values, "file_name = ?", new String[]{String.valueOf(name)});
        db.close();
        helper.close();
    }

    /**
     * Deletes every row with this exact name.
     */
    public void removeFile(String name) {
        DatabaseHelper helper = new DatabaseHelper(context, null);
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = "file_name = ?";
        db.delete(TableName, where, new String[]{String.valueOf(name)});
        db.close();
        helper.close();
    }

    public void removeSnapshotByUID(String did) {
        DatabaseHelper helper = new DatabaseHelper(context, null);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Deletes snapshot rows whose dev_did equals did exactly.
        db.delete("snapshot", "dev_did = ?", new String[]{String.valueOf(did)});
        db.close();
        helper.close();
    }

    /**
     * Returns -1 when no row has this name.
     */
    public int getFileState(String name) {
        int state = -1;
        DatabaseHelper helper = new DatabaseHelper(context, null);
        SQLiteDatabase db = helper.getReadableDatabase();
        // A null projection returns every column in table order, so index 2 is file_state.
        Cursor cursor = db.query(TableName, null, "file_name = ?", new String[]{String.valueOf(name)}, null, null, "_id" + " LIMIT 50");
        // The loop keeps the last match, e.g. rows (1,"a",0) and (2,"a",1) give 1, the state of
        // the highest _id among the first 50 matches.
        while (cursor.moveToNext()) {
            state = cursor.getInt(2);
        }
        cursor.close();
        db.close();
        helper.close();
        return state;
    }

    /**
     * 取得資料表「Device」對應DB_ID的資料
     *
     * @param uid 資料表「Device」欄位「dev_did」對應值
     */
    public long getDBIDbyUID(String uid) {
        // Looks up the device table, returning the lowest matching _id, or 0 when no row matches.
        DatabaseHelper helper = new DatabaseHelper(context, null);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("device", new String[]{"_id"}, "dev_did = ?", new String[]{String.valueOf(uid)}, null, null, "_id" + " LIMIT 50");
        while (cursor.moveToNext()) {
            long result = cursor.getLong(0);
            db.close();
            cursor.close();
            helper.close();
            return result;
        }
        db.close();
        cursor.close();
        return 0;
    }
}
