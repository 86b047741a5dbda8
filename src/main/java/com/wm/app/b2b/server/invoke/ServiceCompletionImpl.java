/*
 * Keeps, for each invoke state, a set of completion listeners and tells them when the top-level
 * service ends. As a link in the invoke chain it runs the rest of the chain, records any failure
 * in the ServiceStatus, and in its finally block calls serviceCompleted. addListener and
 * removeListener act on the current thread's invoke state. serviceCompleted acts only at the top
 * level: it calls each listener's success or failure callback, then drops that state's set. Reads
 * and changes of gISMap lock the map itself, but the listener loop runs outside that lock.
 */
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ErrorManager;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.invoke.resources.ServiceCompletionBundle;
import com.wm.data.IData;
import com.wm.lang.ns.NSService;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.Values;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class ServiceCompletionImpl implements IServiceCompletionInfo {
    public static final int ART_LISTENER = 0;
    public static final int JMS_LISTENER = 1;
    public static final int TXM_LISTENER = 2; // tx mgr
    public static final int MTOM_LISTENER = 3;
    final static boolean _dbg = false;
    /**
     * Created on first use by the synchronized getInstance, so all callers share one instance.
     */
    static ServiceCompletionImpl gInstance = null;
    
    HashMap<InvokeState,Set> gISMap = new HashMap<InvokeState,Set>();
    
    public static synchronized ServiceCompletionImpl getInstance() {
        if (gInstance == null)
        	gInstance = new ServiceCompletionImpl();
        return gInstance;
    }
    
    ServiceCompletionImpl() {
        super();
    }
    
    // register a listener for the current invoke state
    public void addListener(IServiceCompletionListener listener) throws ServerException {
        synchronized(gISMap) {
            InvokeState is = InvokeState.getCurrentState();
            
            // Without an invoke state on this thread there is nothing to key the listener on, so
            // the call fails with severity 1.
            if (is == null) {
                ServerException se = new ServerException(
                    ServiceCompletionBundle.class,ServiceCompletionBundle.INVOKE_STATE_NOT_PRESENT, null );
                se.setSeverity(1);
                throw se;
            }
            
            Set listeners = gISMap.get(is);
            
            if (listeners == null) {
                // MyComparator puts priority 0 first and priority 2 last, and ties are broken by
                // identity hash.
                listeners = new TreeSet<IServiceCompletionListener>(new MyComparator());
                gISMap.put(is, listeners);
            }
            
            // The comparator finds only the same object, so one listener is held once per state,
            // while equal but distinct listeners are all kept.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }
    
    public void removeListener(IServiceCompletionListener listener) {
        synchronized(gISMap) {
            InvokeState is = InvokeState.getCurrentState();
            
            // Removing with no state or no set is a quiet no-op.
            if (is == null) {
                return;
            }
            
            Set listeners = gISMap.get(is);
            
            if (listeners == null) {
                return;
            }
            
            listeners.remove(listener);
        }
    }
    
    public void serviceCompleted(boolean succeeded)
    throws ServerException {
        ServerException anySE = null;
        ISRuntimeException anyISRE = null;
        InvokeState is = InvokeState.getCurrentState();
        
        if (is == null) {
            ServerException se = new ServerException(
                ServiceCompletionBundle.class, ServiceCompletionBundle.INVOKE_STATE_NOT_PRESENT, null );
            se.setSeverity(1);
            throw se;
        }
        
        // InvokeManager pushes the service before the chain runs, so a top-level call sees one
        // entry and nested calls return here.
        if (is.getCallStack().size() > 1) {
            return; // only for top-level ones
        }
        
        NSService serv = null;
        Set listeners = null;
        
        synchronized(gISMap) {
            listeners = gISMap.get(is);
        }
        
        if (listeners == null) {
            return;
        }
        
        Iterator it = listeners.iterator();
        
        while (it.hasNext()) {
            IServiceCompletionListener callback = (IServiceCompletionListener) it.next();
            
            try {
                if (callback != null) {
                    if (succeeded) {
                        callback.serviceSucceeded(is.getPipeline());
                    } else {
                        Values errorInfo = is.getErrorInfo();
                        // Missing error info reaches the listener as null.
                        callback.serviceFailed(is.getPipeline(),
                            (errorInfo==null ? null : errorInfo.getIData()));
                    }
                }
            } catch (ISRuntimeException isre) {
                // log and continue with the other listeners
                JournalLogger.logError(9998, 15, isre);
                // Only the first failure of each kind is kept for rethrowing; later ones are only
                // logged.
                if (anyISRE == null)
                    anyISRE = isre;
            } catch (ServerException se) {
                JournalLogger.logError(9998, 15, se);
                if (anySE == null)
                    anySE = se;
            } catch (Throwable t) {
                // Catch all exceptions and proceed..
                JournalLogger.logError(9998, 15, t);
                if (anySE == null)
                    anySE = new ServerException(t);
            }
        }
        
        // remove the listeners of the top level service.
        synchronized(gISMap) {
            // Removed after all callbacks, so a later top-level call on the same state starts with
            // no listeners.
            gISMap.remove(is);
        }
        
        // Listener failures are rethrown only after a success, and an ISRuntimeException wins over
        // a ServerException; after a failed service they are only logged.
        if (succeeded) {
            if (anyISRE != null)
                throw anyISRE;
            if (anySE != null)
                throw anySE;
        }
    }
    
    /**
     * ISRuntimeException is recorded and rethrown so the retry loop sees it. Other failures are
     * recorded in status, where InvokeManager picks them up, and handed to ErrorManager.
     */
    public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status)
    throws ServerException {
        try {
            if (chain.hasNext())
                ((InvokeChainProcessor)chain.next()).process(chain, se, pipeline, status);
        } catch (ISRuntimeException isre) {
            status.setException(isre);
            // Rethrown so the retry loop in InvokeManager can start over; the finally block still
            // tells the listeners first.
            throw isre;
        } catch (ServerException ioe) {
            status.setException(ioe);
            ErrorManager.processError(ioe, se, pipeline, status);
            // Not rethrown: InvokeManager reads the exception back from status and throws it
            // there.
            return; // fall through to run listeners
        } catch (Throwable t) {
            InvokeException ie = new InvokeException(t); // Invoke exception should have wrapped exception
            status.setException(ie);
            ErrorManager.processError(ie, se, pipeline, status);
            return; // fall through to run listeners
        } finally {
        	// A status of 0 or 1 counts as success; any other value counts as failure.
        	serviceCompleted(status.getStatus() == 1
                             || status.getStatus() == 0);        	
        }
    }

    void log(String msg) {
        // Writes to standard output, not to the journal log.
        System.out.println(msg);
    }
}
