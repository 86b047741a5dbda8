package com.wm.app.b2b.server.auth.saml;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.util.JournalLogger;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.rahas.STSMessageReceiver;

/**
 * The message receiver of the server's security token service (DefaultSTS): it runs the WS-Trust
 * request processing with the server's class loader, so that the token issuers configured for the
 * server can be loaded, and logs the failures.
 */
public class ISSTSMessageReceiver extends STSMessageReceiver {

    public void invokeBusinessLogic(MessageContext inMessage, MessageContext outMessage) throws AxisFault {
        // Saved so that the thread leaves with the loader it came with, also when processing
        // throws.
        ClassLoader saved = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(ServerClassLoader.getCurrent());
        try {
            JournalLogger.logDebug(998, 12, "DefaultSTS request " + inMessage.getMessageID());
            super.invokeBusinessLogic(inMessage, outMessage);
        } catch (AxisFault af) {
            // Logged here and rethrown, so the fault still reaches the requester.
            Server.logError(af);
            throw af;
        } finally {
            Thread.currentThread().setContextClassLoader(saved);
        }
    }
}
