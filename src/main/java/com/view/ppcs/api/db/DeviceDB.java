/*
 * Stores device records (did, name, password, lid) in the device table and turns rows into Device
 * objects. Each method builds its own DatabaseHelper, opens a connection, runs one query or write,
 * and closes it again, so no connection is kept between calls. A constructor given a non-null
 * context creates the table if it is missing. The subscribe-add and remove-by-UID paths also call
 * DpsTokenManager for the did before writing to the table.
 */
package com.view.ppcs.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torbemex.ppcs_api.DpsTokenManager;
import com.view.ppcs.api.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceDB {
    private Context context = null;
    static final String TableName = "device";
    /**
     * Holds the instance built by the first getInstance call; later calls return it whatever
     * Context they pass.
     */
    public static DeviceDB deviceDB = null;

    /**
     * Leaves context null and skips table creation.
     */
    public DeviceDB() {

    }

    public static DeviceDB getInstance(Context c) {
        if (null == deviceDB) {
            deviceDB = new DeviceDB(c);
        }
        return deviceDB;
    }

    public DeviceDB(Context c) {
        this.context = c;

        // With a null context the object is still built, but the table is not ensured.
        if (null == this.context)
            return;

        SQLiteDatabase database = null;
        DatabaseHelper dbHelper = null;
        try {
            dbHelper = new DatabaseHelper(this.context, null);
            database = dbHelper.getWritableDatabase();
            // Same columns as SQLCMD_CREATE_TABLE_DEVICE; IF NOT EXISTS makes repeated
            // construction harmless, and any SQLException is swallowed so construction does not
            // fail from it.
            database.execSQL("CREATE TABLE IF NOT EXISTS " + TableName + "(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
                    + ",dev_did VARCHAR(20) NULL,dev_name VARCHAR(30) NULL"
                    + ",dev_pwd VARCHAR(30) NULL,dev_lid VARCHAR(30) NULL);");
        } catch (SQLException ex) {
        } finally {
            // The connection is closed before its helper.
            if (null != database)
                database.close();
            if (null != dbHelper)
                dbHelper.close();
        }
    }

    /**
     * Returns the new row id, or -1 if anything throws, including a null did at toUpperCase.
     * dev_did has no unique constraint, so adding the same did twice gives two rows.
     */
    public long addDevice(String did, String name, String pwd, String lid) {
        long dev_id = -1;
        SQLiteDatabase database = null;
        DatabaseHelper dbHelper = null;
        try {
            ContentValues values = new ContentValues();
            // Stored in upper case, e.g. "abc123" becomes "ABC123"; the exact "dev_did = ?"
            // lookups below then match only upper-case arguments, since SQLite compares text
            // case-sensitively by default.
            values.put("dev_did", did.toUpperCase());
            values.put("dev_name", name);
            values.put("dev_pwd", pwd);
            values.put("dev_lid", lid);
            dbHelper = new DatabaseHelper(context, null);
            database = dbHelper.getWritableDatabase();
            dev_id = database.insertOrThrow(TableName, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != database)
                database.close();
            if (null != dbHelper)
                dbHelper.close();
        }
        return dev_id;

    }

    /**
     * The subscription is made first and is kept even if the insert fails and -1 is returned.
     */
    public long addDeviceSubscribe(String did, String name, String pwd, String lid) {
        DpsTokenManager.getInstance(context).subscribe(did);
        return addDevice(did, name, pwd, lid);
    }


    /**
     * Deletes every row but keeps the table.
     */
    public void cleanDevice() {
        DatabaseHelper dbHelp = new DatabaseHelper(context, null);
        SQLiteDatabase db = dbHelp.getWritableDatabase();
        db.delete(TableName, null, null);
        db.close();
    }

    /**
     * 取得資料表「Device」所有資料的Device列表
     *
     * @return Device列表
     */
    public List<Device> getDeviceFormDatabase() {
        DatabaseHelper dbHelp = new DatabaseHelper(context, null);
        SQLiteDatabase db = dbHelp.getReadableDatabase();
        // The LIMIT rides in the order-by clause, so at most the first 50 rows by ascending _id
        // are read.
        Cursor cursor = db.query(TableName, new String[]{"_id", "dev_did", "dev_name", "dev_pwd", "dev_lid"}, null, null, null, null, "_id LIMIT 50");
        List<Device> list = new ArrayList<Device>();
        // An empty table gives an empty list, not null.
        while (cursor.moveToNext()) {
            long dbid = cursor.getLong(0);
            String did = cursor.getString(1);
            String name = cursor.getString(2);
            String pwd = cursor.getString(3);
            // A NULL dev_lid stays null.
            String lid = cursor.isNull(4) ? null : cursor.getString(4).toUpperCase();
            Device device = new Device(context, dbid, did, name, pwd, lid);
            list.add(device);
        }
        cursor.close();
        db.close();
        dbHelp.close();
        return list;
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
        // _id is the primary key, so at most one row changes; result is the changed-row count (0
        // when no id matches) and is only logged.
        int result = db.update(TableName, values, "_id = " + device.getDbid(), null);
        Log.e(getClass().getName(), "kai..修改设备结果:" + result);
        db.close();
        helper.close();
    }

    /**
     * Changes the password of every row whose dev_did equals UID exactly; String.valueOf turns a
     * null UID into the text "null".
     */
    public void updateDeviceViewPwdByDID(String UID, String pwd) {
        DatabaseHelper helper = new DatabaseHelper(context, null);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("dev_pwd", pwd);
        db.update(TableName, values, "dev_did = ?", new String[]{String.valueOf(UID)});
        db.close();
        helper.close();
    }

    /**
     * Overwrites all four columns of the row with this _id; did is stored as given, without the
     * upper-casing addDevice applies.
     */
    public void updateDeviceInfo(long dbid, String lid, String name, String viewPWD, String did) {
        DatabaseHelper helper = new DatabaseHelper(context, null);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("dev_name", name);
        values.put("dev_pwd", viewPWD);
        values.put("dev_lid", lid);
        values.put("dev_did", did);
        int result = db.update(TableName, values, "_id = " + dbid, null);
        Log.e(getClass().getName(), "kai..修改设备结果：" + result + ",lid=" + lid);
        db.close();
        helper.close();
    }

    /**
     * Deletes rows of the snapshot table whose dev_did equals did exactly.
     */
    public void removeSnapshotByUID(String did) {
        DatabaseHelper helper = new DatabaseHelper(context, null);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("snapshot", "dev_did = ?", new String[]{String.valueOf(did)});
        db.close();
        helper.close();
    }

    /**
     * Unsubscribes first, then deletes every row with this exact did, duplicates included.
     */
    public void removeDeviceByUID(String did) {
        DpsTokenManager.getInstance(context).unsubscribe(did);
        DatabaseHelper helper = new DatabaseHelper(context, null);
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = "dev_did = ?";
        db.delete(TableName, where, new String[]{String.valueOf(did)});
        db.close();
        helper.close();
    }

    /**
     * True when at least one row matches exactly; the LIMIT only caps how many are counted.
     */
    public boolean isExistDevice(String did) {
        DatabaseHelper helper = new DatabaseHelper(context, null);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query(TableName, new String[]{"_id"}, "dev_did = ?", new String[]{String.valueOf(did)}, null, null, "_id LIMIT 50");
        if (cursor.getCount() > 0) {
            cursor.close();
            db.close();
            helper.close();
            return true;
        }
        cursor.close();
        db.close();
        helper.close();
        return false;
    }

    /**
     * Scans the first 50 rows in Java and compares case-insensitively, so "abc" finds a stored
     * "ABC", unlike the exact SQL lookups; returns the first match by _id, or null. lid is
     * returned as stored, not upper-cased.
     */
    public Device getLocalDevice(String did) {
        DatabaseHelper helper = new DatabaseHelper(context, null);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query(TableName, new String[]{"_id", "dev_did", "dev_name", "dev_pwd", "dev_lid"}, null, null, null, null, "_id LIMIT 50");
        while (cursor.moveToNext()) {
            long dbid = cursor.getLong(0);
            String storedDid = cursor.getString(1);
            String name = cursor.getString(2);
            String pwd = cursor.getString(3);
            String lid = cursor.getString(4);
            // A Device is built for each row before its did is compared.
            Device device = new Device(context, dbid, storedDid, name, pwd, lid);
            Log.d("kai..DeviceDb", "getLocalDevice" + storedDid + " " + did);
            if (storedDid.equalsIgnoreCase(did)) {
                cursor.close();
                if (db != null) {
                    db.close();
                }
                if (helper != null) {
                    helper.close();
                }
                return device;
            }
        }
        cursor.close();
        db.close();
        helper.close();
        return null;
    }

    /**
     * 取得資料表「Device」對應DB_ID的資料
     *
     * @param uid 資料表「Device」欄位「dev_did」對應值
     */
    public long getDBIDbyUID(String uid) {
        // Returns the _id of the lowest-_id row whose dev_did matches exactly, or 0 when none
        // does; AUTOINCREMENT ids start at 1, so 0 cannot be a real row.
        DatabaseHelper helper = new DatabaseHelper(context, null);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query(TableName, new String[]{"_id"}, "dev_did = ?", new String[]{String.valueOf(uid)}, null, null, "_id" + " LIMIT 50");
        // The loop runs at most once, returning on the first row.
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
