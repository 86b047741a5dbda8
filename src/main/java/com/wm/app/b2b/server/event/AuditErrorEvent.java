package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.Date;

/**
 * Extends BaseEvent to implement an audit error event.
 * The audit error event contains:
 * 
 * -time of error
 * -destination to which the error is intended for
 * -message
 * -error code
 * -stack trace of the error thrown by logger
 * 
 *
 */
public class AuditErrorEvent extends BaseEvent {
	private static final long serialVersionUID = 1L;

	private String time;
	private String destination;
	private String message;
	private String stackTrace;
	private String errorCode;
	
	/**
	 * Creates an audit error event stamped with the current time.
	 * 
	 * @param dest - destination where the logger attempted logging to
	 * @param message - error message
	 * @param stackTrace - stack trace of the error
	 * @param errorCode - error code of the exception
	 */
	public AuditErrorEvent(String dest, String message, String stackTrace,
			int errorCode) {
		// Use message as the signature
		super(message);
		
		// The time is taken when the event is built and uses BaseEvent's yyyy/MM/dd HH:mm:ss.SS
		// pattern.
		time = super.formatDate(new Date());
		destination = dest;
		this.message = message;
		this.stackTrace = stackTrace;
		// Kept as a string so toString and getEventData carry it like the other fields.
		this.errorCode = Integer.toString(errorCode);
	}

	/**
	 * No-arg constructor; the values are expected to be set
	 * afterwards through setIData().
	 * 
	 */
	public AuditErrorEvent() {
		super("AuditErrorEvent");
	}

	/**
	 * Null fields are printed as "null".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(destination).append(": ");
		sb.append(message).append(", ");
		sb.append(errorCode).append(" @ ");
		sb.append(time);
		
		return sb.toString();
	}



	public IData getEventData() {
		// A new IData is built on every call; nothing is cached here.
		return IDataFactory.create(new Object[][] { 
				{ "time", time },
				{ "destination", destination },
				{ "message", message },
				{ "stackTrace", stackTrace },
				{ "errorCode", errorCode } });
	}

	public String getSignature() {
		// Signature joins message and code with a space, so a filter can match on either; for
		// message "Disk full" and code 12 it is "Disk full 12".
		return message + ' ' + errorCode;
	}

	
	
}
