package com.wm.app.b2b.server.jca.transactions.recovery;

/**
 * Persistence specific form of XARecoveryException, so handlers catching the recovery exception
 * also catch this one.
 */
public class XAPersistenceException extends XARecoveryException
{
    /** Message the exception was created with */
    String msg;

    /** Constructs new XAPersistence Exception */
    public XAPersistenceException()
    {
    }

    /**
     * Constructs XAPersistence Exception wrapping the specified cause.
     * 
     * @param t the cause of the exception
     */
    public XAPersistenceException(Throwable t)
    {
        super(t);
    }

    /**
     * Constructs XAPersistence Exception using the specified message.
     * 
     * @param msg the error message
     */
    public XAPersistenceException(String msg)
    {
        super(msg);
        // The field is set only by this constructor; the other constructors leave it null.
        this.msg = msg;
    }

    /**
     * Single string parameter variant of the localized bundle constructor.
     */
    public XAPersistenceException(Class bundleClass, String bundleKey, String sourceId, String parameter)
    {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    /**
     * @param bundleClass a java.lang.Class object representing the resource
     * bundle class.
     * @param bundleKey a java.lang.String object representing the key to a
     * message in the bundle.
     * @param sourceId a java.lang.String object that uniquely identifies the
     * product. This value is added to the exception message and may be used by
     * special message processing.
     */
    public XAPersistenceException(Class bundleClass, String bundleKey, String sourceId)
    {
        super(bundleClass, bundleKey, sourceId);
    }

    /**
     * @param bundleClass a java.lang.Class object representing the resource
     * bundle class.
     * @param bundleKey a java.lang.String object representing the key to a
     * message in the bundle.
     * @param sourceId a java.lang.String object that uniquely identifies the
     * product. This value is added to the exception message and may be used by
     * special message processing.
     * @param subs an java.lang.Object array of message-dependent
     * substitutions represented in the message associated with the message
     * string in <code>bundleKey</code>.
     */
    public XAPersistenceException(Class bundleClass, String bundleKey, String sourceId, Object[] subs)
    {
        super(bundleClass, bundleKey, sourceId, subs);
    }

    /**
     * @return the exception message
     */
    public String getMessage()
    {
        // Delegates to LocalizedException, so the message is built from the bundle key when a
        // bundle constructor was used.
        return super.getMessage();
    }

}
