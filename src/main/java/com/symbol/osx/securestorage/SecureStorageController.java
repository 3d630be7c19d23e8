/*
 * An Android bound service that hands clients a Binder interface for managing encrypted file
 * systems (EFS), their keys, and encryption of the external card and the phone. onCreate calls
 * mssecstorage.symbolSecurityAuthenticate(), and only when that yields a non-null value does it
 * give the table managers a context, start auto-mount watching, and let onBind return the stub.
 * Each API call works with three shared singletons: EfsManager performs the disk operations,
 * EfsTableManager records each EFS by name and storage type, and KeyTableManager records installed
 * key names. Card and phone operations go through the system "mount" service, with the card path
 * taken from the SECURE_STORAGE_SDCARD environment variable. Most calls serialize on ENTRYLOCK;
 * the card encrypt and format calls hold it only around the final mount service call.
 */
package com.symbol.osx.securestorage;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.storage.IMountService;
import android.util.Log;

import java.util.List;

/**
 * This SecureStorage service provides API for controlling all secure storage operations
 */
public class SecureStorageController extends Service {

    //
    //	Private Member Data
    //
    private static boolean bModuleAuthenticated = false;
    private final boolean DBG = false;

    //	Local Objects
    private static final EfsManager EFSMANAGER = EfsManager.getEfsManager();

    /**
     * Shared singleton that is also read by the two visitor classes below; its entries carry
     * efsName, storageType, key name, mount path and the auto-mount flag, and it resolves an EFS
     * path from a name and storage type.
     */
    private static final EfsTableManager EFSTABLEMANAGER = EfsTableManager.getEfsTableManager();

    private static final KeyTableManager KEYTABLEMANAGER = KeyTableManager.getKeyTableManager();

    /**
     * Started in onCreate and stopped in onDestroy, both only when authentication succeeded, so a
     * stop is never issued without a matching start.
     */
    private static final AutoMount AUTOMOUNT = AutoMount.getAutoMount();

    //	Locks for concurrency
    public static final Object ENTRYLOCK = new Object();

