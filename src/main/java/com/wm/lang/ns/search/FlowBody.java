package com.wm.lang.ns.search;

/**
 * A hit or change in the flow of a node.
 */
public class FlowBody extends ItemLocation
{
    public String getName()
    {
        // Printed by toString, so it appears in an Item's text.
        return "flow";
    }
}
