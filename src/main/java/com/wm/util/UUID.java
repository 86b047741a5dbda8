package com.wm.util;

/**
 * Unique identifiers: a random (type 4) UUID as 32 hex digits without dashes.
 */
public class UUID
{
    public static String generate()
    {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /** An id for a message: a random UUID in its 8-4-4-4-12 form. */
    public static String generateFormattedMessage()
    {
        return java.util.UUID.randomUUID().toString();
    }
}
