package com.wm.data;

/**
 * The key under which XML data holds an element that stands in for the head of a substitution
 * group: "*substitution:" and the head's tag. Being a "*" name, it opens no element of its own;
 * its value holds the actual element (see XmlData.createSubstitution).
 */
public class XmlDataSubstitutionTag
{
    public static final String PREFIX = "*substitution:";

    private final XmlDataElementTag head;

    public XmlDataSubstitutionTag(XmlDataElementTag head)
    {
        this.head = head;
    }

    public XmlDataElementTag getHead()
    {
        return head;
    }

    public String toString()
    {
        // A null head gives just the prefix; head "item#urn:a" gives "*substitution:item#urn:a".
        return PREFIX + (head == null ? "" : head.getName());
    }
}
