package com.wm.util;

import com.wm.util.resources.ValidationExceptionBundle;
import com.zallador.util.IDataMap;

import java.util.regex.Pattern;

/**
 * Checks of configuration input read from a document; each failure is a ValidationException.
 */
public class ValidationsUtil
{
    /** The non-empty string under key; fails when it is missing or empty. */
    public static String getString(IDataMap map, String key) throws ValidationException
    {
        String s = map == null ? null : map.getAsString(key);
        validateForNullAndEmpty(key, s);
        return s;
    }

    /** The integer under key, which must lie in [min, max]; fails when it is missing or out of range. */
    public static int getIntegerInRange(IDataMap map, String key, int min, int max) throws ValidationException
    {
        String s = getString(map, key);
        return inRange(key, s, min, max);
    }

    /** Like getIntegerInRange, but def when the value is missing or empty. */
    public static int getIntegerInRange(IDataMap map, String key, int min, int max, int def) throws ValidationException
    {
        String s = map == null ? null : map.getAsString(key);
        if (s == null || s.trim().length() == 0)
            return def;
        return inRange(key, s, min, max);
    }

    private static int inRange(String key, String s, int min, int max) throws ValidationException
    {
        int v;
        try {
            v = Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new ValidationException("The value of " + key + " (" + s + ") is not an integer.");
        }
        if (v < min || v > max)
            throw new ValidationException("The value of " + key + " (" + v + ") must be between " + min
                                          + " and " + max + ".");
        return v;
    }

    /** Fails when the value is null or empty. */
    public static void validateForNullAndEmpty(String key, String value) throws ValidationException
    {
        if (value == null || value.trim().length() == 0)
            throw new ValidationException(ValidationExceptionBundle.class, ValidationExceptionBundle.ERROR_PARAM_EMPTY,
                                          "", key);
    }

    /**
     * The value when no part of it matches the pattern of special characters; fails naming the
     * characters that are not allowed otherwise.
     */
    public static String validateForSpecialChars(String key, String value, String regExp, String charList)
            throws ValidationException
    {
        if (value == null)
            return null;
        if (regExp != null && Pattern.compile(regExp).matcher(value).find())
            throw new ValidationException("The " + key + " \"" + value + "\" must not contain any of these characters: "
                                          + charList);
        return value;
    }

    /** The value under key; fails when it is missing. */
    public static Object getObject(IDataMap map, String key) throws ValidationException
    {
        Object o = map == null ? null : map.get(key);
        if (o == null)
            throw new ValidationException(ValidationExceptionBundle.class, ValidationExceptionBundle.ERROR_PARAM_EMPTY,
                                          "", key);
        return o;
    }

    /** True for null or a string that is empty after trimming. */
    public static boolean isNullOREmpty(String s)
    {
        return s == null || s.trim().length() == 0;
    }

    /** Fails when the value is longer than max characters. */
    public static void validateForLength(String key, String value, int max) throws ValidationException
    {
        if (value != null && value.length() > max)
            throw new ValidationException("The " + key + " must not be longer than " + max + " characters.");
    }

    /** Fails when the value is not an e-mail address of the form local@domain. */
    public static void validateEmail(String key, String value) throws ValidationException
    {
        if (value == null || !value.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new ValidationException("The " + key + " value \"" + value + "\" is not a valid e-mail address.");
    }
}
