package com.wm.app.b2b.server.indoubtresolver.exceptions;

import com.wm.util.LocalizedException;

/**
 * An in doubt resolver exception is simple Exception class
 *
 */
public class InDoubtException extends LocalizedException {

    /**
     * Severity levels, which subclasses like ConnectionException inherit.
     */
    public static final int QUIET=0;
    public static final int ALARM=1;

    /**
     * Defaults to QUIET, so a thrown exception raises no alarm unless it is set.
     */
    private int severity = QUIET;

    /**
     * Set only by the String constructor.
     */
    String msg;
    /**
     * Constructor for InDoubtException.
     */
    public InDoubtException(){
        super();
    }

    /**
     * Constructor for InDoubtException.
     * @param t
     */
    public InDoubtException(Throwable t){
        super(t);
    }

    /**
     * Constructor for InDoubtException.
     * @param msg
     */
    public InDoubtException(String msg){
        // The text is kept in the superclass and also copied to msg.
        super(msg);
        this.msg = msg;
    }

    public InDoubtException(Class bundleClass,String bundleKey,String value, String error){
        super(bundleClass,bundleKey,value,error);
    }

    public InDoubtException(Class bundleClass,String bundleKey,String value){
        super(bundleClass,bundleKey,value);
    }

    /**
     * The args fill placeholders in the bundle message.
     */
    public InDoubtException(Class bundleClass,String bundleKey,String value,Object[] args){
        super(bundleClass,bundleKey,value,args);
    }

    /**
     * Defers to LocalizedException for message resolution.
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
