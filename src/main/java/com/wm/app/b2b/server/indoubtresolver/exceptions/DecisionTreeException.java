package com.wm.app.b2b.server.indoubtresolver.exceptions;

import com.wm.util.LocalizedException;

/**
 * An in doubt resolver exception is simple Exception class
 *
 */
public class DecisionTreeException extends LocalizedException {

    /**
     * Severity levels; QUIET is the default until setSeverity changes it.
     */
    public static final int QUIET=0;
    public static final int ALARM=1;

    /**
     * A plain field with no range check, so any int is accepted.
     */
    private int severity = QUIET;

    /**
     * Set only by the String constructor; getMessage does not read it.
     */
    String msg;
    /**
     * Constructor for DecisionTreeException.
     */
    public DecisionTreeException(){
        super();
    }

    /**
     * Constructor for DecisionTreeException.
     * @param t
     */
    public DecisionTreeException(Throwable t){
        super(t);
    }

    /**
     * Constructor for DecisionTreeException.
     * @param msg
     */
    public DecisionTreeException(String msg){
        super(msg);
        this.msg = msg;
    }

    /**
     * The bundle class and key choose the localized text, and value and error fill it in.
     */
    public DecisionTreeException(Class bundleClass,String bundleKey,String value, String error){
        super(bundleClass,bundleKey,value,error);
    }

    public DecisionTreeException(Class bundleClass,String bundleKey,String value){
        super(bundleClass,bundleKey,value);
    }

    public DecisionTreeException(Class bundleClass,String bundleKey,String value,Object[] args){
        super(bundleClass,bundleKey,value,args);
    }

    /**
     * Defers to LocalizedException, so bundle-based messages are resolved there.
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
