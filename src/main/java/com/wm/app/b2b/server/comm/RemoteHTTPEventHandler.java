/*
 * Serves HTTP clients that block until a server event fires. The only event name in its table is
 * SHUTDOWN_EVENT, mapped to a sample ShutDownEvent whose class name is the subscription key.
 * handleMessage subscribes a RemoteSubscriber, starts an HTTPSocketMonitor thread on the current
 * request socket, then blocks the request thread in waitForEvent; once woken, it unsubscribes and
 * tells the monitor to stop. For a ShutDownEvent on a ServerHTTPLink with a non-blank session id,
 * the socket is kept per session. shutdown() can then close all such sockets, and
 * unregisterShutdownEvent can close one.
 */
package com.wm.app.b2b.server.comm;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerHTTPLink;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.RemoteSubscriber;
import com.wm.app.b2b.server.event.ShutDownEvent;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.ILink;
import com.wm.io.comm.IMessage;
import com.wm.io.comm.IMessageHandler;
import com.wm.util.event.Event;

import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Iterator;

public class RemoteHTTPEventHandler implements IMessageHandler
{
    static final boolean log = false;

    /**
     * Static, yet rebuilt by each constructor, so every new instance replaces the table shared by
     * all instances.
     */
    private static Hashtable sampleEvents;

    /**
     * Maps session id to socket. Entries are added only for shutdown waits and removed only by
     * unregisterShutdownEvent.
     */
    private Hashtable<String, Socket> sockets = new Hashtable<String, Socket>();

    public RemoteHTTPEventHandler()
    {
        sampleEvents = new Hashtable(11);
        //init sample event
        ShutDownEvent sample = new ShutDownEvent(0);
        sampleEvents.put("SHUTDOWN_EVENT", sample);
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

                    String eventName = (String) cr.getValue();
                    // A name with no sample event gets no subscription and no reply.
                    Event event = (Event) sampleEvents.get(eventName);

                     if(event != null)
                     {
                         String sessionid = null;
                        if(event instanceof ShutDownEvent && link instanceof ServerHTTPLink)
                        {
                            sessionid = ((ServerHTTPLink)link).getSessionId();
                        }
                        RemoteSubscriber rSubscriber = new RemoteSubscriber(
                                eventName,link, (WmMessage) requestMsg, true);

                           // Subscribes under the event's class name rather than the requested
                           // name, matching the key used by unsubscribe and by the monitor's
                           // cleanUp.
                           EventManager.subscribe(event.getClassName(),
                                                     rSubscriber);
                            
                        //  wait for event
                        try
                        {
                            
                            Socket sock = InvokeState.getCurrentSocket();
                            // Null or blank session ids are not stored, so such sockets cannot be
                            // closed by session.
                            if(sessionid != null && sessionid.trim().length() != 0)
                            {
                               sockets.put(sessionid,sock);
                            }
                            HTTPSocketMonitor sm = new HTTPSocketMonitor(
                                    link, sock, event, rSubscriber);
                            Thread t = new Thread(sm,
                                    "webM RemoteHTTPEventHandler HTTPSocketMonitor");
                            t.start();
                            // Blocks until the event is delivered, or until the monitor's cleanUp
                            // releases the wait after the client disconnects.
                            rSubscriber.waitForEvent(event.getClassName());
                            // Runs after every normal return of the wait, including when cleanUp
                            // has already unsubscribed. An exception from the wait skips both this
                            // and stopping the monitor.
                            EventManager.unsubscribe(event.getClassName(),
                                    rSubscriber.getID());
                            //stop the monitoring thread
                            sm.setRunning(false);
                        }
                        catch (Exception e)
                        {
                            // ignored
                        }
                    }
                }
            }
        }
    }

    public void shutdown()
    {

        // Each socket is closed in its own try, so one failure does not stop the rest, and entries
        // stay in the map. Closing a socket also makes a monitor's blocked read throw, which runs
        // its cleanUp.
        Iterator<Socket> iter = sockets.values().iterator();
        try
        {
            while(iter.hasNext())
            {
                try
                {
                    Socket sock = iter.next();
                    sock.close();
                }
                catch(Exception e)
                {
                    // ignored
                }
            }
        }
        catch(Exception e)
        {
            // ignored
        }

    }
    
    public void unregisterShutdownEvent(String sessionId)
    {
        try
        {
            // Removing first means an unknown or already removed id returns null and nothing is
            // closed. A close failure is logged.
            Socket s = sockets.remove(sessionId);
            
            if(s != null)
            {
                s.close();
            }
        }
        catch(IOException ioe)
        {
            Server.logError(ioe);
        }
    }
}
