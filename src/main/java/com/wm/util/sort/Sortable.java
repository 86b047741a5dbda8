package com.wm.util.sort;

/**
 * An object QuickSort can order: compareTo gives a negative number, zero or a positive number as
 * this object comes before, with or after the other.
 */
public interface Sortable {

    /**
     * QuickSort never passes null here and sorts nulls first itself.
     */
    public int compareTo(Object other);
}
