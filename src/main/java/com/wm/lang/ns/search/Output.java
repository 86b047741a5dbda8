package com.wm.lang.ns.search;

/**
 * A hit or change in the output of a node.
 */
public class Output extends ItemLocation
{
    public String getName()
    {
        // Printed by toString, so it appears in an Item's text.
        return "output";
    }
}
