package com.wm.lang.ns.search;

/**
 * A hit or change in the input of a node.
 */
public class Input extends ItemLocation
{
    public String getName()
    {
        // Printed by toString, so it appears in an Item's text.
        return "input";
    }
}
