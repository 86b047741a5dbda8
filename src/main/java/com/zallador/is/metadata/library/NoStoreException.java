/*
 * Signals that there is no connection to the metadata store, always with the NO_STORE message and
 * no parameters.
 */
package com.zallador.is.metadata.library;

import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.resources.APExceptionBundle;

@SuppressWarnings("serial")
public class NoStoreException extends APException
{
    public NoStoreException() {
        super(APExceptionBundle.NO_STORE);
    }

}
