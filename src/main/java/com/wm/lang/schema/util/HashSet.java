package com.wm.lang.schema.util;

import java.util.LinkedHashSet;

/**
 * An insertion-ordered set, as the schema classes hand out type hierarchies.
 */
public class HashSet extends LinkedHashSet<Object>
{
    private static final long serialVersionUID = 1L;

    /**
     * Iterates in insertion order, unlike java.util.HashSet.
     */
    public HashSet()
    {
        super();
    }
}
