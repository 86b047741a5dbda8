package com.wm.lang.xml.token;

/**
 * A document could not be read into tokens: it is not well formed, or a token is not what the
 * builder expects at its place.
 */
public class TokenException extends Exception
{
    /**
     * Checked exception. The tree builder throws it for end tags that match no open element.
     */
    public TokenException()
    {
        super();
    }

    public TokenException(String msg)
    {
        super(msg);
    }

    public TokenException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public TokenException(Throwable cause)
    {
        super(cause);
    }
}
