/*
 * Stores per-storage-type records of encrypted file systems in a small SQLite database, one file
 * named .efstable inside each type's efs directory. "internal" maps to the app files directory;
 * any other type maps to an efsstorage folder under the SECURE_STORAGE_SDCARD path or, when that
 * variable is unset, to the app external files directory. Every operation opens the database, does
 * its work and closes it again, and the synchronized methods serialize this on the singleton.
 * setContext must be called before any path is resolved, since both directory choices use the
 * stored context. Rows are returned as EfsTableEntry objects, passed to EfsTableVisitor callbacks
 * or copied into Bundles.
 */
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

@SuppressWarnings("deprecation")
public class EfsTableManager {
    /**
     * Holds one EfsTable row in memory, with each field matching one table column.
     */
    public static class EfsTableEntry {
        public String mEfsName;
        public String mStorageType;
        public String mKeyName;
        public String mMountPath;
        public boolean mIsAutoMount;

        public long mEfsSize;

        public EfsTableEntry(String efsName, String storageType, String keyName, String mountPath, boolean isAutoMount, long efsSize) {
            mEfsName = efsName;
            mStorageType = storageType;
            mKeyName = keyName;
            mMountPath = mountPath;
            mIsAutoMount = isAutoMount;
            mEfsSize = efsSize;
        }
    }

    private Context mContext;

    private static EfsTableManager sEfsTableManager;

    public static EfsTableManager getEfsTableManager() {
        if (sEfsTableManager == null) {
            sEfsTableManager = new EfsTableManager();
        }
        return sEfsTableManager;
    }

    private EfsTableManager() {
    }

    public void setContext(Context c) {
        mContext = c;
    }

    /**
     * Creates the directory when it is absent. Any failure, including a null context or a failed
     * mkdirs, is logged and yields null instead of an exception.
     */
    protected File getEfsDirFile(String storageType) {
        File efsdir = null;

        try {
            if (storageType.compareTo("internal") == 0) {
                efsdir = mContext.getFilesDir();
            } else {
                if (System.getenv("SECURE_STORAGE_SDCARD") != null) {
                    // The child "/efsstorage" is appended under the variable's directory, so <dir>
                    // becomes <dir>/efsstorage.
                    efsdir = new File(System.getenv("SECURE_STORAGE_SDCARD"), "/efsstorage");
                } else {
                    efsdir = mContext.getExternalFilesDir(null);
                }
            }

            if (!efsdir.exists() && !efsdir.mkdirs())
                throw new Exception("cannot create dir " + efsdir.getPath());
        } catch (Exception e) {
            efsdir = null;
            Log.d("SStorage_EfsTableManager", "Failed to get efs dir file: " + storageType + ", " + e.getMessage());
        }

        return efsdir;
    }

    protected File getEfsTableFile(String storageType) {
        File efstableFile = null;

        try {
            final File efsdirFile = getEfsDirFile(storageType);
            efstableFile = new File(efsdirFile, ".efstable");
        } catch (Exception e) {
            Log.d("SStorage_EfsTableManager", "Failed to get efs table file: " + storageType + ", " + e.getMessage());
        }

        return efstableFile;
    }

    /**
     * Joins the storage directory and the name with a slash, so name vault1 in internal becomes
     * <files dir>/vault1. If the directory cannot be resolved, the exception is logged and null is
     * returned.
     */
    public String getEfsPathFromEfsName(String efsName, String storageType) {
        String efsPath = null;

        try {
            efsPath = getEfsDirFile(storageType).getPath() + "/" + efsName;
        } catch (Exception e) {
            Log.d("SStorage_EfsTableManager", "Failed to get efs path: " + efsName + ", " + e.getMessage());
        }

        return efsPath;
    }

    /**
     * Creates the schema on first open, so callers need no separate setup step. An SQLiteException
     * is logged and null is returned; callers then throw inside their own try blocks when they use
     * the result.
     */
    protected SQLiteDatabase openOrCreateEfsTable(String storageType) {
        SQLiteDatabase efsTable = null;
        File tableFile = getEfsTableFile(storageType);

        try {
            efsTable = SQLiteDatabase.openOrCreateDatabase(tableFile.getPath(), null);
            efsTable.execSQL("create table if not exists EfsTable"
                    + " (_ID integer primary key autoincrement, EfsName text not null, MountPath text not null, KeyName text not null, StorageType text not null, AutoMount integer, EfsSize integer );");
        } catch (SQLiteException e) {
            Log.d("SStorage_EfsTableManager", "Failed to open/create efs table: " + storageType + ", " + e.getMessage());
        }

        return efsTable;
    }

    /**
     * Close errors, including those from a null database, are swallowed so that cleanup inside
     * catch blocks cannot throw again.
     */
    protected void closeTable(SQLiteDatabase db) {
        try {
            db.close();
        } catch (Exception e) {
        }
    }

