package com.wm.app.b2b.server.jca.transactions.recovery;

import com.wm.util.LocalizedException;

/**
 * Thrown when XA transaction recovery fails.
 */
public class XARecoveryException extends LocalizedException
{
    /** Message the exception was created with */
    String msg;

    /** Constructs new XARecovery Exception */
    public XARecoveryException()
    {
    }

    /**
     * Constructs XARecovery Exception wrapping the specified cause.
     * @param t the cause of the exception
     */
    public XARecoveryException(Throwable t)
    {
        super(t);
    }

    /**
     * Constructs XARecovery Exception using the specified message.
     * @param msg the error message
     */
    public XARecoveryException(String msg)
    {
        super(msg);
        // Only the string constructor keeps the message here; other constructors leave msg null,
        // so read text with getMessage.
        this.msg = msg;
    }

    /**
     * Localized message from a bundle key, with one string substituted into it.
     */
    public XARecoveryException(Class bundleClass,
                                  String bundleKey,
                                  String sourceId,
                                  String parameter)
    {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    /**
     * @param bundleClass a java.lang.Class object representing the resource bundle
     * class.
     * @param bundleKey a java.lang.String object representing the key to a
     * message in the bundle.
     * @param sourceId a java.lang.String object that uniquely identifies the
     * product. This value is added to the exception message and may be used by
     * special message processing.
     */
    public XARecoveryException(Class bundleClass,
                                  String bundleKey,
                                  String sourceId)
    {
        super(bundleClass, bundleKey, sourceId);
    }

    /**
     * @param bundleClass a java.lang.Class object representing the resource bundle
     * class.
     * @param bundleKey a java.lang.String object representing the key to a
     * message in the bundle.
     * @param sourceId a java.lang.String object that uniquely identifies the
     * product. This value is added to the exception message and may be used by
     * special message processing.
     * @param subs an java.lang.Object array of message-dependent substitutions
     * represented in the message associated with the message string in
     * <code>bundleKey</code>.
     */
    public XARecoveryException(Class bundleClass,
                                  String bundleKey,
                                  String sourceId,
                                  Object[] subs)
    {
        super(bundleClass, bundleKey, sourceId, subs);
    }


	/**
	 * @return the exception message
	 */
	public String getMessage()
	{
		// Returns the localized text for bundle-based constructors, or the plain message
		// otherwise.
		return super.getMessage();
	}


}
