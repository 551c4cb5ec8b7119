/*
 * Opens the DalritoDB SQLite database at version 1 through SQLiteOpenHelper and creates the
 * six-column BLE table when the file is first made. The connection lives in a static field shared
 * by every instance and subclass. It is set in onCreate or by a subclass, and COLUMN_INSERT runs
 * raw SQL against it.
 */
package com.dalrito.SQL;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseClass extends SQLiteOpenHelper
{
    protected static final String DBName = "DalritoDB";
    protected static final int DBVersion = 1;

    /**
     * Because it is static, all instances share one handle; it stays null until onCreate runs or a
     * subclass assigns it.
     */
    protected static SQLiteDatabase Database;

    protected static final String ID = "_id";
    protected static boolean DeBug = true;

    public DataBaseClass(Context CTX)
    {
        super(CTX, DBName, null, DBVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase Db)
    {
        Log.v("DataBaseClass", "onCreate");
        Database = Db;
        CREATE_BLE();
    }

    @Override
    public synchronized void close()
    {
        super.close();
    }

    private void CREATE_BLE()
    {
        // IF NOT EXISTS keeps a repeated call from failing; the table has no key or unique
        // constraint.
        Database.execSQL("CREATE TABLE IF NOT EXISTS BLE( NAME TEXT, MAC TEXT, UUID TEXT, PASS TEXT, VER TEXT, MODEL TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase Db, int oldVersion, int newVersion)
    {

    }

    /**
     * Executes any SQL string, not only inserts; a failure is logged when DeBug is set and
     * reported as false instead of thrown.
     */
    public boolean COLUMN_INSERT(String SQL)
    {
        try
        {
            Database.execSQL(SQL);
            if(DeBug)Log.v("SQL", "SQL_OK");
            return true;
        }
        catch (Exception e)
        {
            if(DeBug)Log.v("SQL", "SQL_Error");
            return false;
        }
    }

    @Override
    public void onOpen(SQLiteDatabase Db)
    {super.onOpen(Db);}

}
