/*
 * Stand-in for the device's mount service, kept in memory. Every volume starts mounted and not
 * encrypted; mounting and unmounting take effect at once. Formatting and encrypting a volume need
 * it unmounted. The phone starts unencrypted until encryptStorage(password) encrypts it.
 */
package com.android.server;

import android.os.storage.IMountService;

import java.util.HashMap;
import java.util.Map;

public class MountService extends IMountService.Stub {
    private static final int PHONE_ENCRYPTED = 0;
    private static final int PHONE_UNENCRYPTED = 1;

    private final Map<String, String> mVolumeStates = new HashMap<String, String>();
    private final Map<String, String> mEncryptedKeyNames = new HashMap<String, String>();

    private int mPhoneEncryptionState = PHONE_UNENCRYPTED;

    @Override
    public synchronized String getVolumeState(String mountPoint) {
        String state = mVolumeStates.get(mountPoint);
        return (state == null) ? "mounted" : state;
    }

    @Override
    public synchronized void unmountVolume(String mountPoint, boolean force, boolean removeEncryption) {
        // force and removeEncryption are ignored in this stub, which only records the state; the
        // framework service hands both on to the volume daemon.
        mVolumeStates.put(mountPoint, "unmounted");
    }

    @Override
    public synchronized int mountVolume(String mountPoint) {
        mVolumeStates.put(mountPoint, "mounted");
        return 0;
    }

    @Override
    public synchronized int formatVolume(String mountPoint) {
        if (!"unmounted".equals(getVolumeState(mountPoint))) {
            return -1;
        }
        mEncryptedKeyNames.remove(mountPoint);
        return 0;
    }

    @Override
    public synchronized int encryptStorage(String mountPoint, String keyName) {
        if (!"unmounted".equals(getVolumeState(mountPoint))) {
            return -1;
        }
        mEncryptedKeyNames.put(mountPoint, keyName);
        return 0;
    }

    @Override
    public synchronized int getStorageEncryptionState(String mountPoint) {
        return mEncryptedKeyNames.containsKey(mountPoint) ? 1 : 0;
    }

    @Override
    public synchronized String getSdcardEncryptedKeyName(String mountPoint) {
        return mEncryptedKeyNames.get(mountPoint);
    }

    @Override
    public synchronized int encryptStorage(String password) {
        mPhoneEncryptionState = PHONE_ENCRYPTED;
        return 0;
    }

    @Override
    public synchronized int getEncryptionState() {
        return mPhoneEncryptionState;
    }

    @Override
    public synchronized int changeEncryptionPassword(String password) {
        // The password is ignored here; the framework service passes it to the volume daemon.
        if (mPhoneEncryptionState != PHONE_ENCRYPTED) {
            return -1;
        }
        return 0;
    }
}
