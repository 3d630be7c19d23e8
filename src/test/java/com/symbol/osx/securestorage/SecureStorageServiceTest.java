/*
 * Exercises each job of the controller's binder with raw transaction codes, against an in-memory
 * mount service registered under "mount". The SD card folder and the EFSD_STATE directory are
 * wiped before every test. setUp takes the binder from a private field, since onBind gives null
 * here. call marshals arguments the way an AIDL client does, and bool, list and names decode its
 * reply. Tests check the effects through further calls and through the EFS files on disk.
 */
package com.symbol.osx.securestorage;

import static com.symbol.osx.securestorage.ISecureStorageService.Stub.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.storage.IMountService;

import com.android.server.MountService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Each job called as a client app calls it, through the binder. The tests begin behind the licence
 * check: the service is hosted (its onCreate refuses), then the test does what its authenticated
 * branch does.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureStorageServiceTest {
    /**
     * new File(null) throws NullPointerException, so if SECURE_STORAGE_SDCARD is unset, class
     * initialisation fails and every test errors.
     */
    private static final File SDCARD = new File(System.getenv("SECURE_STORAGE_SDCARD"));
    /**
     * Passed as the mount path to every createEfs call; the list bundles echo it back under
     * MountPath.
     */
    private static final String MOUNT = "/mnt/secure/vault";
    /**
     * 1024 * 1024 bytes, matching the EFS file length asserted after creation; it must stay a
     * long, because call writes any argument that is not a String or Boolean as a Long.
     */
    private static final long SIZE = 1048576;

    private Application mApp;
    private ServiceController<SecureStorageController> mController;
    private IBinder mBinder;

    @Before
    public void setUp() {
        // Both trees are removed so that no EFS file or stored state from an earlier test
        // survives; deleteTree tolerates paths that do not exist.
        deleteTree(SDCARD);
        deleteTree(new File(System.getenv("EFSD_STATE")));
        // A fresh in-memory mount service per test, so volume mount and encryption state never
        // carry over between tests.
        ShadowServiceManager.addBinderService("mount", IMountService.class, new MountService());
        mApp = RuntimeEnvironment.getApplication();
        // Only created, not bound; the rest of setUp makes the calls the authenticated branch
        // would make.
        mController = Robolectric.buildService(SecureStorageController.class).create();
        EfsTableManager.getEfsTableManager().setContext(mApp);
        KeyTableManager.getKeyTableManager().setContext(mApp);
        AutoMount.getAutoMount().startWatching(mApp);
        mBinder = ReflectionHelpers.getField(mController.get(), "mSecureStorageControllerApi");
    }

    @After
    public void tearDown() {
        // The AutoMount instance is shared across tests through its static getter, so it is
        // stopped here before the next setUp starts it again.
        AutoMount.getAutoMount().stopWatching();
        mController.destroy();
    }

    @Test
    public void installEncryptKeyListsKeyAndMountsItsAutoMountEfs() throws Exception {
        assertTrue(bool(TRANSACTION_installEncryptKey, "key1", "00ff"));
        assertEquals(List.of("key1"), names(TRANSACTION_getKeyList, "KeyName"));
        assertTrue(create("auto", "key1", "internal", true));
        assertTrue(create("manual", "key1", "internal", false));
        // Creating an auto-mount EFS does not mount it by itself.
        assertFalse(mounted("auto", "internal"));

        // Installing the same key a second time succeeds and mounts the auto-mount EFSs that use
        // it, but not the manual one.
        assertTrue(bool(TRANSACTION_installEncryptKey, "key1", "00ff"));
        assertTrue(mounted("auto", "internal"));
        assertFalse(mounted("manual", "internal"));
    }

    @Test
    public void revokeEncryptKeyDropsKeyAndUnmountsItsEfs() throws Exception {
        bool(TRANSACTION_installEncryptKey, "key1", "00ff");
        create("vault1", "key1", "internal", true);
        // Mounted first so that the unmount caused by revoking the key can be observed.
        bool(TRANSACTION_mountEfs, "vault1", "internal");

        assertTrue(bool(TRANSACTION_revokeEncryptKey, "key1"));
        assertTrue(names(TRANSACTION_getKeyList, "KeyName").isEmpty());
        assertFalse(mounted("vault1", "internal"));
        // Once its key is revoked, the EFS can no longer be mounted.
        assertFalse(bool(TRANSACTION_mountEfs, "vault1", "internal"));
    }

    @Test
    public void createEfsOnInternalStorage() throws Exception {
        bool(TRANSACTION_installEncryptKey, "key1", "00ff");

        assertTrue(create("vault1", "key1", "internal", true));
        Bundle efs = list(TRANSACTION_getEfsList, "internal").get(0);
        assertEquals("vault1", efs.getString("EfsName"));
        assertEquals(MOUNT, efs.getString("MountPath"));
        assertEquals("internal", efs.getString("StorageType"));
        // An internal EFS is a file named after it in the app's files directory, sized to the
        // requested byte count.
        assertEquals(SIZE, new File(mApp.getFilesDir(), "vault1").length());

        // An unknown key and a duplicate name are both refused, and neither adds a row.
        assertFalse(create("vault2", "missing", "internal", true));
        assertFalse(create("vault1", "key1", "internal", true));
        assertEquals(List.of("vault1"), names(TRANSACTION_getEfsList, "EfsName", "internal"));
    }

    @Test
    public void createEfsOnSdcardLandsInItsEfsFolderAndIsRefusedWhileEncrypted() throws Exception {
        bool(TRANSACTION_installEncryptKey, "key1", "00ff");

        assertTrue(create("vault1", "key1", "sdcard", false));
        // An SD card EFS is a file under the card's efsstorage folder.
        assertEquals(SIZE, new File(SDCARD, "efsstorage/vault1").length());

        // The mount stub encrypts only unmounted volumes, so for this to succeed, encryptSdcard
        // must unmount the card itself.
        assertTrue(bool(TRANSACTION_encryptSdcard, "key1"));
        assertFalse(create("vault2", "key1", "sdcard", false));
        assertEquals(List.of("vault1"), names(TRANSACTION_getEfsList, "EfsName", "sdcard"));
    }

    @Test
    public void deleteEfsRemovesFileAndRow() throws Exception {
        bool(TRANSACTION_installEncryptKey, "key1", "00ff");
        create("vault1", "key1", "internal", false);

        assertTrue(bool(TRANSACTION_deleteEfs, "vault1", "internal"));
        assertFalse(new File(mApp.getFilesDir(), "vault1").exists());
        assertTrue(list(TRANSACTION_getEfsList, "internal").isEmpty());
        assertFalse(bool(TRANSACTION_deleteEfs, "unknown", "internal"));
    }

    @Test
    public void mountCheckAndUnmountEfs() throws Exception {
        bool(TRANSACTION_installEncryptKey, "key1", "00ff");
        create("vault1", "key1", "internal", false);

        assertTrue(bool(TRANSACTION_mountEfs, "vault1", "internal"));
        assertTrue(mounted("vault1", "internal"));
        assertTrue(bool(TRANSACTION_unmountEfs, "vault1", "internal"));
        assertFalse(mounted("vault1", "internal"));
        assertFalse(bool(TRANSACTION_mountEfs, "unknown", "internal"));
    }

    @Test
    public void getEfsListKeepsStorageTypesApart() throws Exception {
        bool(TRANSACTION_installEncryptKey, "key1", "00ff");
        create("inside", "key1", "internal", false);
        create("outside", "key1", "sdcard", false);

        assertEquals(List.of("inside"), names(TRANSACTION_getEfsList, "EfsName", "internal"));
        assertEquals(List.of("outside"), names(TRANSACTION_getEfsList, "EfsName", "sdcard"));
    }

    @Test
    public void sdcardMountEncryptionAndFormat() throws Exception {
        assertTrue(bool(TRANSACTION_isSdcardMounted));
        // The boolean argument travels as an int, 0 here.
        call(TRANSACTION_unmountSdcard, false);
        assertFalse(bool(TRANSACTION_isSdcardMounted));
        call(TRANSACTION_mountSdcard);
        assertTrue(bool(TRANSACTION_isSdcardMounted));

        assertTrue(bool(TRANSACTION_encryptSdcard, "key1"));
        assertTrue(bool(TRANSACTION_getSdcardEncryptionState));
        assertEquals("key1", call(TRANSACTION_getSdcardEncryptedKeyName).readString());

        // The stub formats only unmounted volumes, and the card is mounted again afterwards, so
        // formatSdcard unmounts and remounts it; formatting also clears the stored key name, which
        // reads back as null.
        assertTrue(bool(TRANSACTION_formatSdcard));
        assertFalse(bool(TRANSACTION_getSdcardEncryptionState));
        assertNull(call(TRANSACTION_getSdcardEncryptedKeyName).readString());
        assertTrue(bool(TRANSACTION_isSdcardMounted));
    }

    @Test
    public void sdcardSharedOverUsbIsNeitherEncryptedNorFormatted() throws Exception {
        // Replaces the registered mount service for the rest of this test with one that reports
        // every volume as shared.
        ShadowServiceManager.addBinderService("mount", IMountService.class, new MountService() {
            @Override
            public synchronized String getVolumeState(String mountPoint) {
                return "shared";
            }
        });
        assertFalse(bool(TRANSACTION_encryptSdcard, "key1"));
        assertFalse(bool(TRANSACTION_getSdcardEncryptionState));
        assertFalse(bool(TRANSACTION_formatSdcard));
    }

    @Test
    public void phoneEncryptionAndPasswordUpdate() throws Exception {
        // The stub's raw values come back unchanged: 1 means unencrypted and 0 encrypted, and a
        // password update gives -1 until the phone is encrypted.
        assertEquals(1, call(TRANSACTION_getPhoneEncryptionState).readInt());
        assertEquals(-1, call(TRANSACTION_updatePhoneEncryptionPassword, "new").readInt());

        assertTrue(bool(TRANSACTION_encryptPhone, "secret"));
        assertEquals(0, call(TRANSACTION_getPhoneEncryptionState).readInt());
        assertEquals(0, call(TRANSACTION_updatePhoneEncryptionPassword, "new").readInt());
    }

    @Test
    public void autoMountFollowsWatchingAndStorageEvents() throws Exception {
        AutoMount autoMount = AutoMount.getAutoMount();
        // Watching is stopped so that the EFSs below are created without AutoMount reacting; the
        // file behind "gone" is then deleted.
        autoMount.stopWatching();
        bool(TRANSACTION_installEncryptKey, "key1", "00ff");
        create("auto", "key1", "internal", true);
        create("manual", "key1", "internal", false);
        create("gone", "key1", "internal", true);
        create("card", "key1", "sdcard", true);
        new File(mApp.getFilesDir(), "gone").delete();

        autoMount.startWatching(mApp);
        // Once startWatching returns, the row whose file is missing is gone, and every auto-mount
        // EFS on either storage is mounted.
        assertEquals(List.of("auto", "manual"), names(TRANSACTION_getEfsList, "EfsName", "internal"));
        assertTrue(mounted("auto", "internal"));
        assertFalse(mounted("manual", "internal"));
        assertTrue(mounted("card", "sdcard"));

        // Ejecting the card unmounts only the SD card EFS, and the mounted broadcast mounts it
        // again.
        broadcast(Intent.ACTION_MEDIA_EJECT);
        assertFalse(mounted("card", "sdcard"));
        assertTrue(mounted("auto", "internal"));
        broadcast(Intent.ACTION_MEDIA_MOUNTED);
        assertTrue(mounted("card", "sdcard"));

        // Stopping the watch unmounts auto-mounted EFSs on both storages.
        autoMount.stopWatching();
        assertFalse(mounted("auto", "internal"));
        assertFalse(mounted("card", "sdcard"));
    }

    private boolean create(String efsName, String keyName, String storageType, boolean autoMount) throws Exception {
        // The argument order is name, mount path, key, storage type, auto-mount flag (int) and
        // size (long).
        return bool(TRANSACTION_createEfs, efsName, MOUNT, keyName, storageType, autoMount, SIZE);
    }

    private boolean mounted(String efsName, String storageType) throws Exception {
        return bool(TRANSACTION_checkEfsMountStatus, efsName, storageType);
    }

    private void broadcast(String action) {
        // The intent carries the card folder's file URI; idling the main looper delivers the
        // broadcast to registered receivers before the next assertion runs.
        mApp.sendBroadcast(new Intent(action, Uri.fromFile(SDCARD)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean bool(int code, Object... args) throws Exception {
        // A reply int of 0 means false, and anything else means true.
        return call(code, args).readInt() != 0;
    }

    private List<Bundle> list(int code, Object... args) throws Exception {
        return call(code, args).createTypedArrayList(Bundle.CREATOR);
    }

    /**
     * Collects the string under key from each returned Bundle, keeping the service's order.
     */
    private List<String> names(int code, String key, Object... args) throws Exception {
        List<String> names = new ArrayList<String>();
        for (Bundle b : list(code, args)) {
            names.add(b.getString(key));
        }
        return names;
    }

    /** Calls the service as a client does: the interface token, then each argument in order. */
    private Parcel call(int code, Object... args) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // AIDL-generated stubs check this token against their descriptor before they read any
        // argument.
        data.writeInterfaceToken("com.symbol.osx.securestorage.ISecureStorageService");
        for (Object arg : args) {
            if (arg instanceof String) {
                data.writeString((String) arg);
            } else if (arg instanceof Boolean) {
                // A Boolean is written as an int, 1 or 0, as AIDL does for boolean.
                data.writeInt((Boolean) arg ? 1 : 0);
            } else {
                // Any other argument is cast to Long, so an Integer would throw
                // ClassCastException.
                data.writeLong((Long) arg);
            }
        }
        // transact returns false for a code the stub does not handle.
        assertTrue(mBinder.transact(code, data, reply, 0));
        // Throws if the service wrote an exception into the reply; otherwise it moves past the
        // status header so the result can be read. The reply is not recycled, because the caller
        // reads it.
        reply.readException();
        data.recycle();
        return reply;
    }

    private static void deleteTree(File file) {
        // listFiles gives null for a missing path or a plain file. Children are removed first,
        // since File.delete fails on a directory that is not empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
