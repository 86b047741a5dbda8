package com.wm.data;

/**
 * The tag of an element in XML data: its name ("ncName" or "ncName#namespaceURI").
 */
public class XmlDataElementTag
{
    private final String name;

    public XmlDataElementTag(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    /**
     * The raw name, so it can serve directly as a key.
     */
    public String toString()
    {
        return name;
    }
}
