package com.wm.app.b2b.server.wss.security;

import com.wm.util.LocalizedExceptionInfo;

import java.util.Locale;

import javax.xml.namespace.QName;

import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSSecurityException;

/**
 * This type extends the WSSecurityException class by adding fields to provide 
 * localized Exception information
 *
 */
public class LocalizedWSSecurityException extends WSSecurityException {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Null only when the single-String constructor is used; the messages then come from
	 * WSSecurityException.
	 */
	LocalizedExceptionInfo info; 
	
	public String getLocalizedMessage() { return (info == null) ? super.getLocalizedMessage() : info.format(); }
	/**
	 * Without info the locale is ignored.
	 */
	public String getLocalizedMessage(Locale locale) { return (info == null) ? super.getLocalizedMessage() : info.format(locale); }
	/**
	 * Fixed to US English, so this message does not vary with the server locale.
	 */
	public String getMessage() { return (info == null) ? super.getMessage() : info.format(Locale.US); }

	/**
	 * @param s
	 */
	public LocalizedWSSecurityException(String s) {
		super(s);
	}

	/**
	 * @param bundleClassName
	 * @param bundleKey
	 * @param sourceID
	 */
	public LocalizedWSSecurityException(String bundleClassName,
			String bundleKey, String sourceID) {
		// sourceID becomes the base message, but the formatted info takes its place in every
		// getter.
		super(sourceID);
		info = new LocalizedExceptionInfo(bundleClassName, bundleKey, (Object[])null, this.getClass().getClassLoader());		
	}
	
	/**
	 * @param bundleClassName
	 * @param bundleKey
	 * @param sourceID
	 * @param t
	 */
	public LocalizedWSSecurityException(String bundleClassName,
			String bundleKey, String sourceID, Throwable t) {
		super(sourceID, t);
		info = new LocalizedExceptionInfo(bundleClassName, bundleKey, (Object[])null, this.getClass().getClassLoader());		
	}

	/**
	 * @param bundleClassName
	 * @param bundleKey
	 * @param sourceID
	 * @param arg1
	 */
	public LocalizedWSSecurityException(String bundleClassName,
			String bundleKey, String sourceID, String arg1) {
		super(sourceID);
		info = new LocalizedExceptionInfo(bundleClassName, bundleKey, arg1, this.getClass().getClassLoader());
	}
	
	/**
	 * @param bundleClassName
	 * @param bundleKey
	 * @param sourceID
	 * @param args
	 */
	public LocalizedWSSecurityException(String bundleClassName,
			String bundleKey, String sourceID, Object args[]) {
		super(sourceID);
		info = new LocalizedExceptionInfo(bundleClassName, bundleKey, args,
				this.getClass().getClassLoader());
	}
	
	/**
	 * @param bundleClassName
	 * @param bundleKey
	 * @param sourceID
	 * @param args
	 * @param t
	 */
	public LocalizedWSSecurityException(String bundleClassName,
			String bundleKey, String sourceID, Object args[], Throwable t) {
		super(sourceID, t);
		info = new LocalizedExceptionInfo(bundleClassName, bundleKey, args,
				this.getClass().getClassLoader());
	}
	
	/**
	 * 
	 * @param bundleClassName
	 * @param bundleKey
	 * @param sourceID
	 * @param arg1
	 * @param arg2
	 */
	public LocalizedWSSecurityException(String bundleClassName, String bundleKey,
			String sourceID, String arg1, String arg2) {
		super(sourceID);
		// The two arguments fill the bundle message in this order.
		Object args[] = {arg1, arg2};
		info = new LocalizedExceptionInfo(bundleClassName, bundleKey, args, this.getClass().getClassLoader());
	}

	/**
	 * Always 3, with fault code INVALID_SECURITY, whatever the bundle key.
	 */
	public int getErrorCode() {
		return 3;
	}

	public QName getFaultCode() {
		return WSConstants.INVALID_SECURITY;
	}
}
