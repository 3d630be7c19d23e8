package com.symbol.osx.securestorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is a singleton class, it manages a table storing encryption keys
 */
public class KeyTableManager
{
    //-------------------------------------
    // Private class-wide constant
    //-------------------------------------
    final private static String MODULE_TAG = "SStorage_KeyTableManager";
    // the singleton instance
    static private KeyTableManager sKeyTableManager = null;
    // the context used to operate the file system
    private Context mContext;

    //-------------------------------------
    // constructor is private, so must use getKeyTableManager
    private KeyTableManager() {}
    //-------------------------------------
    //  Public APIs, must be called to get a KeyTableManager instance
    //-------------------------------------
    /**
     * the only API to get the KeyTableManager
     * @return the KeyTableManager singleton
     */
    static public KeyTableManager getKeyTableManager()
    {
        if(sKeyTableManager == null)
        {
            sKeyTableManager = new KeyTableManager();
        }
        return sKeyTableManager;
    }

    /**
     * set the context of this KeyTableManager
     * @param context which will be used to open and operate the key table
     */
    public void setContext(Context context)
    {
        mContext = context;
    }

    //-------------------------------------
    // Key database function
    //-------------------------------------
    /**
     * get directory file where database file is saved
     * @return directory file
     */
    protected File getKeyDirFile()
    {
        File keyDirFile = null;

        try
        {
            keyDirFile = mContext.getFilesDir();
            if((!keyDirFile.exists())  &&  (!keyDirFile.mkdirs()))
            {
                throw new Exception("cannot create dir " + keyDirFile.getPath());
            }
        }
        catch(Exception ex)
        {
            Log.d(MODULE_TAG, "Failed to get key dir file:  " + ex.getMessage());
            keyDirFile = null;
        }

        return keyDirFile;
    }
    /**
     * get database file
     * @return database file
     */
    protected File getKeyTableFile()
    {
        File tableFile = null;

        try
        {
            tableFile = new File(getKeyDirFile(), ".keytable");

        }
        catch(Exception ex)
        {
            Log.d(MODULE_TAG, "Failed to get key table file: " + ex.getMessage());
            tableFile = null;
        }
        return tableFile;
    }
    /**
     * open or create database
     * @return database instance
     */
    protected SQLiteDatabase openOrCreateKeyTable()
    {
        SQLiteDatabase table = null;
        final String DATABASE_CREATE =
            "create table if not exists KeyTable "
            + "(_ID integer primary key autoincrement, "
            + "KeyName text not null );";

        File keyTableFile = getKeyTableFile();
        try
        {
            //create the key table, it is ok if it exists
            table = SQLiteDatabase.openOrCreateDatabase(keyTableFile.getPath(), null);
            table.execSQL(DATABASE_CREATE);
        }
        catch(SQLiteException ex)
        {
            Log.d(MODULE_TAG, "Failed to open/create key table:  " + ex.getMessage());
            closeTable(table);
            table = null;
        }
        return table;
    }
    /**
     * close database
     */
    protected void closeTable(SQLiteDatabase table)
    {
        try
        {
            table.close();
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * insert a new record to the database
     * @param keyTableEntry a new encryption key item
     * @return ReturnCode.OK when operation succeeds, ReturnCode.FAIL otherwise
     */
    public synchronized ReturnCode insertKeyTableEntry(KeyTableEntry keyTableEntry)
    {
        SQLiteDatabase table = null;
        ReturnCode ret;
        try
        {
            table = openOrCreateKeyTable();
            // do not add if a key with the same name has been inserted into the database
            if(getKeyTableEntry(keyTableEntry.mKeyName) != null)
            {
                closeTable(table);
                Log.d(MODULE_TAG, "Failed to insert keyTableEntry: " + keyTableEntry.mKeyName + " exists");
                ret = ReturnCode.FAIL;
            }
            else
            {
                ContentValues values = new ContentValues();
                values.put("KeyName", keyTableEntry.mKeyName);
                long rowId = table.insert("KeyTable", null, values);

                closeTable(table);
                ret = (rowId == -1) ? ReturnCode.FAIL : ReturnCode.OK;
            }
        }
        catch(Exception ex)
        {
            closeTable(table);
            Log.d(MODULE_TAG, "Failed to insert keyTableEntry: " + keyTableEntry.mKeyName +
                              ", " + ex.getMessage());
            ret = ReturnCode.FAIL;
        }
        return ret;
    }

    /**
     * delete an existed record from the database
     * @param keyName the name of the encryption key
     * @return ReturnCode.OK when operation succeeds, ReturnCode.FAIL otherwise
     */
    public synchronized ReturnCode removeKeyTableEntry(String keyName)
    {
        SQLiteDatabase table = null;
        ReturnCode ret;
        try
        {
            table = openOrCreateKeyTable();
            table.delete("KeyTable", "KeyName=?", new String[] { String.valueOf(keyName) });
            closeTable(table);
            ret = ReturnCode.OK;
        }
        catch(Exception ex)
        {
            closeTable(table);
            Log.d(MODULE_TAG, "Failed to remove key table entry: " + keyName +
                              ", " + ex.getMessage());
            ret = ReturnCode.FAIL;
        }

        return ret;
    }

    /**
     * get one record from the cursor
     * @param cur a database cursor
     * @return a KeyTableEntry built from the current row of the cursor
     */
    protected KeyTableEntry getKeyTableEntryFromCursor(Cursor cur)
    {
        int keyNameIndex = cur.getColumnIndex("KeyName");
        String keyName = cur.getString(keyNameIndex);
        return new KeyTableEntry(keyName);
    }
    /**
     * get one record from the database
     * @param keyName the name of the encryption key
     * @return return null if operation fails, otherwise the KeyTableEntry
     *         from which one can get one, eg:  entry.mKeyName
     */
    public synchronized KeyTableEntry getKeyTableEntry(String keyName)
    {
        SQLiteDatabase table = null;
        KeyTableEntry keyTableEntry;
        try
        {
            table = openOrCreateKeyTable();
            String sqlCmd = "SELECT * FROM KeyTable WHERE KeyName=?";
            Cursor cur = table.rawQuery(sqlCmd, new String[] { String.valueOf(keyName) });

            if(cur.getCount() == 0)
            {
                cur.close();
                closeTable(table);
                keyTableEntry = null;
            }
            else
            {
                cur.moveToFirst();
                keyTableEntry = getKeyTableEntryFromCursor(cur);
                cur.close();
                closeTable(table);
            }
        }
        catch(Exception ex)
        {
            Log.d(MODULE_TAG, "Failed to get key table entry: " + keyName +
                              ", " + ex.getMessage());
            closeTable(table);
            keyTableEntry = null;
        }
        return keyTableEntry;
    }

    /**
     * get list of keyName from database
     * @return an empty list if operation fails, otherwise the keyName list
     */
    public synchronized List<Bundle> getKeyList()
    {
        SQLiteDatabase table = null;
        List<Bundle> unmodifiableKeyList;
        try
        {
            List<Bundle> keyList = new ArrayList<Bundle>();
            table = openOrCreateKeyTable();
            Cursor cur = table.query("KeyTable", null, null, null, null, null, null);

            cur.moveToFirst();
            while(!cur.isAfterLast())
            {
                KeyTableEntry entry = getKeyTableEntryFromCursor(cur);
                Bundle keyBundle = new Bundle();
                keyBundle.putString("KeyName", entry.mKeyName);
                keyList.add(keyBundle);
                cur.moveToNext();
            }
            cur.close();
            closeTable(table);
            unmodifiableKeyList = Collections.unmodifiableList(keyList);
        }
        catch(Exception ex)
        {
            closeTable(table);
            unmodifiableKeyList = Collections.unmodifiableList(new ArrayList<Bundle>());
        }
        return unmodifiableKeyList;
    }

    public static class KeyTableEntry
    {
        public String   mKeyName;

        public KeyTableEntry(String keyName)
        {
            mKeyName = keyName;
        }
    }
}
