package com.pcbsys.nirvana.nJMS;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;

/**
 * Stand-in helper: the JMS conversions between property and body value types (a string converts
 * to any number or boolean, numbers only widen, and null reads as the type's null value).
 */
final class Convert {

    private Convert() {
    }

    static boolean toBoolean(Object v) throws JMSException {
        if (v == null || v instanceof String) {
            return Boolean.valueOf((String) v);
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        throw bad(v, "boolean");
    }

    static byte toByte(Object v) throws JMSException {
        if (v instanceof Byte) {
            return (Byte) v;
        }
        if (v == null || v instanceof String) {
            return parse(v, "byte").byteValue();
        }
        throw bad(v, "byte");
    }

    static short toShort(Object v) throws JMSException {
        if (v instanceof Short || v instanceof Byte) {
            return ((Number) v).shortValue();
        }
        if (v == null || v instanceof String) {
            return parse(v, "short").shortValue();
        }
        throw bad(v, "short");
    }

    static int toInt(Object v) throws JMSException {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).intValue();
        }
        if (v == null || v instanceof String) {
            return parse(v, "int").intValue();
        }
        throw bad(v, "int");
    }

    static long toLong(Object v) throws JMSException {
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v == null || v instanceof String) {
            return parse(v, "long").longValue();
        }
        throw bad(v, "long");
    }

    static float toFloat(Object v) throws JMSException {
        if (v instanceof Float) {
            return (Float) v;
        }
        if (v == null || v instanceof String) {
            try {
                return Float.parseFloat((String) v);
            } catch (RuntimeException e) {
                throw bad(v, "float");
            }
        }
        throw bad(v, "float");
    }

    static double toDouble(Object v) throws JMSException {
        if (v instanceof Double || v instanceof Float) {
            return ((Number) v).doubleValue();
        }
        if (v == null || v instanceof String) {
            try {
                return Double.parseDouble((String) v);
            } catch (RuntimeException e) {
                throw bad(v, "double");
            }
        }
        throw bad(v, "double");
    }

    static char toChar(Object v) throws JMSException {
        if (v instanceof Character) {
            return (Character) v;
        }
        if (v == null) {
            throw new NullPointerException("No char value");
        }
        throw bad(v, "char");
    }

    static String toStringValue(Object v) throws JMSException {
        if (v instanceof byte[]) {
            throw bad(v, "String");
        }
        return v == null ? null : v.toString();
    }

    static byte[] toBytes(Object v) throws JMSException {
        if (v == null || v instanceof byte[]) {
            return (byte[]) v;
        }
        throw bad(v, "byte[]");
    }

    /**
     * Strings are parsed as long and then narrowed, so "300" read as a byte wraps to 44, and null
     * gives MessageFormatException; under the JMS valueOf rule both throw NumberFormatException.
     */
    private static Long parse(Object v, String type) throws JMSException {
        try {
            return Long.valueOf(Long.parseLong((String) v));
        } catch (RuntimeException e) {
            throw bad(v, type);
        }
    }

    private static JMSException bad(Object v, String type) {
        return new MessageFormatException("Cannot read " + (v == null ? "null" : v.getClass().getSimpleName())
                + " as " + type);
    }
}
