package com.wm.data;

/**
 * Builders of XML data documents.
 */
public class XmlData
{
    /** A document holding the element value under its tag, for use under a XmlDataSubstitutionTag. */
    public static IData createSubstitution(XmlDataElementTag tag, Object value)
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        // The document always has exactly one entry; a null tag gives a null key.
        c.insertAfter(tag == null ? null : tag.getName(), value);
        c.destroy();
        return d;
    }
}
