package com.entrust.toolkit.security.fips;

/**
 * Stand-in for the security toolkit's FIPS 140 engine. No FIPS-validated engine is
 * available here, so switching FIPS mode on is refused with a SecurityException;
 * switching it off succeeds.
 */
public final class SecurityEngine
{
    private SecurityEngine()
    {
    }

    /**
     * @param fipsMode whether to run in FIPS mode
     * @throws SecurityException when FIPS mode is asked for
     */
    public static void initialize(boolean fipsMode)
    {
        if (fipsMode) {
            throw new SecurityException("No FIPS 140 validated security engine is available");
        }
    }
}
