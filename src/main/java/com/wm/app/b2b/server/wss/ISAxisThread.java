package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.AbstractISThread;
import com.wm.app.b2b.server.InvokeState;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSOperation;

import org.apache.axis2.context.MessageContext;

class ISAxisThread extends AbstractISThread {

    /**
     * The IS session is captured on the thread that creates this object, not on the new thread, so
     * the work runs in the caller's session.
     */
    public ISAxisThread(Runnable runnable) {
        super(InvokeState.getCurrentSession());
        this.runnable = runnable;
    }

    /**
     * Returns the thread name, with the Web service descriptor and the Web
     * service operation name appended. If the message context is null or if
     * the descriptor or operation from the message context is null, then
     * only the class name is used.
     */
    @Override
    protected String getThreadName() {
        String threadName = ISAxisThread.class.toString();
        // This reads the message context current on the thread that asks for the name.
        MessageContext messageContext = MessageContext.getCurrentMessageContext();
        NSWSDescriptor wsd = null;
        WSOperation operation = null;
        if (messageContext != null) {
            WSStackUtils.PropertyAccessor property = new WSStackUtils.PropertyAccessor(messageContext);
            wsd = WSStackUtils.getNSWSDescriptor(property);
            operation = WSStackUtils.getWSOperation(property);
        }

        if (wsd != null && operation != null) {
            // An example name is "class ...ISAxisThread#pkg:wsd#opName".
            threadName = threadName + "#" + wsd.getNSName().toString() + "#"
                    + operation.getOperationName();
        }
        return threadName;
    }

    /**
     * Run the {@link ISAxisThread#runnable}
     */
    @Override
    protected void execute() throws Exception {
        runnable.run();
    }

    Runnable runnable = null;
}
