package org.opensaml;

/**
 * Stand-in for the OpenSAML 1.x exception (OpenSAML 2.6.4 on the class path has no
 * SAML 1.x protocol classes): a SAML message could not be built, sent or read, or
 * the responder answered with a non-success status.
 */
public class SAMLException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Carries no status codes, unlike OpenSAML's getCodes.
     */
    public SAMLException(String message)
    {
        super(message);
    }

    public SAMLException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
