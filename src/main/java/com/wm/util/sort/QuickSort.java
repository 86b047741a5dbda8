package com.wm.util.sort;

/**
 * Sorts arrays in place with the quicksort algorithm: strings in their natural order (nulls
 * first), Sortables by their compareTo.
 */
public class QuickSort {

    private QuickSort() {
    }

    private interface Order {
        int compare(Object a, Object b);
    }

    private static final Order STRINGS = new Order() {
        public int compare(Object a, Object b) {
            if (a == null)
                return b == null ? 0 : -1;
            if (b == null)
                return 1;
            return ((String) a).compareTo((String) b);
        }
    };

    private static final Order SORTABLES = new Order() {
        public int compare(Object a, Object b) {
            if (a == null)
                return b == null ? 0 : -1;
            if (b == null)
                return 1;
            // Only non-null values reach compareTo, because nulls are ordered before it is called.
            return ((Sortable) a).compareTo(b);
        }
    };

    /** Sorts the array and returns it. */
    public static String[] sort(String[] a) {
        if (a != null)
            sort(a, 0, a.length - 1, STRINGS);
        return a;
    }

    /** Sorts the array and returns it. */
    public static Sortable[] sort(Sortable[] a) {
        if (a != null)
            sort(a, 0, a.length - 1, SORTABLES);
        return a;
    }

    private static void sort(Object[] a, int lo, int hi, Order order) {
        while (lo < hi) {
            // >>> gives the midpoint even when lo + hi overflows int. The pivot is copied because
            // swaps move its slot.
            Object pivot = a[(lo + hi) >>> 1];
            int i = lo;
            int j = hi;
            while (i <= j) {
                // Both scans stop at an element equal to the pivot, which stays inside the range,
                // so i and j never leave lo..hi.
                while (order.compare(a[i], pivot) < 0)
                    i++;
                while (order.compare(a[j], pivot) > 0)
                    j--;
                // Elements equal to the pivot are swapped too. This splits long runs of duplicates
                // evenly between the two parts.
                if (i <= j) {
                    Object t = a[i];
                    a[i] = a[j];
                    a[j] = t;
                    i++;
                    j--;
                }
            }
            // recurse into the smaller part, loop on the larger
            if (j - lo < hi - i) {
                // Recursing only into the smaller part keeps the stack depth near log2 of the
                // length.
                sort(a, lo, j, order);
                lo = i;
            } else {
                sort(a, i, hi, order);
                hi = j;
            }
        }
    }
}
