package com.zallador.g11n.util;

import java.io.Serializable;
import java.util.IllformedLocaleException;
import java.util.Locale;

/**
 * Stand-in for the globalization library's locale holder: a language tag (RFC 3066
 * / BCP 47), or one of the policy markers "$default" (the user's default: decided
 * by the session or, failing that, the server) and "$server" (the server's
 * default). The neutral context has the empty tag. toString() gives a string the
 * String constructor reads back.
 */
public class iContext implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String USER_DEFAULT = "$default";
    private static final String SERVER_DEFAULT = "$server";
    private static final iContext NEUTRAL = new iContext("");

    /** The tag, or a policy marker. */
    private final String tag;

    /** The user default context. */
    public iContext()
    {
        this.tag = USER_DEFAULT;
    }

    /** @param locale a locale; null for the user default */
    public iContext(Locale locale)
    {
        this.tag = locale == null ? USER_DEFAULT : locale.toLanguageTag().equals("und") ? "" : locale.toLanguageTag();
    }

    /**
     * @param rfc3066 a language tag ("en-US"; "en_US" is read too), "" for neutral,
     *        a policy marker, or null for the user default
     * @throws IllegalArgumentException when the tag is not well formed
     */
    public iContext(String rfc3066)
    {
        if (rfc3066 == null || USER_DEFAULT.equals(rfc3066)) {
            tag = USER_DEFAULT;
        } else if (SERVER_DEFAULT.equals(rfc3066)) {
            tag = SERVER_DEFAULT;
        } else {
            String t = rfc3066.trim().replace('_', '-');
            if (t.length() == 0) {
                tag = "";
            } else {
                try {
                    tag = new Locale.Builder().setLanguageTag(t).build().toLanguageTag();
                } catch (IllformedLocaleException e) {
                    throw new IllegalArgumentException("Not a language tag: " + rfc3066, e);
                }
            }
        }
    }

    /** The server's default context: the JVM's default locale. */
    public static iContext getDefault()
    {
        return new iContext(Locale.getDefault());
    }

    public static iContext getNeutral()
    {
        return NEUTRAL;
    }

    public boolean isUserDefault()
    {
        return USER_DEFAULT.equals(tag);
    }

    public boolean isServerDefault()
    {
        return SERVER_DEFAULT.equals(tag);
    }

    public boolean isNeutral()
    {
        return tag.length() == 0;
    }

    /**
     * @param mapToDefault whether a policy marker or the neutral context gives the JVM's
     *        default locale (else Locale.ROOT)
     */
    public Locale getJavaLocale(boolean mapToDefault)
    {
        if (isUserDefault() || isServerDefault() || isNeutral()) {
            return mapToDefault ? Locale.getDefault() : Locale.ROOT;
        }
        return Locale.forLanguageTag(tag);
    }

    /** The language tag; for a policy marker that of the JVM's default locale. */
    public String getRfc3066()
    {
        if (isUserDefault() || isServerDefault()) {
            return Locale.getDefault().toLanguageTag();
        }
        return tag;
    }

    /** The language part of the tag ("en" for "en-US"); "" when neutral. */
    public String getLanguage()
    {
        return getJavaLocale(!isNeutral()).getLanguage();
    }

    /** Whether both stand for the same locale, policy markers resolved. */
    public boolean matches(iContext other)
    {
        return other != null && getJavaLocale(false).equals(other.getJavaLocale(false))
                && isNeutral() == other.isNeutral();
    }

    public boolean equals(Object o)
    {
        return o instanceof iContext && tag.equals(((iContext) o).tag);
    }

    public int hashCode()
    {
        return tag.hashCode();
    }

    public String toString()
    {
        return tag;
    }
}
