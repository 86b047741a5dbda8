package com.wm.lang.ns.search;

/**
 * A hit or change in the document of a node.
 */
public class DocBody extends ItemLocation
{
    public String getName()
    {
        // Printed by toString, so it appears in an Item's text.
        return "document";
    }
}
