package com.wm.app.b2b.server;

import com.wm.util.BasisRuntimeException;

import java.util.Locale;

/**
 * ISRuntimeException
 * 
 * A convenience class used by server components to
 * catch checked exceptions and wrapper them into a
 * class that extends RuntimeException.  This allows creation of
 * an APIs which do not propagate checked exceptions but
 * instead push them to the server to report.
 */
public class ISRuntimeException extends BasisRuntimeException {

	/**
	 * Default bundle for the generic error code used by the Throwable-only constructor.
	 */
	protected static String BUNDLE = "com.wm.resources.B2BServMsgBundle";
	
    /**
     * Wraps any throwable under the generic code "98.9998" so callers can rethrow checked
     * exceptions unchecked.
     */
    public ISRuntimeException(Throwable excpt) {
        //provide some generic error code and bundle
        super("98.9998",BUNDLE,excpt);
    }

    public ISRuntimeException() {
    }

    public ISRuntimeException(String string) {
        super(string);
    }

    public ISRuntimeException(String errmsgid, String bundleName) {
        this(errmsgid, bundleName, (String[]) null);
    }

    public ISRuntimeException(String errorCode, String[] params) {
        super(errorCode,params);
    }

    public ISRuntimeException(String errmsgid, String bundleName, int severity, int reason) {
        super(errmsgid,bundleName,severity,reason);
    }

    public ISRuntimeException(String errmsgid, String bundleName, String[] params) {
        super(errmsgid,bundleName,params);
    }

    public ISRuntimeException(String errmsgid, String bundleName, int severity,int	reason,String[]	params) {
        super(errmsgid,bundleName,severity,reason,params);
	}

    public ISRuntimeException(String errmsgid, String bundleName, String defaultErrorMessage) {
        super(errmsgid, bundleName, defaultErrorMessage);
    }

    public ISRuntimeException(String errmsgid, String bundleName, String[] params,	String defaultErrorMessage) {
        super(errmsgid, bundleName, params, defaultErrorMessage);
    }

    public ISRuntimeException(String errmsgid, String bundleName, int severity, int	reason,	String[] params, String defaultErrorMessage) {
        super(errmsgid, bundleName, severity, reason, params, defaultErrorMessage);
    }
    
    public ISRuntimeException(String errmsgid, Throwable excpt) {
        super(errmsgid, excpt);
    }

    public ISRuntimeException(String errmsgid, String bundleName, Throwable excpt) {
        super(errmsgid,bundleName,excpt);
    }

    public ISRuntimeException(String errmsgid, String[] substr, Throwable excpt ) {
        super(errmsgid,substr,excpt);
    }

    public ISRuntimeException(String errCode, String bundleName, String[] parms, Throwable t){

    	super(errCode,bundleName,parms,t);
    	
    }

    public ISRuntimeException(String errCode, String bundleName, String dfltErrMsg, Throwable t) {

    	super(errCode,bundleName,dfltErrMsg,t);
    	
    }

    /**
     * With no error code or bundle, only the default message and the cause describe the error.
     */
    public ISRuntimeException(Throwable t, String dfltErrMsg){

    	super(null,null,dfltErrMsg,t);
    	
    }

    public ISRuntimeException(String errCode, String bundleName, String[] parms, String dfltErrMsg, Throwable t){

    	super(errCode,bundleName,parms,dfltErrMsg,t);
    	
    }
    
    public ISRuntimeException(String errCode, String appName, int severity, int reason, String[] parms,	String dfltErrMsg, Throwable t) {
    	
    	super(errCode,appName,severity,reason,parms,dfltErrMsg,t);
    	
    }	
    
    /**
	 * Returns the error message string of this throwable object
	 * for the default locale, using the current server class loader.
	 * 
	 * @return the error message string of this Throwable instance 
	 *         (which may be null). 
	 */
    @Override
    public String getMessage() {
    	// Messages are resolved through the current server class loader so the resource bundle can
    	// be found in the server's context.
    	return getMessage(Locale.getDefault(), ServerClassLoader.getCurrent());
    }
    
    /**
	 * Returns the error message string of this throwable object
	 * for the given locale, using the current server class loader.
	 * 
	 * @param loc corresponding to the locale requested
	 * @return the error message string of this Throwable instance 
	 *         (which may be null). 
	 */
    public String getMessage(Locale loc) {
    	// Same resolution as getMessage(), but for the requested locale.
    	return getMessage(loc, ServerClassLoader.getCurrent());
    }
}
