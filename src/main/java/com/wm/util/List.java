package com.wm.util;

import java.util.Vector;

/**
 * A growable list of objects (a Vector).
 */
public class List extends Vector
{
    /**
     * Fixed so that lists serialized by one build can be read by another.
     */
    private static final long serialVersionUID = 1L;

    public List()
    {
        super();
    }

    /**
     * capacity is only the initial size of the backing array, not a limit.
     */
    public List(int capacity)
    {
        super(capacity);
    }
}
