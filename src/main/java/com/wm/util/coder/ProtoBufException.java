package com.wm.util.coder;

/**
 * Thrown when a document type cannot be turned into a valid protocol buffers definition.
 */
public class ProtoBufException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Keeps the message of a definition that could not be made, with no cause attached.
     */
    public ProtoBufException(String msg)
    {
        super(msg);
    }

    /**
     * Keeps the underlying failure as the cause, next to the message.
     */
    public ProtoBufException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
