package com.symbol.osx.securestorage;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ISecureStorageService extends IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements ISecureStorageService
    {
        private static final String DESCRIPTOR = "com.symbol.osx.securestorage.ISecureStorageService";

        // transaction ids
        static final int TRANSACTION_installEncryptKey = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_revokeEncryptKey = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_createEfs = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_deleteEfs = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_mountEfs = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_unmountEfs = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getEfsList = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_encryptSdcard = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getSdcardEncryptionState = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getSdcardEncryptedKeyName = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_getKeyList = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_checkEfsMountStatus = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_formatSdcard = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_isSdcardMounted = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_encryptPhone = (IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_getPhoneEncryptionState = (IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_updatePhoneEncryptionPassword = (IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_mountSdcard = (IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_unmountSdcard = (IBinder.FIRST_CALL_TRANSACTION + 18);

        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_installEncryptKey: {
                    data.enforceInterface(DESCRIPTOR);
                    String keyName = data.readString();
                    String keyValue = data.readString();
                    boolean result = installEncryptKey (keyName, keyValue);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_revokeEncryptKey: {
                    data.enforceInterface(DESCRIPTOR);
                    String keyName = data.readString();
                    boolean result = revokeEncryptKey(keyName);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_createEfs: {
                    data.enforceInterface(DESCRIPTOR);
                    String efsName = data.readString();
                    String mountPath = data.readString();
                    String keyName = data.readString();
                    String storageType = data.readString();
                    boolean autoMount = data.readInt() != 0;
                    long efsSize = data.readLong();

                    boolean result = createEfs(efsName, mountPath, keyName, storageType, autoMount, efsSize);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_deleteEfs: {
                    data.enforceInterface(DESCRIPTOR);
                    String efsName = data.readString();
                    String storageType = data.readString();

                    boolean result = deleteEfs(efsName, storageType);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_mountEfs: {
                    data.enforceInterface(DESCRIPTOR);
                    String efsName = data.readString();
                    String storageType = data.readString();

                    boolean result = mountEfs(efsName, storageType);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_unmountEfs: {
                    data.enforceInterface(DESCRIPTOR);
                    String efsName = data.readString();
                    String storageType = data.readString();

                    boolean result = unmountEfs(efsName, storageType);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getEfsList: {
                    data.enforceInterface(DESCRIPTOR);
                    String storageType = data.readString();

                    List<Bundle> listResult = getEfsList (storageType);
                    reply.writeNoException();
                    reply.writeTypedList(listResult);
                    return true;
                }
                case TRANSACTION_encryptSdcard: {
                    data.enforceInterface(DESCRIPTOR);
                    String keyName = data.readString();
                    boolean result = encryptSdcard (keyName);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getSdcardEncryptionState: {
                    data.enforceInterface(DESCRIPTOR);

                    boolean result = getSdcardEncryptionState();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getSdcardEncryptedKeyName: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = getSdcardEncryptedKeyName ();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getKeyList: {
                    data.enforceInterface(DESCRIPTOR);
                    List<Bundle> result = getKeyList();
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_checkEfsMountStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    String efsName = data.readString();
                    String storageType = data.readString();

                    boolean result = checkEfsMountStatus(efsName, storageType);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_formatSdcard: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = formatSdcard();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isSdcardMounted: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isSdcardMounted();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_encryptPhone:
                {
                	data.enforceInterface(DESCRIPTOR);
                	String password = data.readString();
                	boolean result = encryptPhone (password);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getPhoneEncryptionState: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getPhoneEncryptionState();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_updatePhoneEncryptionPassword:
                {
                	data.enforceInterface(DESCRIPTOR);
                	String password = data.readString();
                	int result = updatePhoneEncryptionPassword (password);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_mountSdcard:
                {
                    data.enforceInterface(DESCRIPTOR);

                    mountSdcard();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unmountSdcard:
                {
                    data.enforceInterface(DESCRIPTOR);

                    boolean force = data.readInt() != 0;
                    unmountSdcard (force);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

    }

    /**
     * @param keyName key name
     * @param keyHexValue key hex value - optional
     * @return true if the encryption key is succesfully installed in the kernel
     */
    public boolean installEncryptKey (String keyName, String keyHexValue) throws RemoteException;

    /**
     * @param keyName key name
     * @return true if the key is succesfully removed from the kernel
     */
    public boolean revokeEncryptKey (String keyName) throws RemoteException;

    /**
     * @param efsName EFS name
     * @param mountPath EFS mount path
     * @param keyName Key name to be associated with this EFS entry
     * @param storageType Internal or sdcard type for this EFS entry
     * @param autoMount true is the EFS entry should be auto-mounted, false otherwise
     * @return false if creation failed, true otherwise
     */
    public boolean createEfs (String efsName, String mountPath, String keyName, String storageType, boolean autoMount, long efsSize) throws RemoteException;

    /**
     * @param efsName EFS name
     * @param storageType Internal or sdcard type for this EFS entry
     * @return false if deletion failed (such as efs file does not exist), true otherwise
     */
    public boolean deleteEfs(String efsName, String storageType) throws RemoteException;

    /**
     * @param efsName EFS name
     * @param storageType Internal or sdcard type for this EFS entry
     * @return false if mount failed, else true
     */
    public boolean mountEfs(String efsName, String storageType) throws RemoteException;

    /**
     * @param efsName EFS name
     * @param storageType Internal or sdcard type for this EFS entry
     */
    public boolean unmountEfs(String efsName, String storageType) throws RemoteException;

    /**
     * @param storageType Internal or sdcard storage type
     * @return List of EFS entries
     */
    public List<Bundle> getEfsList (String storageType) throws RemoteException;

    /**
     * @param keyName encryption key name to be used to encrypt SD card
     */
    public boolean encryptSdcard (String keyName) throws RemoteException;

    /**
     * @param efsName EFS name
     * @param storageType Internal or sdcard type for this EFS entry
     * @return true if EFS is mounted, false otherwise
     */
    public boolean checkEfsMountStatus (String efsName, String storageType) throws RemoteException;

    /**
     * @return null if SD card is not encrypted
     */
    public String getSdcardEncryptedKeyName () throws RemoteException;

    /**
     * @return Return true in SD card is encrypted, false otherwise
     */
    public boolean getSdcardEncryptionState () throws RemoteException;

    /**
     * @return Return list of encryption key name installed in the kernel
     */
    public List<Bundle> getKeyList () throws RemoteException;

    /**
     * @return Return true SD card is mounted, false otherwise
     */
    public boolean isSdcardMounted () throws RemoteException;

    /**
     * @return Return true if SD card is successfully formatted, false otherwise
     */
    public boolean formatSdcard() throws RemoteException;

    /**
     * @param password Password for phone encryption
     * @return Return true if encryption successfully started, false otherwise
     */
    boolean encryptPhone(String password) throws RemoteException;

    /**
     * @return Return the phone encryption state
     */
    public int getPhoneEncryptionState () throws RemoteException;

    /**
     * @param password Password for phone encryption
     * @return Return code of the password update
     */
    int updatePhoneEncryptionPassword(String password) throws RemoteException;

    public void mountSdcard () throws RemoteException;

    public void unmountSdcard (boolean force) throws RemoteException;
}
