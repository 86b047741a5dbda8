package com.zallador.client.kerberos;

/**
 * Stand-in for the client library's Kerberos exception: a login or ticket
 * validation failed.
 */
public class KerberosException extends Exception
{
    private static final long serialVersionUID = 1L;

    public KerberosException(String message)
    {
        super(message);
    }

    public KerberosException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
