/*
 * Opens one SQLite file at schema version 9 for the classes in this package, and holds CREATE
 * statements for the device and file_down tables. onCreate and onUpgrade make no changes, so the
 * tables come from the CREATE TABLE IF NOT EXISTS calls that DeviceDB and FileStateDB run in their
 * constructors. Callers build a fresh helper for each operation and close it when done.
 */
package com.view.ppcs.api.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which here changes
     * nothing, so existing tables keep their columns.
     */
    private static final int _Version = 9;                //數據庫Version
    private static final String _Name = "UBIAcamViewer.db";       //數據庫名

    //建立設備資訊Table的sql語句
    public static final String SQLCMD_CREATE_TABLE_DEVICE =
            "CREATE TABLE IF NOT EXISTS device(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,dev_did VARCHAR(20) NULL,dev_name VARCHAR(30) NULL,dev_pwd VARCHAR(30) NULL,dev_lid VARCHAR(30) NULL" + ");";

    public static final String SQLCMD_CREATE_TABLE_FILE_DOWNLOAD =
            "CREATE TABLE IF NOT EXISTS file_down(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, file_name VARCHAR(20) NULL,file_state INTEGER(2)" + ");";

    //建構子
    public DatabaseHelper(Context context, SQLiteDatabase.CursorFactory factory) {
        // The database file is opened or created only on the first getWritableDatabase or
        // getReadableDatabase call, not here.
        super(context, _Name, factory, _Version);
    }

    //當數據庫第1次創建時调用的方法
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    //當數據庫開啟時调用的方法
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    //當數據庫版本有更動時調用的方法
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
