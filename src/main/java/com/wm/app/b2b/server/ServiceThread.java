package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

/**
 * ServiceThread is a Thread that is used to execute a webMethods service
 * inside of a thread and allow one to wait on the data that is returned.
 * The user must take care to insure that synchronization
 * is properly done between services.
 */
public class ServiceThread extends AbstractISThread
{
    //
    // errors/warnings
    //
    private static final int SVCTHRD0001 = 1;

    /**
     * The service to invoke.
     */
    private NSName service;
    
    /**
     * The service's input.
     */
    private IData input;
    
    /**
     * The service's output.
     */
    private IData output;
    
    /**
     * Has the service finished executing?
     */
    private boolean done;
    
    /**
     * Creates a ServiceThread object from a given service name and input.
     *
     * @param service the service name
     * @param session the session to run the service in
     * @param input the service input
     */
    public ServiceThread(NSName service, Session session, IData input)
    {
        super(session);
        this.service = service;
        this.input   = input;
        this.done    = false;
    }
    public ServiceThread(NSName service, Session session, Values input)
    {
        // Values is cast to IData so the call reaches the main constructor and does not recurse
        // into this one.
        this(service, session, (IData) input);
    }

    /**
     * Invoke the service!
     *
     * @exception Exception if any.
     */
    protected void execute() throws Exception
    {
        synchronized( this )
        {
            try
            {
                // invoke the service
                output = ServiceManager.invoke(service, input, false);
            }
            catch(Exception e)
            {
                JournalLogger.logWarning(1, 59, e.getLocalizedMessage());
                // The exception is kept rather than rethrown so that getIData can rethrow it in
                // the waiting thread; the finally block still marks the run as done.
                this.e = e;
            }
            finally
            {
                // notify the waiting thread
                done = true;
                // Setting done and notifying inside the same monitor that getIData waits on means
                // a reader that checks done first can never miss the wakeup, even if the service
                // finishes before the reader starts waiting.
                notify();
            }
        }
    }

    /**
     * Returns the current thread's name.
     */
    protected String getThreadName()
    {
        // The service name is used as the thread name, so service must be non-null before the
        // thread starts.
        return this.service.toString();
    }

    /**
     * Retrieves the service's output as a webMethods Values object.
     *
     * @return the service output
     * @exception Exception if any
     */
    public Values getData() throws Exception
    {
        IData id = getIData();
        if(id != null && id instanceof Values)
        {
            return (Values)id;
        } 
        else
        {
            // Any IData that is not already Values, null included, is passed to Values.use to be
            // wrapped.
            return Values.use(id);
        }
    }

    /**
     * Returns the service's output.
     *
     * @return the service output as an IData object
     * @exception Exception if any
     */
    public IData getIData() throws Exception
    {
        // block until the service has executed
        try
        {
            synchronized (this)
            {
                while(!done)
                {
                    // The wait is repeated until done is set, so a spurious wakeup cannot make
                    // getIData return before the service ends.
                    wait();
                }
            }
        }
        catch(InterruptedException ie)
        {
            // An interrupt is logged, the thread's interrupt status is restored and the
            // interruption is passed on to the caller instead of an unfinished result.
            JournalLogger.logError(1, 59, this.service.toString());
            Thread.currentThread().interrupt();
            throw ie;
        }
        // A stored failure takes precedence over output, so a caller never gets a partial result
        // from a service that threw.
        if(super.getException() != null)
        {
            throw super.getException();
        } 
        else
        {
            return output;
        }
    }
}
