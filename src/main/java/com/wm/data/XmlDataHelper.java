package com.wm.data;

/**
 * Helpers for XML data documents. An element or attribute is named "ncName" or
 * "ncName#namespaceURI"; an element with attributes is a document holding its attributes under
 * "*attributes" and, for simple content, its text under "*simple".
 */
public class XmlDataHelper
{
    public static final String ATTRIBUTES = "*attributes";
    public static final String SIMPLE = "*simple";

    /** The local part of a name: what comes before '#'. */
    public static String getNCName(String name)
    {
        if (name == null)
            return null;
        int x = name.indexOf('#');
        // Cuts at the first '#': "a#b#c" gives "a"; a name without '#' is returned whole.
        return x < 0 ? name : name.substring(0, x);
    }

    /** The namespace of a name: what comes after '#', "" for none. */
    public static String getXmlNamespace(String name)
    {
        if (name == null)
            return "";
        int x = name.indexOf('#');
        // "a#urn:x" gives "urn:x"; a trailing '#' gives "".
        return x < 0 ? "" : name.substring(x + 1);
    }

    /** The namespace of a name, null for none. */
    public static String getXmlNamespaceNull(String name)
    {
        String ns = getXmlNamespace(name);
        return ns.length() == 0 ? null : ns;
    }

    /**
     * Text content with attributes: the text itself when there are none; else a document of the
     * attributes and the text under "*simple". With separate set, the attributes are one
     * "*attributes" document; else each is its own "@name" entry.
     */
    public static Object createSimpleContent(String text, IData attribs, boolean separate)
    {
        // The text is returned bare only when separate is set; with separate false it is always
        // wrapped, even with no attributes: ("x", null, false) gives a document holding only
        // *simple = "x".
        if (attribs == null && separate)
            return text;
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        addAttributes(c, attribs, separate);
        c.insertAfter(SIMPLE, text);
        c.destroy();
        return d;
    }

    /**
     * Element content with attributes: the content itself when there are none; else a document
     * of the attributes (as in createSimpleContent) followed by the content's entries.
     */
    public static IData createComplexContent(IData content, IData attribs, boolean separate)
    {
        // The content itself is returned, not a copy, and may be null.
        if (attribs == null)
            return content;
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        // Attributes come before the content's entries.
        addAttributes(c, attribs, separate);
        if (content != null) {
            IDataCursor s = content.getCursor();
            while (s.next())
                c.insertAfter(s.getKey(), s.getValue());
            s.destroy();
        }
        c.destroy();
        return d;
    }

    private static void addAttributes(IDataCursor c, IData attribs, boolean separate)
    {
        if (attribs == null)
            return;
        if (separate) {
            // The attributes document is stored itself, not copied.
            c.insertAfter(ATTRIBUTES, attribs);
            return;
        }
        IDataCursor a = attribs.getCursor();
        while (a.next())
            c.insertAfter("@" + a.getKey(), a.getValue());
        a.destroy();
    }
}
