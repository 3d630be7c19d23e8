package com.symbol.osx.securestorage;

import android.util.Log;

class mssecstorage
{
    static
    {
        try
        {
            System.loadLibrary("mssecstorage");
        }
        catch (java.lang.UnsatisfiedLinkError e)
        {
            Log.e("PF_SSAuthenticate","Secure library loading failed !!");
        }
    }

    // native authentication check, a null result means the device is not authenticated
    static native String symbolSecurityAuthenticate();
}
