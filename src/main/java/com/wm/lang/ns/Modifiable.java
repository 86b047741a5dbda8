package com.wm.lang.ns;

/**
 * A node that can say whether it may be changed (one made from an outside definition may not).
 */
public interface Modifiable
{
    /**
     * False means the node is to be left as it is.
     */
    public boolean isModifiable();
}
