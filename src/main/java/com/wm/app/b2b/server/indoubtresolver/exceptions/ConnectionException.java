package com.wm.app.b2b.server.indoubtresolver.exceptions;

/**
 * An in doubt resolver exception is simple Exception class
 *
 */
public class ConnectionException  extends InDoubtException {

    /**
     * This field shadows the private severity in InDoubtException and is never read, so
     * getSeverity reports the inherited field.
     */
    private int severity = InDoubtException.QUIET;

    /**
     * Set only by the String constructor; the other constructors leave it null.
     */
    String msg;

    /**
     * Constructor for ConnectionException.
     */
    public ConnectionException(){
        super();
    }

    /**
     * Constructor for ConnectionException.
     * @param t
     */
    public ConnectionException(Throwable t){
        super(t);
    }

    /**
     * Constructor for ConnectionException.
     * @param msg
     */
    public ConnectionException(String msg){
        super(msg);
        // Kept alongside the message that the superclass stores.
        this.msg = msg;
    }

    /**
     * The bundle arguments are passed unchanged to LocalizedException for localized message
     * lookup.
     */
    public ConnectionException(Class bundleClass, String bundleKey, String value,String error){
        super(bundleClass,bundleKey,value,error);
    }

    public ConnectionException(Class bundleClass,String bundleKey,String value){
        super(bundleClass,bundleKey,value);
    }

    public ConnectionException(Class bundleClass,String bundleKey,String value,Object[] args){
        super(bundleClass,bundleKey,value,args);
    }
}
