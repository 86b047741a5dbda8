/*
 * Routes each incoming binary message from a socket link to the right server handler, and turns
 * every failure into an error reply on the same link. handleMessage first checks the message, then
 * tags the current invoke state with the REVINVOKE listener key and with any protocol properties
 * from the header. It then picks a handler: an exact command match in the shared handleReq table
 * wins, and otherwise the command prefix chooses the SOAP, service-invoke or document handler.
 * Each exception type has its own reply path, and a new session is deleted when its request fails
 * on the session or on an unknown service. The three default handlers are static and shared by all
 * instances.
 */
package com.wm.app.b2b.server.comm;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.InvalidSessionException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.SOAP;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceManager;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.comm.revinvoke.CommProtocolInfoImpl;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.driver.comm.b2b.WmLink;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.ILink;
import com.wm.io.comm.IMessage;
import com.wm.io.comm.IMessageHandler;
import com.wm.lang.ns.NSName;
import com.wm.util.EncUtil;
import com.wm.util.text.UUID;

import java.util.Hashtable;

public class DefaultSocketRequestHandler implements IMessageHandler
{

    private static final boolean log = false;
    
    static final String DEFAULT_INVOKE_DIRECTIVE = "invoke";
    
    /**
     * Stored as the current listener key on every request before it is dispatched.
     */
    public static final String KEY_REVINVOKE_LISTENER = "REVINVOKE";

    private static final String DEFAULT_CONTENT_TYPE = "application/x-wmidatabin";
    /**
     * Default request handler
     */
    private static final DefaultServerRequestHandler defReqHandler = new DefaultServerRequestHandler();

    private static final DefaultServerDocHandler defDocHandler;

    private static final DefaultSOAPRequestHandler defSOAPHandler;

    static { DefaultServerDocHandler.init(); }
    static {
        // Static blocks run in text order, so DefaultServerDocHandler.init() has already run when
        // this handler is built. The handleReq field declared further down has no initializer, so
        // it does not overwrite the table created here.
        defDocHandler = new DefaultServerDocHandler();
        handleReq = new Hashtable(11);
    }
    static {
        defSOAPHandler = new DefaultSOAPRequestHandler();
    }

    protected static RemoteHTTPEventHandler httpEventHandler;
    
    protected static RemoteEventHandler eventHandler;
    
    /**
     * Maps a command string to the IMessageHandler that takes over the whole message. It is looked
     * up by exact command before any prefix routing.
     */
    protected static Hashtable handleReq;

