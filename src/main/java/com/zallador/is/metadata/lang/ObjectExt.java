package com.zallador.is.metadata.lang;

import java.util.Arrays;

/**
 * Helpers for writing equals and hashCode of value objects.
 */
public class ObjectExt
{
    /**
     * Only static helpers, so no instances.
     */
    private ObjectExt()
    {
    }

    /** A hash code from the values in order; nulls are allowed. */
    public static int createHashCode(Object... values)
    {
        // No values give 1, and order matters, so (a, b) and (b, a) usually hash differently.
        return Arrays.hashCode(values);
    }
}
