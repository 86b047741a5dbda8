/*
 * Base exception for these packages: constructors that take a Message look up its text in
 * APExceptionBundle through BUNDLE, while the cause-only constructor wraps another throwable.
 */
package com.zallador.is.metadata.lang;

import com.zallador.is.lang.ISException;
import com.zallador.is.log.Message;
import com.zallador.is.metadata.resources.APExceptionBundle;

@SuppressWarnings("serial")
public class APException extends ISException
{
    /**
     * Passed to every message-based constructor.
     */
    public static final Class BUNDLE = APExceptionBundle.class;

    public APException(Throwable cause) {
        super(cause);
    }

    public APException(final Message msg, Object... params) {
        super(BUNDLE, msg, params);
    }
    
    public APException(final Message msg) {
        super(BUNDLE, msg);
    }

}
