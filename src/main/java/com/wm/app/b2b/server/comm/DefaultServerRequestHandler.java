package com.wm.app.b2b.server.comm;

import com.wm.app.b2b.server.ServiceManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.driver.comm.b2b.WmLink;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.lang.ns.NSName;

/**
 * Runs the service a message names: the command is the service's full name and the data its
 * input; the output goes back on the link as the reply to the message. Failures are thrown to
 * the caller, which answers with the error.
 */
public class DefaultServerRequestHandler {

    public DefaultServerRequestHandler() {
    }

    public void handleMessage(WmLink link, WmMessage msg) throws Exception {
        // The command is taken as it stands as the full service name.
        NSName svc = NSName.create(msg.getCommand());
        IData out = invoke(svc, msg.getData());
        link.send(WmMessage.createCorelatedMessage(msg, out));
    }

    /** Runs the service through the invoke chain; an empty input for none. */
    protected IData invoke(NSName svc, IData in) throws Exception {
        // A null input becomes an empty document, and a null output too, so the reply always
        // carries data.
        IData out = ServiceManager.invoke(svc, in == null ? IDataFactory.create() : in, false);
        return out == null ? IDataFactory.create() : out;
    }
}
