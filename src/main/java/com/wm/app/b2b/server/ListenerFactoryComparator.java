package com.wm.app.b2b.server;

import java.util.Comparator;

/**
 * ListenerFactoryComparator implements the Comparator interface for the
 * purpose of comparing two ListenerFactory objects by their key in reverse
 * order. For example, if
 *
 * comp.compare(f1, f2) < 0
 *
 * then the key for f1 is greater than the key for f2.
 *
 * @see com.wm.app.b2b.server.ListenerFactory
 */

class ListenerFactoryComparator implements Comparator {

    /**
     * Compares two ListenerFactory objects by their key member in reverse natural order
     *
     * @param o1 a ListenerFactory object
     * @param o2 a ListenerFactory object
     * @return 0 if (o1.key == o2.key) or the objects are not factories; >0 if (o1.key < o2.key); <0 if (o1.key > o2.key)
     */
    @Override
    public int compare(Object o1, Object o2) {
        try {
            // Negating compareTo gives descending key order. Keys are not checked for null.
            return ((ListenerFactory) o1).getKey().compareTo(((ListenerFactory) o2).getKey()) * -1;
        } catch (ClassCastException cce) {
            // Non-factory objects compare as equal, so they keep their order in the stable sort.
            return 0;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Always false, so this comparator never counts as equal to another, not even itself.
        return false;
    }

} // end class ListenerFactoryComparator
