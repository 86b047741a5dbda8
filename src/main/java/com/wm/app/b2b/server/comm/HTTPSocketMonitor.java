/*
 * Watches the socket of an HTTP client that is blocked waiting for an event, so that a dropped
 * connection ends the subscription. run blocks while reading single bytes; end of stream or any
 * error calls cleanUp. cleanUp unsubscribes the subscriber from the event's class name, closes the
 * socket and releases the subscriber's wait. The owner stops the loop through setRunning(false),
 * but the synchronized flag is only checked again after the current read returns.
 */
package com.wm.app.b2b.server.comm;

import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.RemoteSubscriber;
import com.wm.io.comm.ILink;
import com.wm.util.event.Event;

import java.io.InputStream;
import java.net.Socket;

class HTTPSocketMonitor implements Runnable
{
    private Socket _sock = null;

    private Event _event = null;

    private RemoteSubscriber _rSubscriber = null;

    private boolean _isRunning = true;

    public HTTPSocketMonitor(ILink link, Socket sock, Event event,
            RemoteSubscriber subscriber)
    {
        _sock = sock;
        _event = event;
        _rSubscriber = subscriber;
    }

    public synchronized void setRunning(boolean running)
    {
        _isRunning = running;
    }

    synchronized boolean keepRunning()
    {
        return _isRunning;
    }

    public void run()
    {
        try
        {
            // A timeout of zero makes each read wait without limit until a byte arrives, the
            // stream ends or the socket is closed.
            _sock.setSoTimeout(0);
            InputStream stream = _sock.getInputStream();
            int streamRead = 0;
            while (keepRunning() && streamRead != -1)
            {
                streamRead = stream.read(); // this basically blocks
                // if the connection is
                // broken then streamRead will be -1
                stream = _sock.getInputStream();
            }
            // Leaving the loop because the flag was cleared skips cleanUp.
            if (streamRead == -1) cleanUp(); // -1 i.e connection broken
        }
        catch (Throwable e)
        {
            // Problem reading the socket or the connection is broken (abnormal
            // client behavior)
            // We should unsubscribe.
            cleanUp();
        }
    }

    public void cleanUp()
    {
        try
        {
            // The three steps share one try, so an exception in one skips the steps after it.
            EventManager.unsubscribe(_event.getClassName(), _rSubscriber
                    .getID());
            _sock.close();
            _rSubscriber.unBlockFromWait();
        }
        catch (Exception e)
        {
            // ignored
        }
    }
}
