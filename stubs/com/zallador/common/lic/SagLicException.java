package com.zallador.common.lic;

/**
 * Stand-in for the licensing library's exception: a licence key could not be
 * verified or read.
 */
public class SagLicException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SagLicException(String message)
    {
        super(message);
    }
}
