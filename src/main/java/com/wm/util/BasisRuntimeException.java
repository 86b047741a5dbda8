package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.Locale;

/**
 * The unchecked counterpart of BasisException: a message id looked up in a named bundle, with
 * parameters, a default text, a severity and reason code, and an optional wrapped Throwable.
 */
public class BasisRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    protected String msgId;
    protected String bundleName;
    protected int severity;
    protected int reason;
    protected String[] params;
    protected String defaultMessage;
    protected Throwable wrapped;

    public BasisRuntimeException()
    {
        super();
    }

    public BasisRuntimeException(String msg)
    {
        this(null, null, 0, 0, null, msg, null);
    }

    public BasisRuntimeException(Throwable t)
    {
        this(null, null, 0, 0, null, null, t);
    }

    public BasisRuntimeException(String msgId, String[] params)
    {
        // With no bundle, the message is the id followed by the parameters, for example E1: a, b.
        this(msgId, null, 0, 0, params, null, null);
    }

    /**
     * Constructors that do not take severity and reason set both to 0.
     */
    public BasisRuntimeException(String msgId, String bundleName, int severity, int reason)
    {
        this(msgId, bundleName, severity, reason, null, null, null);
    }

    public BasisRuntimeException(String msgId, String bundleName, String[] params)
    {
        this(msgId, bundleName, 0, 0, params, null, null);
    }

    public BasisRuntimeException(String msgId, String bundleName, int severity, int reason, String[] params)
    {
        this(msgId, bundleName, severity, reason, params, null, null);
    }

    public BasisRuntimeException(String msgId, String bundleName, String defaultMessage)
    {
        this(msgId, bundleName, 0, 0, null, defaultMessage, null);
    }

    public BasisRuntimeException(String msgId, String bundleName, String[] params, String defaultMessage)
    {
        this(msgId, bundleName, 0, 0, params, defaultMessage, null);
    }

    public BasisRuntimeException(String msgId, String bundleName, int severity, int reason, String[] params,
                                 String defaultMessage)
    {
        this(msgId, bundleName, severity, reason, params, defaultMessage, null);
    }

    public BasisRuntimeException(String msgId, Throwable t)
    {
        // Without a bundle name the id is never looked up, so the message is the wrapped error's
        // text.
        this(msgId, null, 0, 0, null, null, t);
    }

    public BasisRuntimeException(String msgId, String bundleName, Throwable t)
    {
        this(msgId, bundleName, 0, 0, null, null, t);
    }

    public BasisRuntimeException(String msgId, String[] params, Throwable t)
    {
        this(msgId, null, 0, 0, params, null, t);
    }

    public BasisRuntimeException(String msgId, String bundleName, String[] params, Throwable t)
    {
        this(msgId, bundleName, 0, 0, params, null, t);
    }

    public BasisRuntimeException(String msgId, String bundleName, String defaultMessage, Throwable t)
    {
        this(msgId, bundleName, 0, 0, null, defaultMessage, t);
    }

    public BasisRuntimeException(String msgId, String bundleName, String[] params, String defaultMessage, Throwable t)
    {
        this(msgId, bundleName, 0, 0, params, defaultMessage, t);
    }

    public BasisRuntimeException(String msgId, String bundleName, int severity, int reason, String[] params,
                                 String defaultMessage, Throwable t)
    {
        // getMessage overrides the superclass message, while getCause() still returns t.
        super(defaultMessage, t);
        this.msgId = msgId;
        this.bundleName = bundleName;
        this.severity = severity;
        this.reason = reason;
        this.params = params;
        this.defaultMessage = defaultMessage;
        this.wrapped = t;
        // When an id is given without parameters, the wrapped error's text becomes parameter {0}.
        // Parameters that are given are kept as they are.
        if (t != null && params == null && msgId != null)
            this.params = new String[] { t.toString() };
    }

    /** The message id. */
    public String getId()
    {
        return msgId;
    }

    public String getBundleName()
    {
        return bundleName;
    }

    public int getSeverity()
    {
        return severity;
    }

    public int getReason()
    {
        return reason;
    }

    public String[] getParameters()
    {
        return params;
    }

    public Throwable getWrappedException()
    {
        return wrapped;
    }

    /**
     * Changes only the error used in messages and by getWrappedException; getCause() keeps the
     * constructor's value.
     */
    public void setWrappedException(Throwable t)
    {
        wrapped = t;
    }

    /** The error as {id, bundle, severity, reason, parameters, message}. */
    public IData getAsData()
    {
        // Keys go in this fixed order, and bundle and parameters may hold null values. The message
        // is formatted in the default locale at call time.
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        c.insertAfter("id", msgId);
        c.insertAfter("bundle", bundleName);
        c.insertAfter("severity", Integer.valueOf(severity));
        c.insertAfter("reason", Integer.valueOf(reason));
        c.insertAfter("parameters", params);
        c.insertAfter("message", getLocalizedMessage());
        // The cursor is released once all six entries are in.
        c.destroy();
        return d;
    }

    public String getMessage()
    {
        return getLocalizedMessage(Locale.getDefault());
    }

    public String getLocalizedMessage()
    {
        return getLocalizedMessage(Locale.getDefault());
    }

    public String getLocalizedMessage(Locale locale)
    {
        return BasisException.format(msgId, bundleName, params, defaultMessage, wrapped, locale);
    }

    /** The message in the locale, its bundle found with the loader. */
    public String getMessage(Locale locale, ClassLoader loader)
    {
        // A null loader finds the bundle as getLocalizedMessage does, and a null locale means the
        // default locale.
        return BasisException.format(msgId, bundleName, params, defaultMessage, wrapped, locale, loader);
    }

    public String toString()
    {
        String m = getLocalizedMessage();
        return m == null ? getClass().getName() : getClass().getName() + ": " + m;
    }
}
