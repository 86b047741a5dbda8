/*
 * Wraps exception data and answers each query by moving one shared cursor to the named key,
 * returning null when the key is absent. The timestamp is the moment the event object is built.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.mon.LString;
import com.wm.app.b2b.server.mon.MessageKey;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.Date;

public class ISServiceExceptionEvent extends ISEvent {
	IData gExcepInfo;
	IDataCursor gIDC;

	public ISServiceExceptionEvent(String eventId, Object source, IData exceptionData) {
		super(eventId, source);
		gWhen = new Date(System.currentTimeMillis());
		gExcepInfo = exceptionData;
		// The cursor is made once and reused by every getter; exceptionData must be non-null
		// because getCursor is called on it here.
		gIDC = gExcepInfo.getCursor();
		gEventType = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.SERVICE_EXCEPTION_EVENT),
				Util.getLocale(), ISMExceptionBundle.SERVICE_EXCEPTION_EVENT, null);
	}

	public LString getService() {
		// first moves to the first entry with this key, so repeated calls, in any order, give the
		// same answer.
		if (gIDC.first("service")) {
			return new LString((String) gIDC.getValue());
		}
		return null;
	}

	public String getExceptionMessage() {
		if (gIDC.first("error")) {
			return (String) gIDC.getValue();
		}
		return null;
	}

	public String getLocalizedExceptionMessage() {
		if (gIDC.first("localizedError")) {
			return (String) gIDC.getValue();
		}
		return null;
	}

	public String getErrorDump() {
		if (gIDC.first("errorDump")) {
			return (String) gIDC.getValue();
		}
		return null;
	}

	public String getUser() {
		if (gIDC.first("user")) {
			return (String) gIDC.getValue();
		}
		return null;
	}

	public String getSessionID() {
		if (gIDC.first("ssnid")) {
			return (String) gIDC.getValue();
		}
		return null;
	}

	public String getErrorType() {
		if (gIDC.first("errorType")) {
			return (String) gIDC.getValue();
		}
		return null;
	}
}
