package com.wm.util;

import java.sql.SQLException;
import java.util.Locale;

/**
 * A SQLException whose text is a message id of a named bundle with parameters, or that wraps
 * another exception.
 */
public class BasisSQLException extends SQLException
{
    private static final long serialVersionUID = 1L;

    protected String msgId;
    protected String bundleName;
    protected String[] params;
    protected Throwable wrapped;

    public BasisSQLException(Throwable t)
    {
        // SQLState and the vendor code are copied from a wrapped SQLException; any other cause
        // gives null and 0.
        super(t == null ? null : t.toString(), t instanceof SQLException ? ((SQLException) t).getSQLState() : null,
              t instanceof SQLException ? ((SQLException) t).getErrorCode() : 0, t);
        wrapped = t;
    }

    public BasisSQLException(String msgId, String bundleName, String[] params)
    {
        super(msgId);
        this.msgId = msgId;
        this.bundleName = bundleName;
        this.params = params;
    }

    public String getMsgID()
    {
        return msgId;
    }

    public Throwable getWrappedException()
    {
        return wrapped;
    }

    public String getMessage()
    {
        // Without an id, the text is the wrapped error's toString as passed to the constructor.
        if (msgId == null)
            return super.getMessage();
        // No default text is passed, so an id with no bundle entry yields the id, followed by its
        // parameters if there are any.
        return BasisException.format(msgId, bundleName, params, null, wrapped, Locale.getDefault());
    }

    public String getLocalizedMessage()
    {
        return getMessage();
    }
}
