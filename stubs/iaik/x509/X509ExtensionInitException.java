package iaik.x509;

/**
 * Stand-in for the crypto toolkit's exception for a certificate extension that
 * cannot be read.
 */
public class X509ExtensionInitException extends Exception
{
    private static final long serialVersionUID = 1L;

    public X509ExtensionInitException(String message)
    {
        super(message);
    }

    public X509ExtensionInitException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
