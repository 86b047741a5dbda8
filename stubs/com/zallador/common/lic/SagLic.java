package com.zallador.common.lic;

import java.util.Calendar;

/**
 * Stand-in for the licensing library. No licence can be verified without the
 * vendor's library, so this stand-in always refuses: every check and every read of
 * a key throws SagLicException, whatever key it is given.
 */
public class SagLic
{
    private static final String REFUSED = "Licence keys cannot be verified: the licensing library is not available";

    /** Verifies the signature of the key text; always refuses. */
    public void LICcheckSignature(String licenseKey) throws SagLicException
    {
        throw new SagLicException(REFUSED);
    }

    /** Checks that the component's licence in the key file has not expired; always refuses. */
    public void LICcheckExpiration(String licenseKeyFile, String componentName) throws SagLicException
    {
        throw new SagLicException(REFUSED);
    }

    public int getDaysUntilExpirationDate(String licenseKeyFile, String componentName) throws SagLicException
    {
        throw new SagLicException(REFUSED);
    }

    public Calendar getExpirationDate(String licenseKeyFile, String componentName) throws SagLicException
    {
        throw new SagLicException(REFUSED);
    }

    public boolean isExpirationDateUnlimited(String licenseKeyFile, String componentName) throws SagLicException
    {
        throw new SagLicException(REFUSED);
    }
}
