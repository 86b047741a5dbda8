/*
 * Records an alarm about a service call, keeping the failed service name, session ID and message
 * exactly as given, with its event type labelled in the calling thread's locale.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.mon.MessageKey;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

import java.util.Date;

public class ISAlarmEvent extends ISEvent
{
	String gService;
	String gSsnid;
	String gMessage;

	public ISAlarmEvent (
		String eventId, Object source, String service, String ssnid, String message)
	{
		super (eventId, source);
		gWhen = new Date (System.currentTimeMillis ());
		// No event code is assigned here, so it keeps the field default of 0.
		gEventType = new MessageKey(
			Util.getStringFromBundle (ISMExceptionBundle.ALARM_EVENT),
			Util.getLocale (),
			ISMExceptionBundle.ALARM_EVENT, null);
		gService = service;
		gSsnid = ssnid;
		gMessage = message;
	}

	public String getFailedService()
	{
		return gService;
	}

	public String getSessionID()
	{
		return gSsnid;
	}

	public String getMessage()
	{
		return gMessage;
	}
}
