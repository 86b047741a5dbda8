package com.zallador.is.lang;

import com.zallador.is.log.Message;
import com.wm.util.LocalizedException;

/**
 * Checked exception whose text is a Message of an exception bundle, looked up by the message's
 * minor number, or which wraps another Throwable.
 */
public class ISException extends LocalizedException
{
    private static final long serialVersionUID = 1L;

    public ISException(Throwable cause)
    {
        super(cause);
    }

    public ISException(Class bundle, Message msg, Object... params)
    {
        // The bundle key is the minor number in decimal, e.g. "1" for "ISS.0138.0001", matching
        // MessageList.toMessageContents. The bundle class's loader finds the bundle.
        super(bundle.getName(), String.valueOf(msg.getMinor()), params, bundle.getClassLoader());
    }

    public ISException(Class bundle, Message msg)
    {
        // The cast passes null as the array itself, not as one null argument.
        this(bundle, msg, (Object[]) null);
    }

    /**
     * The Throwable that really failed: reflection and other wrappers that only carry a cause
     * are taken off, down to the first one with something of its own to say.
     */
    public static Throwable unrollException(Throwable t)
    {
        Throwable cur = t;
        while (cur != null) {
            Throwable next = null;
            if (cur instanceof java.lang.reflect.InvocationTargetException) {
                next = ((java.lang.reflect.InvocationTargetException) cur).getTargetException();
            } else if (cur instanceof java.lang.reflect.UndeclaredThrowableException) {
                next = ((java.lang.reflect.UndeclaredThrowableException) cur).getUndeclaredThrowable();
            } else if (cur instanceof java.util.concurrent.ExecutionException
                    || (cur.getClass() == RuntimeException.class && cur.getCause() != null
                        && (cur.getMessage() == null || cur.getMessage().equals(cur.getCause().toString())))) {
                next = cur.getCause();
            }
            // A wrapper with no cause, or whose cause is itself, is the result.
            if (next == null || next == cur) {
                return cur;
            }
            cur = next;
        }
        // Reached only when t is null.
        return t;
    }
}
