/*
 * Common base for monitoring events, holding an event ID, a creation time, a localized event type
 * and an integer code that subclasses fill in.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.mon.MessageKey;
import com.wm.util.event.Event;

import java.util.Date;

public abstract class ISEvent extends Event
{
	String gEventId;
	MessageKey gEventType;
	Date gWhen;
	int gEventCode;
	
	public ISEvent()
	{           
		// A fresh Object serves as the source, the ID stays null and the code 0.
		super(new Object());
		gEventId = null;
		gEventCode = 0;
		gWhen = new Date(System.currentTimeMillis());
	}

	public ISEvent (String eventId, Object source)
	{
		super (source);
		gEventId = eventId;
		gWhen = new Date (System.currentTimeMillis ());
	}

	public String getEventID ()
	{
		return gEventId;
	}

	public Date getWhen ()
	{
		return gWhen;
	}

	public MessageKey getEventType ()
	{
		return gEventType;
	}

	int getEventCode ()
	{
		return gEventCode;
	}
}
