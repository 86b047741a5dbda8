package com.wm.app.b2b.server;

import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.UnknownServiceExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

/**
 * Runs services by name or by node through the invoke chain of the InvokeManager, on the calling
 * thread, making an InvokeState for threads that have none; answers whether a user may invoke a
 * service and turns errors into error pipelines.
 */
public class ServiceManager
{
    private static boolean gInitialized;

    private ServiceManager()
    {
    }

    /**
     * Gets the namespace ready before the listeners and the invoke chain start.
     */
    public static synchronized void init()
    {
        // Later calls return at once. The flag is set only after Namespace.current() returns, so a
        // failure there leaves it false and the next call tries again.
        if (gInitialized)
            return;
        Namespace.current();
        gInitialized = true;
    }

    public static boolean isInitialized()
    {
        return gInitialized;
    }

    // ---------------------------------------------------------------- invoke

    /**
     * Invokes the named service through the invoke chain (ACL, audit, pipeline, cache...).
     */
    public static Values invoke(NSName svc, IData input, boolean inReinvoke) throws Exception
    {
        BaseService se = Namespace.getService(svc);
        // An unknown name throws UnknownServiceException naming the service, with "null" for a
        // null name.
        if (se == null)
            throw new UnknownServiceException(UnknownServiceExceptionBundle.class,
                    UnknownServiceExceptionBundle.UNKNOWN_SERVICE, "",
                    svc == null ? "null" : svc.toString());
        return invoke(se, input, inReinvoke);
    }

    public static Values invoke(BaseService se, IData input, boolean inReinvoke) throws Exception
    {
        ensureState();
        // A null input becomes an empty IData. A null result stays null rather than becoming an
        // empty Values.
        IData out = InvokeManager.getDefault().invoke(se, input == null ? IDataFactory.create() : input, inReinvoke);
        return out == null ? null : Values.use(out);
    }

    /**
     * Runs the service itself, outside the invoke chain: no ACL check, audit or caching. A
     * system invocation runs without access checks for anything it invokes in turn.
     */
    public static IData rawInvoke(BaseService se, IData input, boolean system) throws Exception
    {
        InvokeState state = ensureState();
        // The old flag is restored in finally. Without this, a system call would leave access
        // checks off for everything the thread runs afterward.
        boolean oldCheck = state.needAccessCheck();
        // A non-system call keeps the current flag, so inside a system invocation its checks stay
        // off.
        if (system)
            state.setCheckAccess(false);
        state.pushService(se);
        try {
            return se.baseInvoke(input == null ? IDataFactory.create() : input);
        } finally {
            // Popped in finally so the service stack stays balanced when the service throws.
            state.popService();
            state.setCheckAccess(oldCheck);
        }
    }

    private static InvokeState ensureState()
    {
        InvokeState state = InvokeState.getCurrentState();
        if (state == null)
            state = new InvokeState();
        return state;
    }

    /**
     * True when the user passes the service's execute ACL.
     */
    public static boolean permitInvoke(User user, BaseService se)
    {
        // A null service is never permitted.
        if (se == null)
            return false;
        return ACLManager.permitInvoke(user, se);
    }

    // ---------------------------------------------------------------- errors

    public static Values handleError(Throwable e)
    {
        return ErrorManager.handleError(e);
    }

    public static Values handleError(Throwable e, String url)
    {
        return ErrorManager.handleError(e, url);
    }
}
