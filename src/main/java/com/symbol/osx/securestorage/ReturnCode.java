/*
 * Pairs each result with a number, OK as 0 and FAIL as 255, and converts in both directions
 * through a lookup map filled once when the enum loads.
 */
package com.symbol.osx.securestorage;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ReturnCode
{
    OK(0),
    FAIL(255);

    private int mReturnCode;

    private static final Map<Integer, ReturnCode> sMap =
        new HashMap<Integer, ReturnCode>();

    static
    {
        for(ReturnCode rc : EnumSet.allOf(ReturnCode.class))
        {
            sMap.put(rc.getReturnCode(), rc);
        }
    }

    private ReturnCode(int rc)
    {
        this.mReturnCode = rc;
    }

    public int getReturnCode()
    {
        return mReturnCode;
    }

    /**
     * Returns null for any number other than 0 or 255, for example convert(1).
     */
    public static ReturnCode convert(int rc)
    {
        return sMap.get(rc);
    }

    public boolean getBoolean()
    {
        return (this.mReturnCode == 0);
    }
}
