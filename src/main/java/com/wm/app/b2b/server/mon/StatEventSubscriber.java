/*
 * Copies the data of each StatEvent into a shared StructStats object. processEvent returns true
 * for every StatEvent, including one whose data is null, which leaves the stats untouched; it
 * returns false for other events, leaving them unhandled.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.event.BaseSubscriber;
import com.wm.app.b2b.server.event.StatEvent;
import com.wm.data.IData;
import com.wm.util.event.Event;

public class StatEventSubscriber extends BaseSubscriber
{
    StructStats gStats;

    public StatEventSubscriber(StructStats stats)
    {
        gStats = stats;
    }

    public boolean processEvent( Event event )
    {
        if (event instanceof StatEvent)
        {
            IData evtData = ((StatEvent)event).getEventData();
            if (evtData != null)
            {
                System.out.println("got stat event");
                gStats.setProps(evtData);
            }

            return true;
        }
        else
        {
            return false;
        }
    }
}
