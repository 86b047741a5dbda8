package com.wm.lang.ns.search;

/**
 * Where in a node a search hit or a refactoring change is: the node's input or output
 * signature, a flow's body, a document type's body or a trigger's body.
 */
public abstract class ItemLocation
{
    /**
     * The short name of the location. toString returns it.
     */
    public abstract String getName();

    public String toString()
    {
        return getName();
    }
}
