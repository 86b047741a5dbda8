package com.wm.lang.ns.search;

/**
 * A hit or change in the trigger of a node.
 */
public class TriggerBody extends ItemLocation
{
    public String getName()
    {
        return "trigger";
    }
}
