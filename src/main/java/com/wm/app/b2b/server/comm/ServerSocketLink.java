/*
 * Server-side socket link whose constructors pass straight to SocketLink: from link parameters,
 * from an already connected socket, or with a timeout. createCoders replaces the binary coders so
 * that incoming and outgoing IData each use their own ServerReferenceManager.
 */
package com.wm.app.b2b.server.comm;

import com.wm.app.b2b.server.ServerReferenceManager;
import com.wm.driver.comm.b2b.socket.SocketLink;
import com.wm.io.comm.CommException;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.comm.LinkParameters;

import java.net.Socket;

public class ServerSocketLink extends SocketLink
{

    public static final boolean log = true;

    private String id;
    
    public ServerSocketLink(LinkParameters lp)
            throws CommException
    {
        super(lp);
    }

    public ServerSocketLink(Socket s, LinkParameters lp)
    throws CommException
    {
     super(s, lp);
    }
    
    
    public ServerSocketLink(LinkParameters lp, int timeout)
            throws CommException
    {
        super(lp, timeout);
    }

    /**
     * Overrides the parent's coder setup. The in and out coders each get a new
     * ServerReferenceManager rather than one shared instance.
     */
    protected void createCoders()
    {
        inBinCoder = new IDataBinCoder(new ServerReferenceManager());
        outBinCoder = new IDataBinCoder(new ServerReferenceManager());
    }

}
