package com.wm.app.b2b.server.comm;

import com.wm.app.b2b.server.SOAP;
import com.wm.app.b2b.server.SOAPHandlerRegistry;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.data.IData;
import com.wm.driver.comm.b2b.WmLink;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.lang.ns.NSName;

/**
 * Handles SOAP messages: the command is the SOAP directive followed by the target
 * ("soap/default", "soap/rpc"...); the message goes to the handler service registered for the
 * target, and its output is the reply.
 */
public class DefaultSOAPRequestHandler extends DefaultServerRequestHandler {

    public DefaultSOAPRequestHandler() {
    }

    public void handleMessage(WmLink link, WmMessage msg) throws Exception {
        String cmd = msg.getCommand();
        // The command starts with the directive: "soap/rpc" gives "/rpc", and then "rpc" below.
        String target = cmd.substring(SOAP.getSOAPdirective().length());
        // Any mix of leading "/" and ":" is dropped, so "soap:/rpc" gives "rpc" as well.
        while (target.startsWith("/") || target.startsWith(":"))
            target = target.substring(1);
        // A bare directive goes to the "default" target.
        if (target.length() == 0)
            target = "default";
        NSName svc = SOAPHandlerRegistry.findNSName(target);
        if (svc == null)
            throw new UnknownServiceException("No SOAP processor is registered for " + target);
        IData out = invoke(svc, msg.getData());
        link.send(WmMessage.createCorelatedMessage(msg, out));
    }
}
