package com.wm.util.data;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.Arrays;

/**
 * Compares data by content.
 */
public class Objects {

    private Objects() {
    }

    /**
     * True when both documents hold the same keys in the same order with equal values; nested
     * documents and arrays are compared the same way.
     */
    public static boolean dataCompare(IData a, IData b) {
        // The same reference, including both null, is equal.
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        IDataCursor ca = a.getCursor();
        IDataCursor cb = b.getCursor();
        try {
            while (true) {
                boolean na = ca.next();
                boolean nb = cb.next();
                // One document ran out of entries before the other, so their sizes differ.
                if (na != nb)
                    return false;
                if (!na)
                    return true;
                String ka = ca.getKey();
                String kb = cb.getKey();
                // Keys are matched by position, so the same entries in another order compare
                // unequal.
                if (ka == null ? kb != null : !ka.equals(kb))
                    return false;
                if (!valueCompare(ca.getValue(), cb.getValue()))
                    return false;
            }
        } finally {
            // Both cursors are destroyed on every return path.
            ca.destroy();
            cb.destroy();
        }
    }

    private static boolean valueCompare(Object x, Object y) {
        if (x == y)
            return true;
        if (x == null || y == null)
            return false;
        if (x instanceof IData && y instanceof IData)
            return dataCompare((IData) x, (IData) y);
        // Arrays match element by element, so documents held inside arrays are compared by content
        // too.
        if (x instanceof Object[] && y instanceof Object[]) {
            Object[] ax = (Object[]) x;
            Object[] ay = (Object[]) y;
            if (ax.length != ay.length)
                return false;
            for (int i = 0; i < ax.length; i++) {
                if (!valueCompare(ax[i], ay[i]))
                    return false;
            }
            return true;
        }
        // byte[] is not an Object[], and its equals is identity, so it is compared here by
        // content.
        if (x instanceof byte[] && y instanceof byte[])
            return Arrays.equals((byte[]) x, (byte[]) y);
        // Other primitive arrays reach equals and match only when they are the same array.
        return x.equals(y);
    }
}
