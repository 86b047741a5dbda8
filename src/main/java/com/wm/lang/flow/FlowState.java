package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;
import com.zallador.g11n.util.iContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * One run of a flow: the flow, the pipeline it works on, the step running now, the error the
 * run ended with, and the requests to stop it that the server makes from outside (cancel,
 * timeout). Services are invoked through the server's service API
 * (<code>com.wm.app.b2b.server.Service.doInvoke</code>), found when the first invoke runs, so
 * that invokes pass through the server's invoke chain.
 */
public class FlowState
{
    private static final String SERVICE_API = "com.wm.app.b2b.server.Service";
    /**
     * The method found is cached once for all runs. Two threads racing here only look it up twice
     * and store the same method.
     */
    private static volatile Method doInvoke;

    private final FlowRoot root;
    private final Namespace ns;
    private final IData pipeline;
    /**
     * current and deadlines are parallel lists: entry i of each belongs to the same running step.
     * They are only changed together, under this object's lock.
     */
    private final List<FlowElement> current = new ArrayList<FlowElement>();
    private final List<Long> deadlines = new ArrayList<Long>();
    private Exception error;
    private Exception lastHandled;
    private iContext context;
    private FlowExceptionHandler handler;
    private volatile boolean done;
    private volatile boolean exceptionPath;
    private volatile FlowExit exit;

    public FlowState(FlowRoot root, Namespace ns, IData pipeline)
    {
        this.root = root;
        this.ns = ns;
        // A null pipeline is replaced by an empty one, so getPipeline never returns null.
        this.pipeline = pipeline == null ? IDataFactory.create() : pipeline;
    }

    /** Runs the flow; a failure is kept as the error rather than thrown. */
    public void invoke()
    {
        // The error is cleared first, so a second invoke does not report the previous run's error.
        error = null;
        if (root == null) {
            error = new FlowException("The flow has no steps to run");
            return;
        }
        try {
            root.invoke(this);
        } catch (FlowExitException e) {
            // An exit that is not a failure leaves error null, so the run counts as a success.
            if (e.isFailure())
                error = e.toFailure();
        } catch (Exception e) {
            error = e;
        }
    }

    public FlowRoot getFlowRoot()
    {
        return root;
    }

    public Namespace getNamespace()
    {
        return ns;
    }

    public IData getPipeline()
    {
        return pipeline;
    }

    /** The error the run ended with; null after success. */
    public Exception getError()
    {
        return error;
    }

    public iContext getIContext()
    {
        return context;
    }

    public void setIContext(iContext ctx)
    {
        context = ctx;
    }

    public void setFlowExceptionHandler(FlowExceptionHandler h)
    {
        handler = h;
    }

    public FlowExceptionHandler getFlowExceptionHandler()
    {
        return handler;
    }

    /** Asks the run to stop before its next step. */
    public void setDone(boolean b)
    {
        done = b;
    }

    public boolean isDone()
    {
        return done;
    }

    /** The exit the run takes at its next step (from a cancel or a timeout). */
    public void setExit(FlowExit e)
    {
        exit = e;
    }

    /** Marks that the step running now is to be left through the exception path. */
    public void setExceptionPath()
    {
        exceptionPath = true;
    }

    /** The path of the step running now; "" when none is. */
    public synchronized String getExceptionPath()
    {
        if (current.isEmpty())
            return "";
        return FlowPathInfo.current().createPath(current.get(current.size() - 1));
    }

    synchronized void enter(FlowElement e)
    {
        enter(e, 0);
    }

    /** A step starts; deadline is when its time is up (0 for no limit). */
    synchronized void enter(FlowElement e, long deadline)
    {
        current.add(e);
        deadlines.add(Long.valueOf(deadline));
    }

    synchronized void leave(FlowElement e)
    {
        // The same element can be on the stack more than once when it runs nested within itself.
        // The innermost entry is the one removed.
        int i = current.lastIndexOf(e);
        if (i >= 0) {
            current.remove(i);
            deadlines.remove(i);
        }
    }

