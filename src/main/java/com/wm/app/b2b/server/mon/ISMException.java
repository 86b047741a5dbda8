/*
 * Carries a locale, a major code and a minor code alongside the message. Constructors wrapping a
 * throwable or taking plain text use the generic Java-exception minor code, while the bundle-key
 * constructors format the message from a resource bundle and use the key itself as the minor code.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

import java.util.Locale;

/**
 * ISMException provides the base exception class for the client-side API. It
 * carries a locale, a major code and a minor code; messages may be looked up
 * from a resource bundle by key.
 * 
 */
public class ISMException extends Exception {
	
	Locale gLocale;
	int    gMinorCode, gMajorCode;
	
	/**
	 * Keeps only the cause's localized message, not the cause itself, so the cause's stack trace
	 * is not chained.
	 */
	public ISMException(Throwable e) {
		super(e.getLocalizedMessage());
		gLocale = Util.getLocale();
		gMinorCode = ISMExceptionBundle.JAVA_EXCEPTION_MINORCODE;
		gMajorCode = ISMExceptionBundle.MAJOR_CODE;
	}
	
	public ISMException(Throwable e, Locale locale) {
		super(e.getLocalizedMessage());
		gLocale = locale;
		gMinorCode = ISMExceptionBundle.JAVA_EXCEPTION_MINORCODE;
		gMajorCode = ISMExceptionBundle.MAJOR_CODE;
	}

	public ISMException(String msg) {
		super(msg);
		gLocale = Util.getLocale();
		gMinorCode = ISMExceptionBundle.JAVA_EXCEPTION_MINORCODE;
		gMajorCode = ISMExceptionBundle.MAJOR_CODE;
	}
	
	public ISMException(String msg, Locale locale) {
		super(msg);
		gLocale = locale;
		gMinorCode = ISMExceptionBundle.JAVA_EXCEPTION_MINORCODE;
		gMajorCode = ISMExceptionBundle.MAJOR_CODE;
	}

    /**
     * The bundle key must be a decimal string, since it is parsed into the minor code; any other
     * key throws NumberFormatException during construction.
     */
    public ISMException(String bundleKey, Object[] params) {
        super(Util.formatStringFromBundle(bundleKey, params));
        gLocale = Util.getLocale();
        gMinorCode = Integer.parseInt(bundleKey);
        gMajorCode = ISMExceptionBundle.MAJOR_CODE;
    }

	public ISMException(String bundleId, String bundleKey, Object[] params) {
		super(Util.formatStringFromBundle(bundleId, bundleKey, 
				Util.getLocale(), params));
		gLocale = Util.getLocale();
		gMinorCode =  Integer.parseInt(bundleKey);
		gMajorCode = ISMExceptionBundle.MAJOR_CODE;
	}
	
 	public ISMException(String bundleId, String bundleKey, Locale locale,
		Object[] params) {
		super(Util.formatStringFromBundle(bundleId, bundleKey, locale, params));
		gLocale = locale;
		gMinorCode = Integer.parseInt(bundleKey);
		gMajorCode = ISMExceptionBundle.MAJOR_CODE;
 	}

	public int getMinorCode() {
		return gMinorCode;
	}	
		
	public int getMajorCode() {
		return gMajorCode;
	}	
		
	/**
	 * Always "E", whatever the codes.
	 */
	public String getProductCode() {
		return "E";
	}
		
}
