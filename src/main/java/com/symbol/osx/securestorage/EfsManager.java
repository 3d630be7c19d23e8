/*
 * Acts as a thin client for a native efsd process. Each public method maps one key or file system
 * operation to a one-letter command plus string arguments and passes them to sendMessage.
 * sendMessage launches efsd through SuperService, streams the command and its arguments to the
 * process input, and waits for a result that it converts into a ReturnCode. No state is kept
 * between calls except the SuperService instance, which is fetched again on every send.
 */
package com.symbol.osx.securestorage;

import android.security.SuperService;
import android.util.Log;

public class EfsManager {
    // private member variables
    private final boolean DEBUG = false;

    private static EfsManager sEfsManager;

    public static EfsManager getEfsManager() {
        if (sEfsManager == null) {
            sEfsManager = new EfsManager();
        }
        return sEfsManager;
    }

    private EfsManager() {
    }

    /**
     * A null hex value is sent as an empty parameter, because a null parameter would make
     * sendMessage fail.
     */
    public ReturnCode installEncryptKey(String keyName, String keyHexValue) {
        return sendMessage("i", keyName, (keyHexValue == null) ? "" : keyHexValue);
    }

    public ReturnCode revokeEncryptKey(String keyName) {
        return sendMessage("r", keyName);
    }

    public ReturnCode createEfs(String efsPath, String mountPath, String keyName, long efsSize) {
        // The size goes as decimal text, so 1048576 is sent as the characters 1048576, placed
        // before the key name.
        return sendMessage("c", efsPath, mountPath, Long.toString(efsSize), keyName);
    }

    public ReturnCode deleteEfs(String efsPath, String storageType) {
        return sendMessage("d", efsPath, storageType);
    }

    public ReturnCode mountEfs(String efsPath, String mountPath, String keyName, String storageType) {
        return sendMessage("m", efsPath, mountPath, keyName, storageType);
    }

    public ReturnCode unmountEfs(String efsPath, String mountPath, String storageType) {
        return sendMessage("u", efsPath, mountPath, storageType);
    }

    public ReturnCode unmountAllEfs(String storageType) {
        return sendMessage("a", storageType);
    }

    /*
     * Check if efsPath is mounted or not
     */
    public ReturnCode checkEfsMountStatus(String efsPath, String storageType) {
        return sendMessage("v", efsPath, storageType);
    }

    /* HELPER Internal methods */
    private static SuperService superService = null;

    private byte[] getBytes(String string) {
        byte[] bytes = null;
        try {
            bytes = string.getBytes("UTF-8");
        } catch (Exception e) {
        }
        return bytes;
    }

    /**
     * The command bytes are written with no terminator, then each parameter as UTF-8 followed by
     * one zero byte. For example, mountEfs(p, q, k, internal) writes m, then p, q, k and internal,
     * each followed by a zero. A null parameter makes the length lookup throw, which ends in FAIL.
     */
    public ReturnCode sendMessage(String cmd, String... params) {
        ReturnCode ret;
        superService = SuperService.getInstance();
        if (superService != null) {
            int efsd = superService.exec("efsd");

            try {
                int timeout = 20000; // 20s default

                superService.writeInput(efsd, getBytes(cmd), cmd.length()); // write command
                byte buff[] = { 0 }; // add a null character

                for (String param : params) { // send the parameters
                    byte[] paramBytes = getBytes(param);
                    superService.writeInput(efsd, paramBytes, paramBytes.length);

                    superService.writeInput(efsd, buff, 1);
                }

                // Create waits up to 300000, and mount, delete and unmount wait up to 50000. Every
                // other command keeps the 20000 default, in the same units as that default.
                if (cmd.equals("c"))
                    timeout = 300000;
                else if (cmd.equals("m") || cmd.equals("d") || cmd.equals("u"))
                    timeout = 50000;

                int result = superService.wait(efsd, timeout);

                ret = ReturnCode.convert(result); // convert to our own feedback code
            } catch (Exception e) {
                Log.e("SStorage_EfsManager", "Error: cannot send data to efs native process - " + e.getMessage());
                ret = ReturnCode.FAIL;
            }
        } else {
            ret = ReturnCode.FAIL;
        }

        return ret;
    }
}
