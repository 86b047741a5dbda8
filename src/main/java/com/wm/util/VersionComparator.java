package com.wm.util;

import java.util.Comparator;

/**
 * Orders version strings such as "1.10.2" by their dot-separated parts, numerically where both
 * parts are numbers and as text otherwise; missing parts count as 0.
 */
public class VersionComparator implements Comparator<String>
{
    public int compare(String a, String b)
    {
        if (a == null)
            return b == null ? 0 : -1;
        if (b == null)
            return 1;
        // Each part is trimmed, so " 1. 2" compares equal to "1.2".
        String[] pa = a.trim().split("[.]");
        String[] pb = b.trim().split("[.]");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            // A missing part counts as "0", so "1.2" equals "1.2.0".
            String x = i < pa.length ? pa[i].trim() : "0";
            String y = i < pb.length ? pb[i].trim() : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException e) {
                // If either part is not a number, the two parts are compared as text, so "10a"
                // sorts before "9a".
                c = x.compareTo(y);
            }
            if (c != 0)
                return c < 0 ? -1 : 1;
        }
        return 0;
    }
}
