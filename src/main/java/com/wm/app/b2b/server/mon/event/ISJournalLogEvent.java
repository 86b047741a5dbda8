/*
 * Wraps a journal log entry and classifies it by its major and minor codes, e.g. 14/2 server
 * started, 14/6 stopped, 53/2 authentication denied, 15/4 authorization denied. Query methods
 * return a boolean, the first journal parameter, or an IData built from the parameters, and give
 * false or null when the codes differ or the parameters don't fit.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.event.JournalEvent;
import com.wm.app.b2b.server.mon.MessageKey;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.app.log.JournalLogEntry;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.io.IOException;

/**
 * <i>ISJournalLogEvent</i> represents an internal event as viewed via the Journal.log.
 */
public class ISJournalLogEvent extends ISEvent
{
	static final long serialVersionUID = 1;

	protected JournalLogEntry gJle;
	protected String gName;
	protected int gMajor;
	protected int gMinor;

	/**
	 * The implicit ISEvent() call stamps the current time; this constructor labels the event as a
	 * server error in the thread's locale, with code 5.
	 */
	public ISJournalLogEvent (JournalEvent event)
		throws IOException
	{
		gJle = event.getJournalLogEntry ();
		gMajor = gJle.getMajor ();
		gMinor = gJle.getMinor ();
		gEventType = new MessageKey(
			Util.getStringFromBundle (ISMExceptionBundle.SERVER_ERROR_EVENT),
			Util.getLocale (),
			ISMExceptionBundle.SERVER_ERROR_EVENT, null);
		gEventCode = 5;
	}

	public JournalLogEntry getJournalLogEntry()
	{
		return gJle;
	}

	public String getName()
	{
		return gName;
	}

	public boolean isServerStarting ()
	{
		return (gMajor == 25 && gMinor == 1);
	}

	public boolean hasServerStarted ()
	{
		return (gMajor == 14 && gMinor == 2);
	}

	/**
	 * Major 14 minor 5 covers both stop and restart; a first parameter equal to "Restarting",
	 * ignoring case, marks a restart, so only the other 14/5 entries count as stopping.
	 */
	public boolean isServerStopping ()
	{
		if ((gMajor == 14 && gMinor == 5) && !isServerRestarting ())
			return true;
		else
			return false;
	}

	public boolean hasServerStopped ()
	{
		return (gMajor == 14 && gMinor == 6);
	}

	public boolean isServerRestarting ()
	{
		if (gMajor == 14 && gMinor ==5) {
			Object[] parms = gJle.getParms ();
			try {
				String reason = (String)parms[0];
				if (!("Restarting".equalsIgnoreCase (reason)))
					return false;
				else
					return true;
			} catch (ClassCastException ex) {
				return false;
			} catch (NullPointerException ex) {
				return false;
			}
		} else {
			return false;
		}
	}

	public String isAuthenticationDenied()
	{
		if (gMajor == 53 && gMinor == 2) {
			Object[] parms = gJle.getParms();
			try {
				return (String) parms[0];
			} catch (ClassCastException ex) {
				return null;
			} catch (NullPointerException ex) {
				return null;
			}
		}
		return null;
	}

	public String isFirstSoapInvoke()
	{
		return null;
	}

	public String isServiceCreated()
	{
		return isServiceAction(53);
	}

	public String isServiceRemoved()
	{
		return isServiceAction(54);
	}

	private String isServiceAction(int minor)
	{
		if (gMajor == 28 && gMinor == minor) {
			Object[] parms = gJle.getParms();
			// Only an entry with exactly one parameter yields a name; 28/53 is a created service
			// and 28/54 a removed one.
			if (parms != null && parms.length == 1)
				return (String) parms[0];
		}
		return null;
	}

	public IData isAuthorizationDenied()
	{
		if (gMajor == 15 && gMinor == 4) {
			Object[] parms = gJle.getParms();
			try {
				// Builds keys service (first parameter) and user (second parameter); a non-String
				// parameter or a null parameter array gives null.
				String[][] p1 = {{"service", (String) parms[0]},{"user",(String) parms[1]}};
				return IDataFactory.create(p1);
			} catch (ClassCastException ex) {
				return null;
			} catch (NullPointerException ex) {
				return null;
			}
		}
		return null;
	}

}