    /**
     * Name uniqueness within one storage type's table is enforced only here, since the schema puts
     * no unique constraint on EfsName. The lookup opens its own second connection, which works
     * because synchronized is reentrant on the same thread. The method returns OK once the insert
     * stores the row; a duplicate name, a rejected row or any exception gives FAIL.
     */
    public synchronized ReturnCode insertEfsTableEntry(EfsTableEntry entry) {
        ReturnCode ret = ReturnCode.FAIL;
        SQLiteDatabase efsTable = null;
        try {

            efsTable = openOrCreateEfsTable(entry.mStorageType);

            if (getEfsTableEntry(entry.mEfsName, entry.mStorageType) != null) { // do not allow duplicate efs id
                closeTable(efsTable);

                Log.d("SStorage_EfsTableManager", "Failed to insert efsTableEntry: " + entry.mEfsName + " exists");
                ret = ReturnCode.FAIL;
            } else {
                ContentValues row = new ContentValues();
                row.put("EfsName", entry.mEfsName);
                row.put("StorageType", entry.mStorageType);
                row.put("KeyName", entry.mKeyName);
                row.put("MountPath", entry.mMountPath);
                // Stored as 1 or 0; reading it back treats only 1 as true.
                row.put("AutoMount", entry.mIsAutoMount ? 1 : 0);
                row.put("EfsSize", entry.mEfsSize);
                long rowId = efsTable.insert("EfsTable", null, row);
                closeTable(efsTable);

                ret = (rowId == -1) ? ReturnCode.FAIL : ReturnCode.OK;
            }
        } catch (Exception e) {
            closeTable(efsTable);
            Log.d("SStorage_EfsTableManager", "Failed to insert efsTableEntry: " + entry.mEfsName + ", " + e.getMessage());
        }
        return ret;
    }

    /**
     * Deletes every row with this name and reports OK even when no row matched; only an exception
     * gives FAIL.
     */
    public synchronized ReturnCode removeEfsTableEntry(String efsName, String storageType) {
        ReturnCode ret = ReturnCode.FAIL;
        SQLiteDatabase efsTable = null;
        try {
            efsTable = openOrCreateEfsTable(storageType);
            efsTable.delete("EfsTable", "EfsName=?", new String[] { String.valueOf(efsName) });
            closeTable(efsTable);
            ret = ReturnCode.OK;
        } catch (Exception e) {
            closeTable(efsTable);

            Log.d("SStorage_EfsTableManager", "Failed to remove efs table entry: " + efsName + ", " + e.getMessage());
        }
        return ret;
    }

    /**
     * Columns are found by name, so any query that selects all columns works regardless of column
     * order.
     */
    protected EfsTableEntry getEfsTableEntryFromCursor(Cursor cursor) {
        final int FIELD_IDX_EFS = cursor.getColumnIndex("EfsName");
        final int FIELD_IDX_MOUNT = cursor.getColumnIndex("MountPath");
        final int FIELD_IDX_KEY = cursor.getColumnIndex("KeyName");
        final int FIELD_IDX_TYPE = cursor.getColumnIndex("StorageType");
        final int FIELD_IDX_AUTO = cursor.getColumnIndex("AutoMount");
        final int FIELD_IDX_SIZE = cursor.getColumnIndex("EfsSize");

        return new EfsTableEntry(cursor.getString(FIELD_IDX_EFS), cursor.getString(FIELD_IDX_TYPE), cursor.getString(FIELD_IDX_KEY),
                cursor.getString(FIELD_IDX_MOUNT), (cursor.getInt(FIELD_IDX_AUTO) == 1), cursor.getLong(FIELD_IDX_SIZE));
    }

    /**
     * Walks forward from the first row or backward from the last, in whatever order the unordered
     * query returns them. The walk stops as soon as the visitor returns false. An exception from
     * the query, a null table or the visitor ends the walk silently.
     */
    protected void forEachEfsTableEntryExt(EfsTableVisitor visitor, SQLiteDatabase efsTable, boolean ascending) {
        try {
            Cursor results = efsTable.query("EfsTable", null, null, null, null, null, null);

            if (ascending) {
                results.moveToFirst();
                while (!results.isAfterLast()) {
                    EfsTableEntry entry = getEfsTableEntryFromCursor(results);
                    if (!visitor.doAction(entry)) {
                        break;
                    }
                    results.moveToNext();
                }
            } else {
                results.moveToLast();
                while (!results.isBeforeFirst()) {
                    EfsTableEntry entry = getEfsTableEntryFromCursor(results);
                    if (!visitor.doAction(entry)) {
                        break;
                    }
                    results.moveToPrevious();
                }
            }
            results.close();
        } catch (Exception e) {
        }
    }

