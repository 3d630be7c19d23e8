/*
 * Keeps the encrypted file systems recorded in the efs tables mounted in step with storage events.
 * startWatching registers for media mounted and eject broadcasts. It then removes table rows whose
 * backing files are gone and mounts every auto-mount entry in the internal and sdcard tables. When
 * media mounts, the receiver repeats the pruning and mounting for sdcard only; on eject it
 * unmounts all sdcard file systems. stopWatching reverses this by unregistering and unmounting
 * every entry, with table work going through EfsTableManager and native commands through
 * EfsManager.
 */
package com.symbol.osx.securestorage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.storage.IMountService;
import android.util.Log;

public class AutoMount
{

    // constants
    private static final EfsManager EFSMANAGER = EfsManager.getEfsManager();
    private static final EfsTableManager EFSTABLEMANAGER = EfsTableManager.getEfsTableManager();

    // private member variables
    private final boolean DEBUG = false;

    private Context mContext;

    private static AutoMount sAutoMount;

    public static AutoMount getAutoMount()
    {
        if (sAutoMount == null)
        {
            sAutoMount = new AutoMount();
        }
        return sAutoMount;
    }

    private AutoMount()
    {
    }

    /**
     * Runs only while mContext is null, so repeat calls do nothing until stopWatching clears it;
     * the kept context is later used to unregister.
     */
    public void startWatching(Context c)
    {
        if (mContext == null)
        {
            // initialize broadcast listener
            mContext = c;

            IntentFilter filter = new IntentFilter();

            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            // Media broadcasts carry a file URI, so without this scheme the filter would match no
            // mounted or eject intent.
            filter.addDataScheme("file");

            c.registerReceiver(mExternalStorageReceiver, filter);

            // drop table entries whose efs files are missing
            EFSTABLEMANAGER.enforceEfsTableIntegrity("internal");
            // Pruning both tables before the mount pass keeps the visitor from mounting rows whose
            // files no longer exist.
            EFSTABLEMANAGER.enforceEfsTableIntegrity("sdcard");

            // do auto-mount for all internal efs's and the efs's in external storage
            EFSTABLEMANAGER.forEachEfsTableEntry(mEfsTableMountVisitor, true);
        }
    }

    /**
     * Unmounts every entry, not only auto-mount ones. If unregistering throws, the error is logged
     * and mContext stays set, so later startWatching calls still do nothing.
     */
    public void stopWatching()
    {
        try
        {
            if (mContext != null)
            {
                mContext.unregisterReceiver(mExternalStorageReceiver);
                EFSTABLEMANAGER.forEachEfsTableEntry(mEfsTableUnmountVisitor, true);
                mContext = null;
            }
        }
        catch (Exception e)
        {
            Log.e("SStorage_AutoMount", "Exception while unregister broadcast watcher (" + e.getMessage() + ")");
        }
    }

    /**
     * Mounts only entries flagged for auto-mount, using each entry's own storage type for the
     * path, and always returns true so every row is visited; mount results are not checked.
     */
    private final EfsTableManager.EfsTableVisitor mEfsTableMountVisitor = new EfsTableManager.EfsTableVisitor()
    {
        @Override
        public boolean doAction(EfsTableManager.EfsTableEntry entry)
        {
            if (entry.mIsAutoMount)
            {
                EFSMANAGER.mountEfs(
                        EFSTABLEMANAGER.getEfsPathFromEfsName(entry.mEfsName, entry.mStorageType), entry.mMountPath, entry.mKeyName,
                        entry.mStorageType);
            }
            return true;
        }
    };

    private final EfsTableManager.EfsTableVisitor mEfsTableUnmountVisitor = new EfsTableManager.EfsTableVisitor()
    {
        @Override
        public boolean doAction(EfsTableManager.EfsTableEntry entry)
        {
            EFSMANAGER.unmountEfs(
                    EFSTABLEMANAGER.getEfsPathFromEfsName(entry.mEfsName, entry.mStorageType), entry.mMountPath, entry.mStorageType);
            return true;
        }
    };

    private BroadcastReceiver mExternalStorageReceiver = new BroadcastReceiver()
    {
        // The whole handler holds SecureStorageController.ENTRYLOCK, so its table and mount
        // changes cannot interleave with other code holding that lock.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // lock while processing storage state changes
            synchronized (SecureStorageController.ENTRYLOCK)
            {

                if (intent.getAction().compareTo(Intent.ACTION_MEDIA_MOUNTED) == 0)
                {

                    // check if we are using encrypted external storage
                    try
                    {
                        IBinder service = ServiceManager.getService("mount");
                        IMountService mountService = IMountService.Stub.asInterface(service);

                        // only auto-mount if the system environment variable
                        // used for secure storage is defined
                        String syspath = System.getenv("SECURE_STORAGE_SDCARD");
                        // The handler stops when the variable is missing or the volume reports
                        // state 1. An exception during this check is swallowed and the handler
                        // goes on to prune and mount as if the check had passed.
                        if (syspath == null)
                        {
                            Log.w("SStorage_AutoMount", "SECURE_STORAGE_SDCARD not defined");
                            return;
                        }
                        else if (mountService.getStorageEncryptionState(syspath) == 1)
                        { // state == 1 means encrypted
                            Log.i("SStorage_AutoMount", "Not allow to have EFS on top of encrypted external storage");
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                    }

                    EFSTABLEMANAGER.enforceEfsTableIntegrity("sdcard");

                    // Only sdcard rows are pruned and mounted here; internal entries were handled
                    // in startWatching.
                    EFSTABLEMANAGER.forEachEfsTableEntry(mEfsTableMountVisitor, "sdcard", true);
                }
                // unmount all external efs's on eject
                else if (intent.getAction().compareTo(Intent.ACTION_MEDIA_EJECT) == 0)
                {
                    // Eject sends one sdcard-wide unmount command instead of visiting each row.
                    EFSMANAGER.unmountAllEfs("sdcard");
                }
            }
        }
    };
}
