/*
 * Static helpers that render exceptions as text and append any JMS linked exception after "
 * [Linked Exception] ", the same format JMSSubsystemException uses.
 */
package com.wm.app.b2b.server.jms;

import javax.jms.JMSException;

public class JMSUtil {
	
	public static String jmsExceptionToString(JMSException jmse) {
	    String msg = jmse.toString();    	
    	Exception linkedEx = jmse.getLinkedException();
    	if (linkedEx != null) {
    	    msg = msg + " [Linked Exception] " + linkedEx.toString();
    	}
    	return msg;
    }
	
	/**
	 * Uses the localized message, so the exception's class name is left out, unlike
	 * jmsExceptionToString.
	 */
	public static String jmsExceptionGetMessage(JMSException jmse) {
    	String msg = jmse.getLocalizedMessage(); 	
    	Exception linkedEx = jmse.getLinkedException();
    	if (linkedEx != null) {
    	    msg = msg + " [Linked Exception] " + linkedEx.toString();
    	}
    	return msg;
    }
	
	/**
	 * A non-JMS throwable gets plain toString; t must not be null.
	 */
	public static String exceptionToString(Throwable t) {
    	String msg;
    	if (t instanceof JMSException) {
    	    msg = jmsExceptionToString((JMSException)t);
    	} else {
    	    msg = t.toString();
    	}
    	return msg;
    }

}
