package com.wm.app.b2b.server.event;

import com.wm.util.event.Event;
import com.wm.util.event.EventSubscriber;

import java.util.Enumeration;

/**
 * Delivers an event to every enabled subscriber, separately
 * from the queue that holds them.
 */
public class BaseEventThread implements Runnable
{

    Enumeration subscribers;
    Event       event;

    public BaseEventThread(Enumeration subscribers, Event event)
    {
	// The enumeration is consumed by run, so each instance delivers only once.
	this.subscribers = subscribers;
	this.event = event;
    }


    public void run()
    {

	if (subscribers == null) return;
	while(subscribers.hasMoreElements())
	{
	    EventSubscriber bs = (EventSubscriber) subscribers.nextElement();
	    // Null entries and disabled subscribers are skipped. The return value is ignored, so every
	    // enabled subscriber gets the event.
	    if (bs != null && bs.isEnabled())
		// TODO: think about handling back the return value
		bs.processEvent(event);
	}
    }
}
