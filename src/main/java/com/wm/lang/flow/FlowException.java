package com.wm.lang.flow;

import com.wm.util.LocalizedException;

/**
 * A flow could not be loaded or a step of it failed.
 */
public class FlowException extends LocalizedException
{
    public FlowException(String msg)
    {
        super(msg);
    }

    public FlowException(Throwable cause)
    {
        super(cause);
    }

    public FlowException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    /**
     * The message comes from a bundle key and its arguments, as FlowLoop does with
     * FlowExceptionBundle.
     */
    public FlowException(Class bundleClass, String bundleKey, String sourceId, Object[] args)
    {
        super(bundleClass, bundleKey, sourceId, args);
    }
}
