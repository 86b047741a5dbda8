/*
 * Wraps a failure from bean extraction as an APException that carries only its cause.
 */
package com.zallador.is.metadata.lang;

public class BeanExtractionException extends APException
{
    private static final long serialVersionUID = 1L;

    public BeanExtractionException(final Throwable cause)
    {
        super(cause);
    }

}
