/*
 * Subscribes a remote client link to a server event named in the request's EVENT_NAME field. The
 * name must equal one of EventManager's event types. If it does, a RemoteSubscriber holding the
 * link and the request is registered with EventManager under that name and with
 * EventAgentILinkListener for the link, and the call returns at once without waiting. A null
 * message or body, a missing field or an unknown name does nothing and sends no reply.
 */
package com.wm.app.b2b.server.comm;

import com.wm.app.b2b.server.comm.util.EventAgentILinkListener;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.RemoteSubscriber;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.ILink;
import com.wm.io.comm.IMessage;
import com.wm.io.comm.IMessageHandler;

import java.util.Enumeration;

public class RemoteEventHandler implements IMessageHandler
{
    static final boolean log = false;

    public RemoteEventHandler()
    {
    }

    public void handleMessage(ILink link, IMessage requestMsg)
    {
        if (requestMsg != null)
        {
            IData body = requestMsg.getData();
            if (body != null)
            {
                IDataCursor cr = body.getCursor();
                if (cr.first("EVENT_NAME"))
                {

                    // The value is cast to String, so a non-string EVENT_NAME throws
                    // ClassCastException to the caller.
                    String eventName = (String) cr.getValue();
                    boolean isEvent = false;
                    // A linear scan using equals on each registered type: for example, EVENT_NAME
                    // "X" subscribes only if some type equals "X".
                    for (Enumeration e = EventManager.getEventTypes(); e
                            .hasMoreElements();)
                    {
                        Object eventType = e.nextElement();

                        if (eventType.equals(eventName))
                        {
                            isEvent = true;
                            break;
                        }
                    }
                    if (isEvent)
                    {

                        RemoteSubscriber rSubscriber = new RemoteSubscriber(
                                eventName,link, (WmMessage) requestMsg, true);
                        EventManager.subscribe(eventName, rSubscriber);
                        EventAgentILinkListener.addSubscriber(rSubscriber,
                                eventName, link);

                        return;
                    }
                }
            }
        }
    }

}