    //
    //	Overriden methods - Service lifecycle stuff
    //
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("SStorage_Controller", "SecureStorage service creating");
        // bModuleAuthenticated is static, so the result is shared by every instance of this
        // service in the process; nothing in this class sets it back to false.
        String uuid = mssecstorage.symbolSecurityAuthenticate();
        if (null != uuid) {
            bModuleAuthenticated = true;
        }
        if (true == bModuleAuthenticated) {
            Log.d("SStorage_Controller", "This is authenticated device!!! Hence starting EFSTable Manager and Automount Service");
            // Setup happens only on an authenticated device; on any other device the managers get
            // no context here, and onBind returns no interface, so none of the API below can be
            // reached.
            EFSTABLEMANAGER.setContext(getApplicationContext());
            KEYTABLEMANAGER.setContext(getApplicationContext());
            AUTOMOUNT.startWatching(getApplicationContext());
        } else {
            Log.d("SStorage_Controller", "This is un-authenticated device!!! Hence not starting EFSTable Manager and Automount Service");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("SStorage_Controller", "SecureStorage service destroying");
        // Mirrors the check in onCreate: watching is stopped only if it was started.
        if (true == bModuleAuthenticated) {
            Log.d("SStorage_Controller", "This is authenticated device!!! Hence allowing to stop Automount Service");
            AUTOMOUNT.stopWatching();
        } else {
            Log.d("SStorage_Controller", "This is un-authenticated device!!! Hence not allowing to stop Automount Service");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("SStorage_Controller", "SecureStorage service binding");
        // Stays null unless the device authenticated; a client binding on an unauthenticated
        // device receives null instead of the API.
        ISecureStorageService.Stub mSecureStorageControllerApiHold = null;
        if (true == bModuleAuthenticated) {
            Log.d("SStorage_Controller", "This is authenticated device!!! Hence returning the SecureStorageController Handler to client");
            mSecureStorageControllerApiHold = mSecureStorageControllerApi;
        } else {
            Log.d("SStorage_Controller", "This is un-authenticated device!!! Hence returning NULL to client");
        }
        return mSecureStorageControllerApiHold;
    }

    //
    // SecureStorageController Service API
    //
    private ISecureStorageService.Stub mSecureStorageControllerApi = new ISecureStorageService.Stub() {

        @Override
        public boolean installEncryptKey(String keyName, String hexpasswd) {
            // Order matters: the key is installed first, and only on OK is its name recorded and
            // the EFS table walked. For example, with entries A (key k, auto-mount) and B (key k,
            // not auto-mount), installing k mounts only A.
            synchronized (ENTRYLOCK) {
                ReturnCode rc = EFSMANAGER.installEncryptKey(keyName, hexpasswd);
                if (rc == ReturnCode.OK) {
                    KeyTableManager.KeyTableEntry tmpKeyTableEntry = new KeyTableManager.KeyTableEntry(keyName);
                    // A failure to record the key name does not change the result
                    KEYTABLEMANAGER.insertKeyTableEntry(tmpKeyTableEntry);
                    EfsTableManager.EfsTableVisitor tmpTableVisitor = new EfsTableInstallKeyVisitor();
                    tmpTableVisitor.mData = keyName;
                    EFSTABLEMANAGER.forEachEfsTableEntry(tmpTableVisitor, true);
                }
                // The result reflects only EfsManager's install outcome; the key table insert and
                // the mounts done by the visitor do not change it.
                return rc.getBoolean();
            }
        }

        @Override
        public boolean revokeEncryptKey(String keyName) {
            // This reverses the install steps: the key record is dropped and every EFS entry using
            // the key is unmounted before EfsManager revokes the key. Only the revoke outcome is
            // returned.
            synchronized (ENTRYLOCK) {
                /* revoke key from keytable manager also */
                KEYTABLEMANAGER.removeKeyTableEntry(keyName);
                EfsTableManager.EfsTableVisitor tmpTableVisitor = new EfsTableRevokeKeyVisitor();
                tmpTableVisitor.mData = keyName;
                EFSTABLEMANAGER.forEachEfsTableEntry(tmpTableVisitor, true);
                return EFSMANAGER.revokeEncryptKey(keyName).getBoolean();
            }
        }

        @Override
        public boolean createEfs(String efsName, String mountDir, String keyName, String storageType, boolean isAuto, long size) {
            synchronized (ENTRYLOCK) {
                try {
                    // A null storageType throws here; the catch below turns that into false.
                    if (storageType.equals("sdcard")) {
                        IBinder service = ServiceManager.getService("mount");
                        IMountService mountService = IMountService.Stub.asInterface(service);
                        String externalPath = System.getenv("SECURE_STORAGE_SDCARD");
                        if (externalPath == null) {
                            Log.w("SStorage_Controller", "SECURE_STORAGE_SDCARD not defined");
                            return false;
                        }
                        // A state of 1 is read as "encrypted", the same test
                        // getSdcardEncryptionState uses; an EFS is refused on such a card.
                        if (mountService.getStorageEncryptionState(externalPath) == 1) {
                            Log.e("SStorage_Controller", "Not allow to have EFS on top of encrypted external storage");
                            return false;
                        }
                    }
                    EfsTableManager.EfsTableEntry tmpEntry = new EfsTableManager.EfsTableEntry(efsName, storageType, keyName, mountDir, isAuto, size);
                    // The table entry is inserted first and the EFS path is then resolved from the
                    // table; an insert that returns FAIL stops here before anything is created on
                    // disk.
                    if (EFSTABLEMANAGER.insertEfsTableEntry(tmpEntry) == ReturnCode.FAIL) {
                        return false;
                    }

                    ReturnCode tmpReturnCode = EFSMANAGER.createEfs(EFSTABLEMANAGER.getEfsPathFromEfsName(efsName, storageType), mountDir, keyName, size);
                    if (tmpReturnCode == ReturnCode.FAIL) {
                        // Rolls back the table entry when creation fails, so the table does not
                        // list an EFS that was never created.
                        EFSTABLEMANAGER.removeEfsTableEntry(efsName, storageType);
                        return false;
                    }
                    return true;
                } catch (Exception e) {
                    // Any exception, including one from the mount service, is logged and reported
                    // as false.
                    Log.i("SStorage_Controller", "Exception : " + e.getMessage());
                    return false;
                }
            }
        }

        @Override
        public boolean deleteEfs(String efsName, String storageType) {
            synchronized (ENTRYLOCK) {
                boolean result = false;
                try {
                    // The table entry is removed only when the disk delete does not return FAIL,
                    // and the result then comes from that removal. Exceptions are swallowed,
                    // leaving the result false.
                    if (EFSMANAGER.deleteEfs(EFSTABLEMANAGER.getEfsPathFromEfsName(efsName, storageType), storageType) != ReturnCode.FAIL) {
                        result = EFSTABLEMANAGER.removeEfsTableEntry(efsName, storageType).getBoolean();
                    }
                } catch (Exception e) {
                }
                return result;
            }
        }

        @Override
        public boolean checkEfsMountStatus(String efsName, String storageType) {
            synchronized (ENTRYLOCK) {
                boolean result = false;
                try {
                    // Any ReturnCode other than FAIL counts as mounted.
                    if (EFSMANAGER.checkEfsMountStatus(EFSTABLEMANAGER.getEfsPathFromEfsName(efsName, storageType), storageType) != ReturnCode.FAIL) {
                        result = true;
                    }
                } catch (Exception e) {
                    Log.i("SStorage_Controller", "Exception: " + e.getMessage());
                    return result;
                }
                return result;
            }
        }

        @Override
        public boolean mountEfs(String efsName, String storageType) {
            synchronized (ENTRYLOCK) {
                boolean result = false;
                try {
                    // The mount path and key name come from the stored table entry, so only
                    // registered EFS entries can be mounted here; a failed lookup or mount that
                    // throws is logged and gives false.
                    EfsTableManager.EfsTableEntry tmpEntry = EFSTABLEMANAGER.getEfsTableEntry(efsName, storageType);
                    String efsPath = EFSTABLEMANAGER.getEfsPathFromEfsName(efsName, storageType);
                    result = EFSMANAGER.mountEfs(efsPath, tmpEntry.mMountPath, tmpEntry.mKeyName, storageType).getBoolean();
                } catch (Exception e) {
                    Log.i("SStorage_Controller", "Exception: " + e.getMessage());
                    return false;
                }
                return result;
            }
        }

        @Override
        public boolean unmountEfs(String efsName, String storageType) {
            synchronized (ENTRYLOCK) {
                // Resolved outside the try so the fallback call in the catch can still use the
                // path.
                String efsPath = EFSTABLEMANAGER.getEfsPathFromEfsName(efsName, storageType);
                boolean result = false;
                try {
                    EfsTableManager.EfsTableEntry tmpEntry = EFSTABLEMANAGER.getEfsTableEntry(efsName, storageType);
                    result = EFSMANAGER.unmountEfs(efsPath, tmpEntry.mMountPath, storageType).getBoolean();
                } catch (Exception e) {
                    // Efs is not registered: unmount without a mount path
                    result = EFSMANAGER.unmountEfs(efsPath, "", storageType).getBoolean();
                }
                return result;
            }
        }

        @Override
        public List<Bundle> getEfsList(String storageType) {
            synchronized (ENTRYLOCK) {
                // The list is produced by EfsTableManager for the given storage type; this call
                // only adds the lock.
                return EFSTABLEMANAGER.getEfsList(storageType);
            }
        }

        @Override
        public boolean encryptSdcard(String passwd) {
            // Not locked as a whole: only the encryptStorage call holds ENTRYLOCK, so while the
            // loop waits up to 100 polls × 2000 ms = 200 s, other API calls can still run.
            boolean result = false;
            IBinder service = ServiceManager.getService("mount");
            IMountService mountService = IMountService.Stub.asInterface(service);
            String externalPath = System.getenv("SECURE_STORAGE_SDCARD");
            if (externalPath == null) {
                Log.w("SStorage_Controller", "SECURE_STORAGE_SDCARD not defined");
                return result;
            }
            String status;
            try {
                // The second argument is the same flag unmountSdcard passes as force, so this is a
                // forced unmount.
                mountService.unmountVolume(externalPath, true, false);
                for (int i = 0; i < 100; ++i) {
                    status = mountService.getVolumeState(externalPath);
                    // These three states mean the volume is no longer mounted and can be
                    // encrypted; the states in the next branch abort. Any other state, such as
                    // still mounted, sleeps 2 s and polls again.
                    if ("nofs".equals(status) || "unmounted".equals(status) || "unmountable".equals(status)) {
                        synchronized (ENTRYLOCK) {
                            // The mount service returns 0 on success; any other value leaves the
                            // result false.
                            result = (mountService.encryptStorage(externalPath, passwd) == 0);
                        }
                        break;
                    } else if ("bad_removal".equals(status) || "checking".equals(status) || "removed".equals(status) || "shared".equals(status)) {
                        Log.w("SStorage_Controller", "Unknown storage state: " + status);
                        break;
                    }
                    Thread.sleep(2000);
                }
                // The remount is attempted whether encryption succeeded, was aborted or timed out;
                // it is skipped only when an earlier call threw.
                mountService.mountVolume(externalPath);
            } catch (Exception e) {
                Log.w("SStorage_Controller", "Failed talking with mount service", e);
            }
            return result;
        }

        @Override
        public boolean getSdcardEncryptionState() {
            // No lock is taken. False is returned for an unencrypted card, a missing environment
            // variable or a failed call alike, so false does not tell these apart.
            boolean result = false;
            try {
                IBinder service = ServiceManager.getService("mount");
                IMountService mountService = IMountService.Stub.asInterface(service);
                String externalPath = System.getenv("SECURE_STORAGE_SDCARD");
                if (externalPath == null) {
                    Log.w("SStorage_Controller", "SECURE_STORAGE_SDCARD not defined");
                } else {
                    if (mountService.getStorageEncryptionState(externalPath) == 1) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            } catch (Exception e) {
                Log.w("SStorage_Controller", "Failed talking with mount service", e);
            }
            return result;
        }

        @Override
        public boolean isSdcardMounted() {
            synchronized (ENTRYLOCK) {
                // Only the exact state "mounted" counts; a missing path or a failing call gives
                // false, and exceptions are dropped silently.
                boolean result = false;
                IBinder service = ServiceManager.getService("mount");
                IMountService mountService = IMountService.Stub.asInterface(service);
                String externalPath = System.getenv("SECURE_STORAGE_SDCARD");
                if (externalPath == null) {
                    Log.w("SStorage_Controller", "SECURE_STORAGE_SDCARD not defined");
                } else {
                    try {
                        String status = mountService.getVolumeState(externalPath);
                        if ("mounted".equals(status)) {
                            result = true;
                        }
                    } catch (Exception e) {
                    }
                }
                return result;

            }
        }

        @Override
        public boolean formatSdcard() {
            // Follows the same unmount, poll and remount sequence as encryptSdcard, with
            // formatVolume in place of encryptStorage.
            boolean result = false;
            IBinder service = ServiceManager.getService("mount");
            IMountService mountService = IMountService.Stub.asInterface(service);
            String externalPath = System.getenv("SECURE_STORAGE_SDCARD");
            if (externalPath == null) {
                Log.w("SStorage_Controller", "SECURE_STORAGE_SDCARD not defined");
            } else {
                String status;
                try {
                    mountService.unmountVolume(externalPath, true, false);

                    // Wait until the volume is no longer mounted before formatting it.
                    for (int i = 0; i < 100; ++i) {
                        status = mountService.getVolumeState(externalPath);
                        if ("nofs".equals(status) || "unmounted".equals(status) || "unmountable".equals(status)) {
                            synchronized (ENTRYLOCK) {
                                // As with encryptStorage, 0 means success; only this call holds
                                // ENTRYLOCK.
                                result = (mountService.formatVolume(externalPath) == 0);
                            }
                            break;
                        } else if ("bad_removal".equals(status) || "checking".equals(status) || "removed".equals(status) || "shared".equals(status)) {
                            Log.w("SStorage_Controller", "Unknown storage state: " + status);
                            break;
                        }

                        Thread.sleep(2000);
                    }
                    // Remounts after a format, an abort or the 100-poll timeout alike.
                    mountService.mountVolume(externalPath);
                } catch (Exception e) {
                    Log.w("SStorage_Controller", "Failed talking with mount service", e);
                }
            }
            return result;
        }

        @Override
        public String getSdcardEncryptedKeyName() {
            // Stays null when the environment variable is missing or the mount service call fails.
            String result = null;
            try {
                IBinder service = ServiceManager.getService("mount");
                IMountService mountService = IMountService.Stub.asInterface(service);
                String externalPath = System.getenv("SECURE_STORAGE_SDCARD");
                if (externalPath == null) {
                    Log.w("SStorage_Controller", "SECURE_STORAGE_SDCARD not defined");
                } else {
                    result = mountService.getSdcardEncryptedKeyName(externalPath);
                }
            } catch (Exception e) {
                Log.w("SStorage_Controller", "Failed talking with mount service", e);
            }
            return result;
        }

        @Override
        public int getPhoneEncryptionState() {
            // -1 is returned when the mount service cannot be found or the call throws; otherwise
            // the mount service's encryption state is passed through unchanged.
            int result = -1;
            IBinder service = null;
            IMountService mountService = null;

            try {
                service = ServiceManager.getService("mount");
                // asInterface runs before the null check; for a null binder the generated AIDL
                // stub returns null, and the check below then keeps it from being used.
                mountService = IMountService.Stub.asInterface(service);

                if (service != null) {
                    result = mountService.getEncryptionState();
                } else {
                    Log.e("SStorage_Controller", "Could not find the mount service to getPhoneEncryptionState");
                }
            } catch (Exception e) {
                Log.w("SStorage_Controller", "Failed talking with mount service", e);
            }

            return result;
        }

        @Override
        public int updatePhoneEncryptionPassword(String password) {
            // -1 is returned when the service is missing or the call throws; any other value comes
            // straight from changeEncryptionPassword.
            int result = -1;

            IBinder service;
            IMountService mountService;

            try {
                service = ServiceManager.getService("mount");
                if (service != null) {
                    mountService = IMountService.Stub.asInterface(service);
                    result = mountService.changeEncryptionPassword(password);
                } else {
                    Log.e("SStorage_Controller", "Could not find the mount service to update the encryption password");
                }
            } catch (Exception e) {
                Log.w("SStorage_Controller", "Failed talking with mount service", e);
            }

            return result;
        }

        @Override
        public boolean encryptPhone(String passwd) {
            boolean result = false;

            try {
                IBinder service = ServiceManager.getService("mount");
                if (service == null) {
                    Log.e("SStorage_Controller", "Could not find the mount service to encryptPhone");
                } else {
                    IMountService mountService = IMountService.Stub.asInterface(service);

                    // This overload takes only the password, so it targets the phone's own storage
                    // rather than the card path used by encryptSdcard.
                    if (mountService.encryptStorage(passwd) == 0) {
                        result = true; // On Success, the return code=0.
                    }
                }
            } catch (Exception e) {
                Log.w("SStorage_Controller", "Failed talking with mount service", e);
            }

            return result;
        }

        @Override
        public List<Bundle> getKeyList() {
            // Reads the key names that installEncryptKey and revokeEncryptKey keep up to date.
            synchronized (ENTRYLOCK) {
                return KEYTABLEMANAGER.getKeyList();
            }
        }

        @Override
        public void unmountSdcard(boolean force) {
            // Unlike the other card calls, a missing environment variable does not end the call:
            // it falls back to the primary external storage directory. Nothing is returned;
            // failures are only logged.
            try {
                IBinder service = ServiceManager.getService("mount");
                IMountService mountService = IMountService.Stub.asInterface(service);
                String externalPath = System.getenv("SECURE_STORAGE_SDCARD");
                if (externalPath == null) {
                    Log.w("SStorage_Controller", "SECURE_STORAGE_SDCARD not defined");
                    externalPath = Environment.getExternalStorageDirectory().toString();
                }
                mountService.unmountVolume(externalPath, force, false);
            } catch (Exception e) {
                Log.e("SStorage_Controller", "doUnmountExternalStorage(): unable to unmount external storage, " + e.getMessage());
            }
        }

        @Override
        public void mountSdcard() {
            try {
                IBinder service = ServiceManager.getService("mount");
                IMountService mountService = IMountService.Stub.asInterface(service);
                String externalPath = System.getenv("SECURE_STORAGE_SDCARD");
                if (externalPath == null) {
                    Log.w("SStorage_Controller", "SECURE_STORAGE_SDCARD not defined");
                    externalPath = Environment.getExternalStorageDirectory().toString();
                }
                mountService.mountVolume(externalPath);
            } catch (Exception e) {
                Log.e("SStorage_Controller", "doMountExternalStorage(): unable to mount external storage, " + e.getMessage());
            }
        }
    };

    /**
     * Unmounts every entry whose key name exactly equals mData (compareTo returns 0), whatever its
     * auto-mount flag. The unmount result is ignored and true is always returned.
     */
    private class EfsTableRevokeKeyVisitor extends EfsTableManager.EfsTableVisitor {
        @Override
        public boolean doAction(EfsTableManager.EfsTableEntry entry) {
            if (entry.mKeyName.compareTo((String) mData) == 0) {
                EFSMANAGER.unmountEfs(EFSTABLEMANAGER.getEfsPathFromEfsName(entry.mEfsName, entry.mStorageType), entry.mMountPath, entry.mStorageType);
            }
            return true;
        }
    }

    /**
     * Mounts an entry only when its key name exactly equals mData and its auto-mount flag is set;
     * the mount result is ignored and true is always returned.
     */
    private class EfsTableInstallKeyVisitor extends EfsTableManager.EfsTableVisitor {
        @Override
        public boolean doAction(EfsTableManager.EfsTableEntry entry) {
            if (entry.mKeyName.compareTo((String) mData) == 0) {
                if (entry.mIsAutoMount) {
                    EFSMANAGER.mountEfs(EFSTABLEMANAGER.getEfsPathFromEfsName(entry.mEfsName, entry.mStorageType), entry.mMountPath, entry.mKeyName, entry.mStorageType);
                }
            }
            return true;
        }
    }
}
