package com.wm.lang.schema;

import com.wm.lang.ns.NSName;
import com.wm.util.QName;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the document type made from a schema component: by the component's QName, the
 * document type domain and the kind of component (1 element, 2 attribute, 3 type).
 */
public class SchemaDoctypeRegistry
{
    public static final int KIND_ELEMENT = 1;
    public static final int KIND_ATTRIBUTE = 2;
    public static final int KIND_TYPE = 3;

    private static final ConcurrentHashMap<String, NSName> registry = new ConcurrentHashMap<String, NSName>();

    private static String key(QName qname, String domain, int kind)
    {
        // The kind leads the key, so one QName in one domain can map to separate doctypes for
        // element, attribute and type. A null domain keys the same as an empty one.
        return kind + "|" + (domain == null ? "" : domain) + "|" + qname;
    }

    public static void register(QName qname, String domain, int kind, NSName doctype)
    {
        // A null QName or doctype registers nothing. A new doctype for an existing key replaces
        // the old one.
        if (qname != null && doctype != null)
            registry.put(key(qname, domain, kind), doctype);
    }

    public static void unregister(NSName doctype)
    {
        registry.values().remove(doctype);
    }

    public static NSName resolve(QName qname, String domain, int kind)
    {
        // A null QName finds nothing.
        if (qname == null)
            return null;
        return registry.get(key(qname, domain, kind));
    }
}
