package iaik.utils;

import java.nio.charset.Charset;

/**
 * Stand-in for the crypto toolkit's utilities: the character encoding the toolkit
 * uses to turn text into bytes and back (default ISO-8859-1).
 */
public final class Util
{
    private static volatile Charset encoding = Charset.forName("ISO-8859-1");

    private Util()
    {
    }

    /**
     * @param name a charset name the JDK knows ("ISO8859_1", "UTF-8", ...)
     * @throws IllegalArgumentException for an unknown charset
     */
    public static void setEncoding(String name)
    {
        encoding = Charset.forName(name);
    }

    /** The encoding in use. */
    public static String getEncoding()
    {
        return encoding.name();
    }
}
