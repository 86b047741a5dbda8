package com.wm.soap.coder;

import com.wm.util.LocalizedException;

/**
 * Thrown, unchecked, when a SOAP coder cannot turn a document into a SOAP message or back. The
 * message is a plain text, the text of a wrapped exception, or a message of a resource bundle.
 */
public class SoapCoderRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final LocalizedException _localized;

    public SoapCoderRuntimeException(String message) {
        super(message);
        this._localized = null;
    }

    public SoapCoderRuntimeException(Throwable cause) {
        // A null cause gives a null message; otherwise the cause's localized text becomes the
        // plain message.
        super(cause == null ? null : cause.getLocalizedMessage(), cause);
        // Kept so that getMessage and getLocalizedMessage each read the bundle text in the
        // matching form, not the text captured at construction.
        this._localized = cause instanceof LocalizedException ? (LocalizedException) cause : null;
    }

    public SoapCoderRuntimeException(Class bundleClass, String key, String sourceId, Object[] args) {
        // The bundle message travels as the cause, so getCause() returns the LocalizedException.
        this(new LocalizedException(bundleClass, key, sourceId, args));
    }

    public SoapCoderRuntimeException(Class bundleClass, String key, String sourceId, String arg) {
        this(new LocalizedException(bundleClass, key, sourceId, arg));
    }

    public String getMessage() {
        if (this._localized != null)
            return this._localized.getMessage();
        return super.getMessage();
    }

    public String getLocalizedMessage() {
        if (this._localized != null)
            return this._localized.getLocalizedMessage();
        return super.getLocalizedMessage();
    }
}
