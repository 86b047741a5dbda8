package com.wm.lang.ns;

/**
 * A package of the namespace: the unit nodes are loaded from, enabled and disabled in.
 */
public abstract class NSPackage
{
    protected String name;

    /**
     * The name is kept as given; getName and toString both return it, null included.
     */
    protected NSPackage(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String toString()
    {
        return name;
    }
}
