package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An interned qualified name: a namespace name (null for none) and a local name, both Names.
 * create returns one instance per pair, so qualified names compare with ==. As an IData it is
 * {namespaceName, localName}.
 */
public class QName implements Serializable, Comparable
{
    private static final long serialVersionUID = 1L;
    private static final ConcurrentHashMap<String, QName> names = new ConcurrentHashMap<String, QName>();

    private final Name namespace;
    private final Name localName;

    protected QName(Name namespace, Name localName)
    {
        this.namespace = namespace;
        this.localName = localName;
    }

    public static QName create(Name namespace, Name localName)
    {
        if (namespace != null && namespace.length() == 0)
            namespace = null;
        String key = (namespace == null ? "" : "{" + namespace + "}") + (localName == null ? "\u0000" : localName.toString());
        QName q = names.get(key);
        if (q == null) {
            QName m = names.putIfAbsent(key, q = new QName(namespace, localName));
            if (m != null)
                q = m;
        }
        return q;
    }

    public static QName create(String namespace, String localName)
    {
        return create(Name.create(namespace), Name.create(localName));
    }

    /** The QName of "{namespace}local" or a bare local name. */
    public static QName create(String s)
    {
        if (s != null && s.startsWith("{")) {
            int e = s.indexOf('}');
            if (e > 0)
                return create(s.substring(1, e), s.substring(e + 1));
        }
        return create((String) null, s);
    }

    /** The QName of an IData {namespaceName, localName}; null for null. */
    public static QName create(IData data)
    {
        if (data == null)
            return null;
        IDataCursor c = data.getCursor();
        Object ns = IDataUtil.get(c, "namespaceName");
        Object local = IDataUtil.get(c, "localName");
        c.destroy();
        return create(ns == null ? null : ns.toString(), local == null ? null : local.toString());
    }

    public IData getAsData()
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        c.insertAfter("namespaceName", namespace == null ? null : namespace.toString());
        c.insertAfter("localName", localName == null ? null : localName.toString());
        c.destroy();
        return d;
    }

    /** The namespace name, or null. */
    public Name getNamespaceName()
    {
        return namespace;
    }

    /** The namespace as a string, or null. */
    public String getNamespace()
    {
        return namespace == null ? null : namespace.toString();
    }

    public Name getLocalName()
    {
        return localName;
    }

    /** The local name as a string. */
    public String getNCName()
    {
        return localName == null ? null : localName.toString();
    }

    public String toString()
    {
        return namespace == null ? String.valueOf(localName) : "{" + namespace + "}" + localName;
    }

    public int hashCode()
    {
        return toString().hashCode();
    }

    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (!(o instanceof QName))
            return false;
        QName q = (QName) o;
        return (namespace == null ? q.namespace == null : namespace.equals(q.namespace))
            && (localName == null ? q.localName == null : localName.equals(q.localName));
    }

    public int compareTo(Object o)
    {
        return toString().compareTo(String.valueOf(o));
    }

    private Object readResolve() throws ObjectStreamException
    {
        return create(namespace, localName);
    }
}
