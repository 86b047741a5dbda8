/*
 * Wraps each live server session for monitoring and exposes its user, origin, locale, call count,
 * ID and timing figures. create takes a snapshot of the session IDs in StateManager and builds one
 * wrapper per session it finds. Most getters go through getSession, which checks permission on the
 * session list query, audits it, and confirms the session is still registered.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.lang.ns.NSName;

import java.util.Enumeration;
import java.util.Locale;

public class StructSessionInfo
{
    static final NSName svc_getSessionList = NSName.create("wm.server.query:getSessionList");
    Session gSession;

    static StructSessionInfo[] create()
    {
        int i = 0;
        // The array length comes from the context count, but a slot is filled only for an ID whose
        // session is found. When the counts differ, the trailing slots stay null.
        StructSessionInfo[] ssi = new StructSessionInfo[StateManager.getNumContexts()];
        Enumeration en = StateManager.getSessionIDs();
        while (en.hasMoreElements())
        {
          String id = (String)en.nextElement();
          Session sess = StateManager.getSession(id);
          if (sess != null) 
          {
              ssi[i++] = new StructSessionInfo(sess);
          }
        }
        return ssi;
    }

    StructSessionInfo(Session sess)
    {
        gSession = sess;
    }

    Session getSession()
        throws ResourceAccessException, ISMException
    {
        if (!Util.permitInvoke(svc_getSessionList))
            throw new ResourceAccessException(svc_getSessionList.toString());
        Util.auditLog(svc_getSessionList);

        // A session removed from StateManager since the snapshot raises UNKNOWN_SESSION with its
        // ID.
        if (gSession == null || StateManager.getSession(gSession.getSessionID()) == null)
            throw new ISMException(ISMExceptionBundle.UNKNOWN_SESSION, new Object[] {gSession.getSessionID()});

        return gSession;
    }

    public String getUser()
        throws ResourceAccessException, ISMException
    {
        return getSession().getUser().getName();
    }

    public String getFrom()
        throws ResourceAccessException, ISMException
    {
        return getSession().getName();
    }

    public Locale getLocale()
        throws ResourceAccessException, ISMException
    {
        return getSession().getLocale();
    }

    public int getTotalRequests()
        throws ResourceAccessException, ISMException
    {
        return getSession().getCalls();
    }

    public long getConnectTime()
        throws ResourceAccessException, ISMException
    {
        // Reads the stored session directly rather than through getSession, and returns whole
        // seconds since the session started.
        long now = System.currentTimeMillis();
        return (now - gSession.getStart().getTime()) / 1000;
    }

    public long getSessionExpires()
        throws ResourceAccessException, ISMException
    {
        long now = System.currentTimeMillis();
        long tmout = gSession.getTimeout();
        // A positive timeout is reduced by the idle time. For example, a 600000 ms timeout with
        // the last call 120000 ms ago gives 480000 ms, returned as 480. A zero or negative timeout
        // is divided unchanged.
        if (tmout > 0)
            tmout -= (now - gSession.getLast());
        return tmout / 1000;
    }

    public long getLastCall()
        throws ResourceAccessException, ISMException
    {
        long now = System.currentTimeMillis();
        // Whole seconds since the session's last call, truncated toward zero.
        return (now - gSession.getLast()) / 1000;
    }

    public String getSessionID()
        throws ResourceAccessException, ISMException
    {
        return getSession().getSessionID();
    }
}