    /////////////////////////////////////////////////////////////////////////////
    @Override
    public void handleMessage(ILink link, IMessage msg)
    {
        
        String cmd = null;
        IData out = null;
        NSName svcName = null;
        Session	context = null;
        boolean isInvokeDirective = true;
        InvokeState invokeState = InvokeState.getCurrentState();
        WmMessage replyMsg = null;
        WmMessage requestMsg = null;

        try
        {
             // Only WmMessage instances are handled; any other type ends in the catch below with
             // no reply.
             requestMsg = (WmMessage) msg;

        }
        catch (ClassCastException cce)
        {
            return; //drop it!
        }
        try
        {
            WmMessageChecker.checkMessage(requestMsg);
            
            InvokeState.setCurrentListenerKey(KEY_REVINVOKE_LISTENER);
            
            
            IData hdr = requestMsg.getHeader();
            IDataCursor hdrCr = hdr.getCursor();
            // The ProtocolProps header entry is optional; when it is missing or holds null, no
            // protocol info is attached to the invoke state.
            if(hdrCr.first("ProtocolProps"))
            {
                IData protocolInfo = (IData) hdrCr.getValue();
                
                if(protocolInfo != null)
                {
                    CommProtocolInfoImpl pImpl = new CommProtocolInfoImpl(protocolInfo);
                    invokeState.setProtocolInfoIf(pImpl);
                }
            }
            
            // The session may be null. It decides below whether a plain invoke command is handled
            // at all, and whether a failed new session is removed.
            context = invokeState != null ? invokeState.getSession() : null;
            cmd = requestMsg.getCommand();

            if(cmd != null)
            {
                // A registered handler gets the message and this method returns at once, so prefix
                // routing and the default handlers are skipped.
                IMessageHandler rh = (IMessageHandler) handleReq.get(cmd);
                if(rh != null)
                {
                    rh.handleMessage(link, requestMsg);
                    return;
                }
            }
            // Example routing: a null command or one starting with "wm-doc" goes to the document
            // handler. A command starting with the SOAP directive goes to the SOAP handler. Any
            // other command reaches the service handler only when a session exists; with no
            // session, nothing is sent back.
            if(cmd != null
                    && !(cmd.startsWith("wm-doc")))
            {
                //handle SOAP requests
                if(cmd.startsWith(SOAP.getSOAPdirective()))
                {
                    defSOAPHandler.handleMessage((WmLink) link, (WmMessage) msg);
                }
                else if (context != null)
                {
                    defReqHandler.handleMessage((WmLink) link, (WmMessage) msg);
                }
            }
            else
            {
                // no command or a document request
                defDocHandler.handleMessage((WmLink) link, (WmMessage) msg);
            }
        }
        catch (InvalidSessionException e)
        {
            //If it's a new session then it is discarded
            if (context != null && context.isNewSession())
            {
                // Delete the session
                StateManager.deleteContext(context.getSessionID());
            }
            // Send the error back to the caller.
            try
            {
                // The request message is reused as the reply, with its data replaced by the error
                // document built from the exception.
                requestMsg.setData(ServiceManager.handleError(e).getIData());
                ((WmLink) link).send(requestMsg);
            }
            catch (Exception e2)
            {
                // We were probably disconnected.
            }
        }
        catch (AccessException e)
        {
            // Send the error back to the caller.
            try
            {
                // This step has its own try, so if building the error data fails, the request is
                // still echoed back unchanged by the send below.
                requestMsg.setData(ServiceManager.handleError(e).getIData());
            }
            catch (Exception e2)
            {
                // Ignored; the request is sent back as it is.
            }

            try
            {
                ((WmLink) link).send(requestMsg);
            }
            catch (Exception e2)
            {
                // We were probably disconnected.
            }
        }
        catch (UnknownServiceException e)
        {
               // The command is HTML-filtered before it goes into the error text, and the error is
               // built before the new session is deleted.
               out = ServiceManager.handleError(e, EncUtil.filterHTML(cmd));
            if (context != null && context.isNewSession())
            {
                // Delete the session
                StateManager.deleteContext(context.getSessionID());
            }
            try
            {
                requestMsg.setData(out);
                ((WmLink) link).send(requestMsg);
            }
            catch (Exception e2)
            {
                // We were probably disconnected.
            }

        }
        catch (Throwable e)
        {
            // Error info already recorded on the invoke state is preferred. Only when there is
            // none is the throwable logged and turned into a new error document.
            out = InvokeState.getCurrentErrorInfo();
            if(out == null)
            {
                Server.logError(e);

                out =
                    ServiceManager
                        .handleError(e, EncUtil.filterHTML(cmd))
                        .getIData();
            }
            
            // requestMsg is null only when the incoming msg was null, since the cast above
            // succeeds on null. In that case a fresh message with a generated id and the
            // wm.server:error command carries the error.
            if(requestMsg != null)
            {
                replyMsg = requestMsg;
                replyMsg.setData(out);
            }
            else
            {
                replyMsg =
                    WmMessage.createMessage(
                        UUID.generate(),
                        "wm.server:error",
                        null,
                        out,
                        3,
                        null);
             }
            
            // Send failures are swallowed, so no exception leaves handleMessage.
            try
            {
                ((WmLink) link).send(replyMsg);
            }
            
            catch (Exception e2)
            {
                // We were probably disconnected.
            }
        }
    }
}
