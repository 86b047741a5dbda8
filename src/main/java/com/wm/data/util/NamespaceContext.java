package com.wm.data.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;

/**
 * The namespace declarations in scope while XML is read or written: a stack of scopes, each the
 * declarations (prefix to URI; "" for the default namespace) of one element, pushed and popped
 * under the element's id. A declaration's value may be a String[] when one document describes
 * repeated elements; its first entry is used.
 */
public class NamespaceContext
{
    /**
     * Each scope is {declarations, Integer id}, innermost last.
     */
    private final ArrayList<Object[]> scopes = new ArrayList<Object[]>();

    public NamespaceContext()
    {
    }

    /** Opens a scope for the element with the given id (declarations may be null). */
    public void push(IData declarations, int id)
    {
        // Ids are not checked for uniqueness; pop closes the innermost scope with the id.
        scopes.add(new Object[] { declarations, Integer.valueOf(id) });
    }

    /** Closes the scope of the element with the given id and any opened after it. */
    public void pop(int id)
    {
        // Searches from the innermost scope; an unknown id leaves the stack unchanged. With ids 1,
        // 2, 3 open, pop(2) leaves only 1.
        for (int i = scopes.size() - 1; i >= 0; i--) {
            if (((Integer) scopes.get(i)[1]).intValue() == id) {
                while (scopes.size() > i)
                    scopes.remove(scopes.size() - 1);
                return;
            }
        }
    }

    /** The URI the prefix stands for in the current scope, or null. */
    public String getNSForPrefix(String prefix)
    {
        // A null prefix means the default namespace.
        if (prefix == null)
            prefix = "";
        // The xml prefix always maps to this URI, whatever the scopes declare.
        if (prefix.equals("xml"))
            return "http://www.w3.org/XML/1998/namespace";
        // Innermost first, so inner declarations hide outer ones; scopes without declarations are
        // skipped.
        for (int i = scopes.size() - 1; i >= 0; i--) {
            IData d = (IData) scopes.get(i)[0];
            if (d == null)
                continue;
            IDataCursor c = d.getCursor();
            try {
                // The first entry for a prefix wins. When its value holds no URI the result is
                // null; the search does not go on outward.
                if (c.first(prefix))
                    return uri(c.getValue());
            } finally {
                c.destroy();
            }
        }
        return null;
    }

    /**
     * A prefix that stands for the URI in the current scope (not hidden by an inner declaration),
     * or null. The empty (default) prefix is returned only when allowDefault is set.
     */
    public String getPrefixForNS(String uri, boolean allowDefault)
    {
        if (uri == null)
            return null;
        // This URI always gives "xml".
        if (uri.equals("http://www.w3.org/XML/1998/namespace"))
            return "xml";
        for (int i = scopes.size() - 1; i >= 0; i--) {
            IData d = (IData) scopes.get(i)[0];
            if (d == null)
                continue;
            IDataCursor c = d.getCursor();
            try {
                while (c.next()) {
                    String p = c.getKey();
                    // Entries with a null key are skipped.
                    if (p == null || !uri.equals(uri(c.getValue())))
                        continue;
                    if (p.length() == 0 && !allowDefault)
                        continue;
                    // The prefix must still resolve to this URI from the innermost scope: with p
                    // to urn:a outside and p to urn:b inside, a lookup of urn:a passes over p.
                    if (uri.equals(getNSForPrefix(p)))
                        return p;
                }
            } finally {
                c.destroy();
            }
        }
        return null;
    }

    private static String uri(Object v)
    {
        if (v instanceof String)
            return (String) v;
        // The first non-null element; an empty or all-null array gives null.
        if (v instanceof String[]) {
            String[] a = (String[]) v;
            for (int i = 0; i < a.length; i++)
                if (a[i] != null)
                    return a[i];
        }
        return null;
    }
}
