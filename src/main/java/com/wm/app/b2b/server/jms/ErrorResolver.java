package com.wm.app.b2b.server.jms;

import javax.jms.JMSException;

/**
 * This interface is intended so that each JMS provider can implement the process
 * to separate between fatal and transient errors at runtime.
 */
public interface ErrorResolver 
{
	/**
	 * Tells the caller that that JMS exception passed in is fatal.
	 * 
	 * @param jmse the JMS exception.
	 * 
	 * @return true if the exception is fatal.
	 */
	public boolean isFatal(JMSException jmse);
	
	/**
	 * Tells the caller that that JMS exception passed in is transient.
	 * 
	 * @param jmse the JMS exception.
	 * 
	 * @return true if the exception is transient.
	 */
	public boolean isTransient(JMSException jmse);
	
	/**
	 * Tells the caller that that JMS exception passed in is
	 * transiently retriable for send.
	 * 
	 * @param jmse the JMS exception.
	 * 
	 * @return true if the exception is transient and retriable for send
	 */
	public boolean isTransientSendOnly(JMSException jmse);
	
	/**
	 * Tells the caller that that JMS exception passed in is
	 * transiently retriable for receive.
	 * 
	 * @param jmse the JMS exception.
	 * 
	 * @return true if the exception is transient and retriable for receive
	 */
	public boolean isTransientReceiveOnly(JMSException jmse);
	
	/**
	 * Classification codes for an error: fatal, transient, or not determined. Interface constants
	 * are implicitly public, static and final.
	 */
	final static int FATAL      = 0;
	final static int TRANSIENT  = 1;
	final static int UNKNOWN    = 2;
}
