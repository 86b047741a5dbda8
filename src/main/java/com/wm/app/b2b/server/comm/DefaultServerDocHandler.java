package com.wm.app.b2b.server.comm;

import com.wm.app.b2b.server.ServiceManager;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.driver.comm.b2b.WmLink;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;

/**
 * Handles document messages: messages without a command, or with a "wm-doc" command. The
 * document is the message data; it goes to the service named after the command
 * (wm-doc:folder:svc or wm-doc/folder/svc), else in the header's "service", else to the
 * server's document service (watt.server.docHandlerService).
 */
public class DefaultServerDocHandler extends DefaultServerRequestHandler {

    static final String PREFIX = "wm-doc";

    static NSName gDefaultService;

    /**
     * Read only here; a changed property takes effect at the next init. A blank value leaves no
     * default, and documents that name no service then fail.
     */
    public static synchronized void init() {
        String s = Config.getProperty(null, "watt.server.docHandlerService");
        gDefaultService = s == null || s.trim().length() == 0 ? null : NSName.create(s.trim());
    }

    public DefaultServerDocHandler() {
    }

    public void handleMessage(WmLink link, WmMessage msg) throws Exception {
        NSName svc = target(msg);
        if (svc == null)
            throw new UnknownServiceException("No service is named for the document");
        IData out = invoke(svc, msg.getData());
        link.send(WmMessage.createCorelatedMessage(msg, out));
    }

    private static NSName target(WmMessage msg) {
        String cmd = msg.getCommand();
        // Needs at least one character after the prefix and its separator; "wm-doc" or "wm-doc:"
        // alone falls through to the header. The character after the prefix is taken as the
        // separator without being checked.
        if (cmd != null && cmd.startsWith(PREFIX) && cmd.length() > PREFIX.length() + 1) {
            String rest = cmd.substring(PREFIX.length() + 1);
            int slash = rest.indexOf('/');
            // "folder/svc" with no colon is split at the first slash into folder and name; text
            // with a colon is a full name as it stands.
            if (slash > 0 && rest.indexOf(':') < 0)
                return NSName.create(rest.substring(0, slash), rest.substring(slash + 1));
            return NSName.create(rest);
        }
        IData hdr = msg.getHeader();
        if (hdr != null) {
            IDataCursor c = hdr.getCursor();
            Object s = c.first("service") ? c.getValue() : null;
            c.destroy();
            if (s != null)
                return NSName.create(s.toString());
        }
        // May be null, and handleMessage then throws UnknownServiceException.
        return gDefaultService;
    }
}
