/*
 * Builds Axis2 faults for the web service stack, taking message text from a resource bundle and
 * logging each fault to the server error log while the server runs. Every makeFault variant passes
 * its fault through logFault before returning it, so callers get a fault that has already been
 * logged.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.resources.WebServiceStackExceptionBundle;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.axis2.AxisFault;

public class AxisFaultBuilder {

    /**
     * Loaded once when the class initializes, and every getMessage lookup reads from it.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle(WebServiceStackExceptionBundle.class.getName());

    protected static String getMessage(String key, Object... parameters) {
        String retval = key;
        String msg = bundle.getString(key);
        if (msg != null) {
            // Placeholders such as {0} in the bundle text are filled from parameters in order.
            retval = MessageFormat.format(msg, parameters);
        }
        return retval;
    }

    protected static AxisFault makeFault(Throwable t) {
        AxisFault fault = AxisFault.makeFault(t);
        logFault(fault);
        return fault;
    }

    protected static AxisFault makeFault(String key, Object... parameters) {

        String msg = getMessage(key, parameters);
        AxisFault fault = new AxisFault(msg);
        logFault(fault);
        return fault;

    }

    protected static AxisFault makeFault(Throwable t, String reason, Object... parameters) {
        String msg = getMessage(reason, parameters);
        AxisFault fault = new AxisFault(msg, t);
        logFault(fault);
        return fault;
    }

    protected static void logFault(AxisFault f) {
        if (Server.isRunning()) {
            Server.logError(f);
        }
    }
}
