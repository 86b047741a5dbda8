package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

/**
 * What a Java service calls on the server: invoke another service through the invoke chain
 * (ACL, audit, pipeline and cache processors) on the current thread, reach the session and user
 * of the current request, and turn an error into an error pipeline.
 */
public class Service
{
    protected Service()
    {
    }

    // ---------------------------------------------------------------- invoke

    public static IData doInvoke(NSName svc, IData input) throws Exception
    {
        return ServiceManager.invoke(svc, input, false);
    }

    public static Values doInvoke(NSName svc, Values input) throws Exception
    {
        return ServiceManager.invoke(svc, input, false);
    }

    public static IData doInvoke(String ifc, String svc, IData input) throws Exception
    {
        return doInvoke(NSName.create(ifc, svc), input);
    }

    public static Values doInvoke(String ifc, String svc, Values input) throws Exception
    {
        return doInvoke(NSName.create(ifc, svc), input);
    }

    /**
     * Invokes the service in the given session; a null session keeps the current one.
     */
    public static IData doInvoke(NSName svc, Session session, IData input) throws Exception
    {
        InvokeState state = InvokeState.getCurrentState();
        Session old = null;
        // Swap only when a session is given and the thread already has an invoke state; otherwise
        // the service runs in whatever session is current.
        boolean swap = session != null && state != null;
        if (swap) {
            old = state.getSession();
            state.setSession(session);
        }
        try {
            return ServiceManager.invoke(svc, input, false);
        } finally {
            if (swap)
                state.setSession(old);
        }
    }

    public static Values doInvoke(NSName svc, Session session, Values input) throws Exception
    {
        // The Values input goes through the IData overload, and the result is wrapped back as
        // Values.
        return Values.use(doInvoke(svc, session, (IData) input));
    }

    // ---------------------------------------------------------------- session

    /** The session of the request the current thread serves, or null. */
    public static Session getSession()
    {
        return InvokeState.getCurrentSession();
    }

    /** The user of the current session, or null. */
    public static User getUser()
    {
        Session s = getSession();
        return s == null ? null : s.getUser();
    }

    // ---------------------------------------------------------------- errors

    /**
     * An error pipeline for a Values-style service to return: $error holds the message and the
     * exception rides along privately, so the invoking JavaService throws it.
     */
    public static Values throwError(String msg)
    {
        return throwError(new ServiceException(msg));
    }

    public static Values throwError(Throwable t)
    {
        Values v = new Values();
        String msg = t.getMessage();
        // Falls back to toString when the message is null, so $error still carries the exception's
        // class.
        v.put("$error", msg == null ? t.toString() : msg);
        v.put("$errorType", t.getClass().getName());
        // An Error or other non-Exception throwable is wrapped, so $exception always holds an
        // Exception.
        v.setPrivate("$exception", t instanceof Exception ? t : new ServiceException(t));
        return v;
    }
}
