/*
 * Builds a service error event from an audit payload, reading the service name, error message and
 * stack trace by key once, at construction; a null payload or a missing key leaves that field
 * null.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.mon.LString;
import com.wm.app.b2b.server.mon.MessageKey;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

public class ISServiceErrorEvent extends ISAuditEvent {
	String gServiceName;
	String gErrorMessage;
	String gStackTrace;

	public ISServiceErrorEvent(IData payload) {
		super(payload);
		// The message key is the service exception one, while the code is IS_SERVICE_ERROR_EVENT.
		gEventType = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.SERVICE_EXCEPTION_EVENT),
				Util.getLocale(), ISMExceptionBundle.SERVICE_EXCEPTION_EVENT, null);
		gEventCode = ISMonEvtMgr.IS_SERVICE_ERROR_EVENT;
		if (null == payload)
			return;
		IDataCursor idc = payload.getCursor();
		if (idc.first("stackTrace"))
			gStackTrace = (String) idc.getValue();
		if (idc.first("errorMessage"))
			gErrorMessage = (String) idc.getValue();
		if (idc.first("serviceName"))
			gServiceName = (String) idc.getValue();
	}

	public LString getService() {
		// Wraps the name even when it is null, so callers get an LString object in every case.
		return new LString(gServiceName);
	}

	public String getExceptionMessage() {
		return gErrorMessage;
	}

	/**
	 * Returns the plain error message; these events carry no localized one.
	 */
	public String getLocalizedExceptionMessage() {
		return gErrorMessage;
	}

	public String getErrorDump() {
		return gStackTrace;
	}

	/**
	 * Returns the same stored message as getExceptionMessage; no separate type field is kept.
	 */
	public String getErrorType() {
		return gErrorMessage;
	}
}
