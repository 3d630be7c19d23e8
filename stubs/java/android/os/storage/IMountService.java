/*
 * Stand-in for the framework's mount service interface, which Android 15 no longer has: only the
 * members that the service calls.
 */
package android.os.storage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMountService extends IInterface {
    public static abstract class Stub extends Binder implements IMountService {
        private static final String DESCRIPTOR = "android.os.storage.IMountService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** The binder's local IMountService, or null when it holds none. */
        public static IMountService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process yields null in this stub, whereas AIDL-generated stubs
            // wrap it in a proxy.
            return (local instanceof IMountService) ? (IMountService) local : null;
        }
    }

    int getStorageEncryptionState(String mountPoint) throws RemoteException;

    void unmountVolume(String mountPoint, boolean force, boolean removeEncryption) throws RemoteException;

    String getVolumeState(String mountPoint) throws RemoteException;

    int encryptStorage(String mountPoint, String keyName) throws RemoteException;

    int encryptStorage(String password) throws RemoteException;

    int formatVolume(String mountPoint) throws RemoteException;

    int mountVolume(String mountPoint) throws RemoteException;

    String getSdcardEncryptedKeyName(String mountPoint) throws RemoteException;

    int getEncryptionState() throws RemoteException;

    int changeEncryptionPassword(String password) throws RemoteException;
}
