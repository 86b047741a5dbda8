/*
 * Reports the maximum size, in-use size and location of temporary storage, each read from the
 * current ReservationAgent on every call.
 */
package com.wm.app.b2b.server.mon;

import com.wm.util.tspace.ReservationAgent;

public class TempSpaceHelper
{
    static public long getMaxSize()
    {
        return ReservationAgent.current().getStorageMax();
    }

    static public long getUsedSize()
    {
        return ReservationAgent.current().getStorageInUse();
    }

    static public String getTempSpacePath()
    {
        return ReservationAgent.current().getStorageLocation();
    }
}
