package com.wm.util.coder;

/**
 * Thrown by a coder that meets data it cannot encode or decode. It is unchecked, so the stream
 * methods of the coders declare only IOException; callers that care catch it beside IOException.
 */
public class InvalidDatatypeException extends RuntimeException
{
    /**
     * A fixed id keeps serialized instances readable while the class keeps this id.
     */
    private static final long serialVersionUID = 1L;

    public InvalidDatatypeException()
    {
        super();
    }

    public InvalidDatatypeException(String msg)
    {
        super(msg);
    }

    /**
     * The underlying failure is kept as the cause.
     */
    public InvalidDatatypeException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
