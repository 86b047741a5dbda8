package com.webmethods.sc.security.passman;

import java.io.IOException;

/**
 * Stand-in for the password manager's exception: the store or its configuration
 * could not be read, written or unlocked.
 */
public class PasswordManagerException extends IOException
{
    private static final long serialVersionUID = 1L;

    public PasswordManagerException(String message)
    {
        super(message);
    }

    public PasswordManagerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
