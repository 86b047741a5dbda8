/*
 * Serves server runtime statistics such as memory, thread, session, license and request figures as
 * typed values. create keeps one shared instance and checks permission on the getStats query
 * first. Each getter calls getFromProps, which checks permission, audits, reads the current values
 * from Statistics, and returns the raw entry for one key; the getter then casts it to String and
 * parses it. init separately stores the getStats service result in gSvcStats and subscribes a
 * listener so that later StatEvents replace it. getFromProps and setProps synchronize on the
 * instance.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.event.BaseSubscriber;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.StatEvent;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.event.Event;

public class StructStats
{
    static final NSName svc_getStats    = NSName.create("wm.server.query:getStats");
    /**
     * Class name of StatEvent, used in init as the event type for the subscription.
     */
    static final String StatsEventType  = (new StatEvent()).getClassName();

    static StructStats gStats   = null;
    /**
     * Latest statistics record: filled by the getStats call in init, then replaced by each
     * StatEvent that carries data.
     */
    IData gSvcStats;

    static synchronized StructStats create()
        throws ISMException
    {
        if (!Util.permitInvoke(svc_getStats))
            throw new ResourceAccessException(svc_getStats.toString());

        // The instance is created lazily under the class lock, so concurrent callers share one
        // instance.
        if (gStats == null) 
        {
            gStats = new StructStats();
        }
        return gStats;
    }

    StructStats()
        throws ISMException
    {
    }

    void init()
        throws ISMException
    {
        // The first snapshot is stored before subscribing, so gSvcStats holds data before any
        // event arrives.
        setProps(Util.serviceInvoke(svc_getStats, null));
        StatEventSubscriber ses = new StatEventSubscriber();
        ses.enable(true);
        ses.setPersist(false);
        EventManager.subscribe(StatsEventType, ses);
    }

    public LString getUptime()
        throws ISMException
    {
        return new LString((String)getFromProps("uptime"));
    }

    public long getMaxMemory()
        throws ISMException
    {
        // Values arrive as strings. A missing key yields null, and parseLong then throws
        // NumberFormatException, as it does for non-numeric text.
        return Long.parseLong((String)getFromProps("maxMem"));
    }

    public long getTotalMemory()
        throws ISMException
    {
        return Long.parseLong((String)getFromProps("totalMem"));
    }

    public long getUsedMemory()
        throws ISMException
    {
        return Long.parseLong((String)getFromProps("usedMem"));
    }

    public long getFreeMemory()
        throws ISMException
    {
        return Long.parseLong((String)getFromProps("freeMem"));
    }

    public int getCurrentNumServiceThreads()
        throws ISMException
    {
        // Integer.parseInt handles a null or non-numeric value the same way as the long getters.
        return Integer.parseInt((String)getFromProps("svrT"));
    }

    public int getPeakNumServiceThreads()
        throws ISMException
    {
        return Integer.parseInt((String)getFromProps("svrTMax"));
    }

    public int getCurrentNumVMThreads()
        throws ISMException
    {
        return Integer.parseInt((String)getFromProps("sysT"));
    }

    public int getPeakNumVMThreads()
        throws ISMException
    {
        return Integer.parseInt((String)getFromProps("sysTMax"));
    }

    public int getCurrentNumSessions()
        throws ISMException
    {
        return Integer.parseInt((String)getFromProps("conn"));
    }

    public int getPeakNumSessions()
        throws ISMException
    {
        return Integer.parseInt((String)getFromProps("connMax"));
    }

    public int getCurrentNumStatefulSessions()
        throws ISMException
    {
        return Integer.parseInt((String)getFromProps("connStatefulSessionsCurrent"));
    }

    public int getMaxAllowedStatefulSessions()
        throws ISMException
    {
        return Integer.parseInt((String)getFromProps("connStatefulSessionsLimit"));
    }

    public int getPeakNumStatefulSessions()
        throws ISMException
    {
        return Integer.parseInt((String)getFromProps("connStatefulSessionsPeak"));
    }

    public int getCurrentNumLicensedSession()
        throws ISMException
    {
        return Integer.parseInt((String)getFromProps("ssnUsed"));
    }

    public int getPeakNumLicensedSession()
        throws ISMException
    {
        return Integer.parseInt((String)getFromProps("ssnPeak"));
    }

    public long getNumCompletedRequests()
        throws ISMException
    {
        return Long.parseLong((String)getFromProps("reqLifetime"));
    }

    public long getRequestsPerMinuteCurrent()
        throws ISMException
    {
        return Long.parseLong((String)getFromProps("newReqPM"));
    }

    public long getRequestsPerMinuteLifetime()
        throws ISMException
    {
        return Long.parseLong((String)getFromProps("endReqPM"));
    }

    public long getCurrentAverageServiceRequestTime()
        throws ISMException
    {
        return Long.parseLong((String)getFromProps("reqAvg"));
    }

    public long getLifetimeAverageServiceRequestTime()
        throws ISMException
    {
        return Long.parseLong((String)getFromProps("reqTotAvg"));
    }

    public long getNumServiceErrors()
        throws ISMException
    {
        return Long.parseLong((String)getFromProps("errSvc"));
    }

    synchronized Object getFromProps(String key)
        throws ISMException
    {
        if (!Util.permitInvoke(svc_getStats))
            throw new ResourceAccessException(svc_getStats.toString());
        Util.auditLog(svc_getStats);

        Values stats = Statistics.getStatValues();
        IDataCursor idc = stats.getIData().getCursor();
        // first(key) places the cursor on the first entry with that key. When the key is absent,
        // the method returns null.
        if (idc.first(key))
        {
            return idc.getValue();
        }
        return null;
    }

    synchronized void setProps(IData props)
    {
        gSvcStats = props;
    }

    /**
     * Registered with EventManager in init. It returns true for a StatEvent and false for any
     * other event.
     */
    class StatEventSubscriber extends BaseSubscriber
    {
        public boolean processEvent(Event event)
        {
            if (event instanceof StatEvent)
            {
                IData evtData = ((StatEvent)event).getEventData();
                // An event with no data leaves the previous record in place.
                if (evtData != null)
                    setProps(evtData);
                return true;
            }
            return false;
        }
    }
}
