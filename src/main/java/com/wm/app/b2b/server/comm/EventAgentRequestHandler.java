/*
 * Guards and dispatches requests that reach the event agent listener. After the message check, the
 * current user must pass the ACL named by the watt.server.eventAgentAcl server property. The
 * command is then looked up in handleReq, which the static block fills with one entry sending
 * wm.server.event.waitForEvent to a shared RemoteEventHandler. A null or unregistered command ends
 * the call with no reply. Any Exception, including the access denial, is written as error data
 * into the request message and sent back on the link.
 */
package com.wm.app.b2b.server.comm;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.data.IData;
import com.wm.driver.comm.b2b.WmLink;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.ILink;
import com.wm.io.comm.IMessage;
import com.wm.io.comm.IMessageHandler;
import com.wm.util.Config;

import java.util.Hashtable;

public class EventAgentRequestHandler implements IMessageHandler
{

    private static final boolean log = false;

    public static final String WATT_EVENT_AGENT_ACL = "watt.server.eventAgentAcl";

    protected static RemoteEventHandler eventHandler = new RemoteEventHandler();

    protected static Hashtable handleReq = new Hashtable(11);
    static {
        handleReq.put("wm.server.event.waitForEvent", eventHandler);
    }

    @Override
    public void handleMessage(ILink link, IMessage msg)
    {
        String cmd = null;
        IData out = null;
        WmMessage replyMsg = null;
        WmMessage requestMsg = null;
        try
        {
            requestMsg = (WmMessage) msg;
        }
        catch (ClassCastException cce)
        {
            return; // drop it!
        }
        try
        {
            WmMessageChecker.checkMessage(requestMsg);
            IData mdata = msg.getData();
            mdata.getCursor();

            // The user comes from the current invoke state. A user the ACL group does not allow
            // raises AccessException, which the catch below returns to the caller.
            User user = InvokeState.getCurrentState().getUser();
            String aclGroup = Config.getProperty("Default", WATT_EVENT_AGENT_ACL);
            if (!ACLManager.allow(aclGroup, user))
            {
                throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.ACCESS_DENY, "");
            }

            cmd = requestMsg.getCommand();
            // Neither a null command nor one without a registered handler gets any reply.
            if (cmd == null)
            {
                return;
            }
            IMessageHandler rh = (IMessageHandler) handleReq.get(cmd);
            if (rh == null)
            {
                return;
            }
            rh.handleMessage(link, requestMsg);

        }
        catch (Exception ex)
        {
            // The failed request message is reused as the reply that carries the error data, and
            // send failures are ignored.
            try
            {
                requestMsg.setData(ServiceManager.handleError(ex).getIData());
                ((WmLink) link).send(requestMsg);
            }
            catch (Exception e)
            {
                // We were probably disconnected.
            }
        }

    }

}
