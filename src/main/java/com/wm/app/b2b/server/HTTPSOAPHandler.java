package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;

import java.io.IOException;

/**
 * Handles the SOAP directive: <code>soap/&lt;target&gt;</code> runs the handler service
 * registered for the target in the SOAP handler registry ("default" without a target) through
 * the invoke path, with the SOAP content handler reading the envelope and writing the reply.
 */
public class HTTPSOAPHandler implements HTTPHandler {

    private final HTTPInvokeHandler invoker = new HTTPInvokeHandler();

    /** The SOAP processors the server ships: "default" (document) and "rpc". */
    static final String[][] PROCESSORS = { { "default", "wm.server.soap:envelope" }, { "rpc", "wm.server.soap:rpc" } };

    public HTTPSOAPHandler() {
        // Registers a shipped processor only where the target is still free, so one registered
        // before is kept.
        for (int i = 0; i < PROCESSORS.length; i++) {
            if (SOAPHandlerRegistry.findNSName(PROCESSORS[i][0]) == null) {
                try {
                    SOAPHandlerRegistry.register(PROCESSORS[i][0], NSName.create(PROCESSORS[i][1]));
                } catch (ServiceException e) {
                    Server.logError(e);
                }
            }
        }
    }

    public boolean process(ProtocolState state) throws IOException, AccessException {
        String directive = SOAP.getSOAPdirective();
        String url = state.getHttpRequestUrl();
        // Returning false lets the other handlers try the URL.
        if (url == null || !url.startsWith(directive))
            return false;
        String target = url.substring(directive.length());
        // Leading slashes are dropped and only the first path segment is kept: the directive
        // followed by "//rpc/x" gives "rpc", and the directive followed by "/" gives "default".
        while (target.startsWith("/"))
            target = target.substring(1);
        int end = target.indexOf('/');
        if (end >= 0)
            target = target.substring(0, end);
        if (target.length() == 0)
            target = "default";

        NSName svcName = SOAPHandlerRegistry.findNSName(target);
        if (svcName == null) {
            // The request counts as handled (true) even when no processor exists, so no other
            // handler answers it.
            state.setResponse(404, HTTPMessages.getClientMessage("5"));
            state.write(("No SOAP processor is registered for " + target).getBytes("UTF-8"));
            return true;
        }
        // The service is set on the invoke state before the invoke path runs.
        state.getInvokeState().setService(com.wm.app.b2b.server.ns.Namespace.getService(svcName));
        ContentHandler cHandler = ServerAPI.getContentHandler("application/soap+xml");
        return invoker._process(state, cHandler, svcName);
    }
}
