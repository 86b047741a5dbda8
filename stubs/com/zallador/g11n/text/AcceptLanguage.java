package com.zallador.g11n.text;

/**
 * Stand-in for the globalization library's reader of HTTP Accept-Language values.
 */
public final class AcceptLanguage
{
    private AcceptLanguage()
    {
    }

    /**
     * @return the language range with the highest quality ("*" and q=0 left out; the
     *         first of equal ones), e.g. "da" for "da, en-gb;q=0.8"
     * @throws IllegalArgumentException for null or a value that names no language
     */
    public static String getLanguage(String acceptLanguage)
    {
        if (acceptLanguage == null) {
            throw new IllegalArgumentException("No Accept-Language value");
        }
        String best = null;
        double bestQ = -1;
        for (String part : acceptLanguage.split(",")) {
            String[] p = part.trim().split(";");
            String range = p[0].trim();
            double q = 1.0;
            for (int i = 1; i < p.length; i++) {
                String param = p[i].trim();
                if (param.startsWith("q=")) {
                    try {
                        q = Double.parseDouble(param.substring(2).trim());
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Bad quality in Accept-Language: " + part);
                    }
                }
            }
            if (range.length() == 0 || "*".equals(range) || q <= 0) {
                continue;
            }
            if (!range.matches("[A-Za-z]{1,8}(-[A-Za-z0-9]{1,8})*")) {
                throw new IllegalArgumentException("Bad language range in Accept-Language: " + range);
            }
            if (q > bestQ) {
                best = range;
                bestQ = q;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException("No language in Accept-Language: " + acceptLanguage);
        }
        return best;
    }
}