    /** The outermost running step whose time is up; null when none is. */
    private synchronized FlowElement timedOut()
    {
        long now = System.currentTimeMillis();
        // Scanning from index 0 finds the outermost expired step first. A step nested in an
        // expired one is ended at the outer step.
        for (int i = 0; i < current.size(); i++) {
            long d = deadlines.get(i).longValue();
            // A deadline of 0 means no limit. A step times out only strictly after its deadline.
            if (d > 0 && now > d)
                return current.get(i);
        }
        return null;
    }

    /** Ends a step whose time is up with a failure. */
    void checkTimeout(FlowElement step) throws FlowExitException
    {
        // The exit names the step whose time is up, which may be an outer step rather than the one
        // about to run.
        FlowElement t = timedOut();
        if (t != null)
            throw new FlowExitException(t, timeoutMessage(t));
    }

    private static String timeoutMessage(FlowElement t)
    {
        // The step is named by its name, else by the invoked service's full name, else by its flow
        // type.
        String name = t.getName() != null ? t.getName()
            : (t instanceof FlowInvoke && ((FlowInvoke) t).getService() != null ? ((FlowInvoke) t).getService().getFullName() : t.getFlowType());
        try {
            java.util.ResourceBundle b = java.util.ResourceBundle.getBundle(
                com.wm.lang.flow.resources.FlowExceptionBundle.class.getName());
            return java.text.MessageFormat.format(b.getString(com.wm.lang.flow.resources.FlowExceptionBundle.TIMEOUT), name);
        } catch (Exception e) {
            return "Flow step " + name + " timed out";
        }
    }

    /** Before a step: takes a pending exit, or stops a run asked to stop. */
    void checkInterrupt(FlowElement step) throws Exception
    {
        checkTimeout(step);
        FlowExit x = exit;
        // A pending exit is taken only when the run is asked to stop, the exception path is set,
        // or the exit is generated. Otherwise it stays pending for a later step.
        if (x != null && (done || exceptionPath || x.isGenerated())) {
            // Both are cleared before signalling, so the same exit is not taken twice.
            exit = null;
            exceptionPath = false;
            throw x.signal(step, pipeline);
        }
        // A stop request with no pending exit ends the run with an exit on "$flow".
        if (done)
            throw new FlowExitException("$flow", false, null, null);
    }

    /** Hands a step's failure to the host's handler, once per failure. */
    void handleError(Exception e, IData pipe)
    {
        // The same exception rethrown through nested sequences reaches here at each level; the
        // identity check keeps it to one handler call. Exits are control flow, not failures.
        if (e == lastHandled || e instanceof FlowExitException)
            return;
        lastHandled = e;
        if (handler != null) {
            try {
                handler.handleError(e, Values.use(pipe));
            } catch (RuntimeException re) {
                // the handler could not record the error; the failure itself still stands
            }
        }
    }

    /** Invokes a service through the server's service API and returns its output. */
    IData invokeService(NSName service, IData input) throws Exception
    {
        Method m = doInvoke;
        if (m == null) {
            try {
                // The class is loaded and initialised with FlowState's class loader. When it is
                // absent, the invoke fails with a FlowException.
                Class<?> c = Class.forName(SERVICE_API, true, FlowState.class.getClassLoader());
                m = c.getMethod("doInvoke", NSName.class, IData.class);
            } catch (ClassNotFoundException e) {
                throw new FlowException("No service invoker is available to run " + service, e);
            }
            doInvoke = m;
        }
        try {
            // doInvoke is static, so there is no target object.
            return (IData) m.invoke(null, service, input);
        } catch (InvocationTargetException e) {
            // The service's own exception is unwrapped from the reflection wrapper. Errors pass as
            // they are; any other throwable is wrapped in a FlowException.
            Throwable t = e.getCause();
            if (t instanceof Exception)
                throw (Exception) t;
            if (t instanceof Error)
                throw (Error) t;
            throw new FlowException(t);
        }
    }
}
