package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for messaging-provider events: field-name rules and reading fields out of an event's
 * binary form. The binary form read here is that of the in-process event classes: the event's
 * fields as a serialized map, the envelope fields in the nested "_env" map; or the document that
 * the server's binary coder writes, with its envelope in the nested "_env" document.
 */
public class BrokerUtil
{
    /** True when the name may be an event field name: a letter or '_' first, then letters, digits and '_'. */
    public static boolean validateFieldName(String name)
    {
        if (name == null || name.length() == 0)
            return false;
        char c = name.charAt(0);
        // Character.isLetter accepts non-ASCII letters too, so _a1 and é1 pass while 1a and a-b
        // fail.
        if (!(Character.isLetter(c) || c == '_'))
            return false;
        for (int i = 1; i < name.length(); i++) {
            c = name.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '_'))
                return false;
        }
        return true;
    }

    /** The event's id (the envelope field "eventID"), or null. */
    public static String retrieveEventID(byte[] event)
    {
        return retrieveStringValue(event, "eventID".getBytes(StandardCharsets.US_ASCII));
    }

    /** The string value of the named field, looked for in the event and then in its envelope; null when absent. */
    public static String retrieveStringValue(byte[] event, byte[] fieldName)
    {
        if (event == null || fieldName == null)
            return null;
        Map<?, ?> fields = fields(event);
        if (fields == null)
            return null;
        String name = new String(fieldName, StandardCharsets.UTF_8);
        Object v = fields.get(name);
        // A top-level field with the same name hides the envelope's field.
        if (v == null && fields.get("_env") instanceof Map)
            v = ((Map<?, ?>) fields.get("_env")).get(name);
        // Values that are not strings are turned into text with toString.
        return v == null ? null : v.toString();
    }

    private static Map<?, ?> fields(byte[] event)
    {
        // Only Java serialization streams, which begin with the bytes AC ED, are read; anything
        // else gives null without being parsed.
        if (event.length < 2 || (event[0] & 0xff) != 0xac || (event[1] & 0xff) != 0xed)
            return null;
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(event)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    // Only classes that pass allowedClass are loaded. Any other class stops
                    // reading with InvalidClassException, which the catch below turns into null.
                    if (!allowedClass(desc.getName()))
                        throw new InvalidClassException(desc.getName(), "class not permitted in an event");
                    return super.resolveClass(desc);
                }
            };
            try {
                Object o = in.readObject();
                // A document is turned into nested maps so that the _env lookup works the same way
                // for both binary forms.
                return o instanceof IData ? fields((IData) o) : o instanceof Map ? (Map<?, ?>) o : null;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any read failure, including a refused class, yields null instead of an exception.
            return null;
        }
    }

    /** True for the classes an event's binary form may hold: core value and collection types and the data classes. */
    private static boolean allowedClass(String name)
    {
        int i = name.lastIndexOf('[');
        if (i >= 0)
            name = name.charAt(i + 1) == 'L' ? name.substring(i + 2, name.length() - 1) : "";
        return name.length() == 0 || name.startsWith("java.lang.") || name.startsWith("java.util.")
                || name.startsWith("java.math.") || name.startsWith("com.wm.");
    }

    private static Map<String, Object> fields(IData doc)
    {
        Map<String, Object> fields = new HashMap<String, Object>();
        IDataCursor c = doc.getCursor();
        while (c.next()) {
            Object v = c.getValue();
            // Nested documents become nested maps at any depth.
            fields.put(c.getKey(), v instanceof IData ? fields((IData) v) : v);
        }
        c.destroy();
        return fields;
    }
}
