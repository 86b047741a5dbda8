package com.wm.app.b2b.util;

/**
 * Traditional Unix crypt(3) of a password with a two-character salt; the result starts with
 * the salt, so a stored hash gives the salt to check a guess with.
 */
public class UnixCrypt
{
    private UnixCrypt()
    {
    }

    public static String crypt(String salt, String original)
    {
        // Commons-codec takes the text first and the salt second, the reverse of this method. A
        // null password is hashed as empty text.
        return org.apache.commons.codec.digest.UnixCrypt.crypt(original == null ? "" : original, salt);
    }
}
