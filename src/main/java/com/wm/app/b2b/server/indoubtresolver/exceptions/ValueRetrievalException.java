package com.wm.app.b2b.server.indoubtresolver.exceptions;

import com.wm.util.LocalizedException;

/**
 * An in doubt resolver exception is simple Exception class
 *
 */
public class ValueRetrievalException  extends LocalizedException {

    /**
     * Severity levels, defined apart from those of InDoubtException, since this class does not
     * extend it.
     */
    public static final int QUIET=0;
    public static final int ALARM=1;

    /**
     * Defaults to QUIET until setSeverity is called.
     */
    private int severity = QUIET;

    /**
     * Set only by the String constructor; the other constructors leave it null.
     */
    String msg;
    /**
     * Constructor for ValueRetrievalException.
     */
    public ValueRetrievalException(){
        super();
    }

    /**
     * Constructor for ValueRetrievalException.
     * @param t
     */
    public ValueRetrievalException(Throwable t){
        super(t);
    }

    /**
     * Constructor for ValueRetrievalException.
     * @param msg
     */
    public ValueRetrievalException(String msg){
        super(msg);
        this.msg = msg;
    }

    /**
     * The bundle class and key choose the localized text.
     */
    public ValueRetrievalException(Class bundleClass,String bundleKey,String value, String error){
        super(bundleClass,bundleKey,value,error);
    }

    public ValueRetrievalException(Class bundleClass,String bundleKey,String value){
        super(bundleClass,bundleKey,value);
    }

    public ValueRetrievalException(Class bundleClass,String bundleKey,String value,Object[] args){
        super(bundleClass,bundleKey,value,args);
    }

    /**
     * Defers to LocalizedException for localized text.
     */
    public String getMessage(){
        return(super.getMessage());
    }

    /**
     * Gets the severity.
     * @return Returns a int
     */
    public int getSeverity() {
        return severity;
    }

    /**
     * Sets the severity.
     * @param severity The severity to set
     */
    public void setSeverity(int severity) {
        this.severity = severity;
    }
}