    /*
     * Note: If visitor#doAction() returns false then do not continue examining
     * the rest of the table
     */
    public synchronized void forEachEfsTableEntry(EfsTableVisitor visitor, String storageType, boolean ascending) {
        // The lock and the open database are held for the whole walk, so other table operations
        // wait while visitors run.
        SQLiteDatabase efsTable = openOrCreateEfsTable(storageType);
        forEachEfsTableEntryExt(visitor, efsTable, ascending);
        closeTable(efsTable);
    }

    /**
     * Internal is visited before sdcard. A visitor returning false stops only the current table,
     * so the sdcard table is still walked, and each half takes the lock separately.
     */
    public void forEachEfsTableEntry(EfsTableVisitor visitor, boolean ascending) {
        forEachEfsTableEntry(visitor, "internal", ascending);
        forEachEfsTableEntry(visitor, "sdcard", ascending);
    }

    /**
     * Rows are collected first and deleted only after the cursor and database are closed, so no
     * deletion changes the table under an open cursor; each removal then reopens the database. The
     * file check uses the storageType argument, not the row's stored type. Any exception stops the
     * pass, and the remaining rows are left unchecked.
     */
    @SuppressWarnings("deprecation")
    public synchronized void enforceEfsTableIntegrity(String storageType) {
        SQLiteDatabase efsTable = null;
        try {
            List<EfsTableEntry> listToBeDeleted = new ArrayList<EfsTableEntry>();
            efsTable = openOrCreateEfsTable(storageType);
            Cursor results = efsTable.query("EfsTable", null, null, null, null, null, null);
            results.moveToFirst();
            while (!results.isAfterLast()) {
                EfsTableEntry entry = getEfsTableEntryFromCursor(results);
                File file = new File(getEfsPathFromEfsName(entry.mEfsName, storageType));

                if (!file.exists()) {
                    listToBeDeleted.add(entry);
                }
                results.moveToNext();
            }
            results.close();
            closeTable(efsTable);
            for (int i = 0; i < listToBeDeleted.size(); i++) {
                Log.e("SStorage_EfsTableManager", "checkEfsTableIntegrity(): entry " + listToBeDeleted.get(i).mEfsName
                        + " doesn't have its corresponding Efs file. Delete the entry");
                removeEfsTableEntry(listToBeDeleted.get(i).mEfsName, storageType);
            }
        } catch (Exception e) {
            closeTable(efsTable);
        }
    }

    /**
     * Returns the first row with this name, or null when there is none or on any error, so callers
     * cannot tell a missing row from a failure.
     */
    public synchronized EfsTableEntry getEfsTableEntry(String efsName, String storageType) {
        SQLiteDatabase efsTable = null;
        EfsTableEntry entry = null;

        try {
            efsTable = openOrCreateEfsTable(storageType);
            Cursor results = efsTable.rawQuery("SELECT * FROM EfsTable WHERE EfsName=?", new String[] { String.valueOf(efsName) });

            if (results.getCount() == 0) {
                results.close();
                closeTable(efsTable);
                entry = null;
            } else {
                results.moveToFirst();
                entry = getEfsTableEntryFromCursor(results);

                results.close();
                closeTable(efsTable);
            }
        } catch (Exception e) {
            Log.d("SStorage_EfsTableManager", "Failed to get efs table entry: " + efsName + ", " + e.getMessage());
            closeTable(efsTable);
        }
        return entry;
    }

    public synchronized List<Bundle> getEfsList(String storageType) {
        // constructs a list of information for each efs
        SQLiteDatabase efsTable = null;
        // Bundle keys reuse the column names. The returned list is read-only, and any error yields
        // an empty read-only list instead of partial results.
        try {
            List<Bundle> list = new ArrayList<Bundle>();
            efsTable = openOrCreateEfsTable(storageType);
            Cursor results = efsTable.query("EfsTable", null, null, null, null, null, null);
            results.moveToFirst();

            while (!results.isAfterLast()) {
                EfsTableEntry entry = getEfsTableEntryFromCursor(results);
                Bundle b = new Bundle();
                b.putString("EfsName", entry.mEfsName);
                b.putString("MountPath", entry.mMountPath);
                b.putBoolean("AutoMount", entry.mIsAutoMount);
                b.putString("StorageType", entry.mStorageType);
                b.putString("KeyName", entry.mKeyName);
                b.putLong("EfsSize", entry.mEfsSize);
                list.add(b);

                results.moveToNext();
            }
            results.close();
            closeTable(efsTable);
            return Collections.unmodifiableList(list);
        } catch (Exception e) {
            closeTable(efsTable);
            return Collections.unmodifiableList(new ArrayList<Bundle>());
        }
    }

    /**
     * doAction returns true to continue the walk and false to stop it within the current table.
     */
    public static abstract class EfsTableVisitor {
        public Object mData;

        public abstract boolean doAction(EfsTableEntry entry);
    }
}
