package com.wm.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * The Java wrapper types an object field of a document type may be constrained to, by their
 * numbers: 0 unknown, 1 Boolean, 2 Byte, 3 Character, 4 Double, 5 Float, 6 Integer, 7 Long,
 * 8 Short, 9 Date, 10 byte[], 11 BigDecimal, 12 BigInteger, 13 any other object.
 */
public class JavaWrapperType
{
    public static final int JAVA_TYPE_UNKNOWN = 0;
    public static final int JAVA_TYPE_BOOLEAN = 1;
    public static final int JAVA_TYPE_BYTE = 2;
    public static final int JAVA_TYPE_CHARACTER = 3;
    public static final int JAVA_TYPE_DOUBLE = 4;
    public static final int JAVA_TYPE_FLOAT = 5;
    public static final int JAVA_TYPE_INTEGER = 6;
    public static final int JAVA_TYPE_LONG = 7;
    public static final int JAVA_TYPE_SHORT = 8;
    public static final int JAVA_TYPE_DATE = 9;
    public static final int JAVA_TYPE_BYTE_ARRAY = 10;
    public static final int JAVA_TYPE_BIGDECIMAL = 11;
    public static final int JAVA_TYPE_BIGINTEGER = 12;
    public static final int JAVA_TYPE_OTHER = 13;

    /**
     * The index is the type number, so the order must follow the constants. Types 0 and 13 both
     * map to Object and cannot be told apart by class.
     */
    private static final Class[] CLASSES = { Object.class, Boolean.class, Byte.class, Character.class, Double.class,
        Float.class, Integer.class, Long.class, Short.class, Date.class, byte[].class, BigDecimal.class,
        BigInteger.class, Object.class };

    /** The classes by type number. */
    public static Class[] getClasses()
    {
        // A copy, so callers cannot change the shared table.
        return CLASSES.clone();
    }
}
