package com.zallador.g11n.util;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the globalization library's normalizer: folds the compatibility
 * characters of the chosen compatibility classes (Unicode decomposition tags such
 * as "wide", "narrow", "font", "compat") to their plain forms, optionally folds all
 * decimal digits to ASCII, and gives the result composed (mode 1, NFC) or
 * decomposed (mode 0, NFD). A character is folded when it has a compatibility
 * decomposition and its class is chosen; the classes the JDK can't name
 * (super, sub, circle, square, fraction) are told apart by their code ranges.
 */
public class RangedNormalizer
{
    private int mode = 1;
    private boolean foldDigits;
    private final Set<String> classes = new HashSet<String>();

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public void setFoldDigits(boolean foldDigits)
    {
        this.foldDigits = foldDigits;
    }

    public void addCompatClassByName(String name)
    {
        if (name != null) {
            classes.add(name);
        }
    }

    private static String tagOf(int cp)
    {
        if ((cp >= 0x2070 && cp <= 0x207F) || cp == 0x00B9 || cp == 0x00B2 || cp == 0x00B3 || cp == 0x00AA
                || cp == 0x00BA || (cp >= 0x02B0 && cp <= 0x02B8) || (cp >= 0x1D2C && cp <= 0x1D61)) {
            return "super";
        }
        if ((cp >= 0x2080 && cp <= 0x209C) || (cp >= 0x1D62 && cp <= 0x1D6A)) {
            return "sub";
        }
        if ((cp >= 0x2460 && cp <= 0x24FF) || (cp >= 0x3244 && cp <= 0x32FF) || (cp >= 0x1F100 && cp <= 0x1F1FF)) {
            return "circle";
        }
        if ((cp >= 0x3300 && cp <= 0x33FF) || (cp >= 0x1F200 && cp <= 0x1F2FF)) {
            return "square";
        }
        if ((cp >= 0x00BC && cp <= 0x00BE) || (cp >= 0x2150 && cp <= 0x215F) || cp == 0x2189) {
            return "fraction";
        }
        if (cp == 0x00A0 || cp == 0x2007 || cp == 0x202F || cp == 0x2011 || cp == 0x0F0C) {
            return "noBreak";
        }
        if (cp >= 0xFF01 && cp <= 0xFF60 || cp >= 0xFFE0 && cp <= 0xFFE6 || cp == 0x3000) {
            return "wide";
        }
        if (cp >= 0xFF61 && cp <= 0xFFDC || cp >= 0xFFE8 && cp <= 0xFFEE) {
            return "narrow";
        }
        if (cp >= 0xFE50 && cp <= 0xFE6B) {
            return "small";
        }
        if ((cp >= 0xFE10 && cp <= 0xFE19) || (cp >= 0xFE30 && cp <= 0xFE48)) {
            return "vertical";
        }
        if ((cp >= 0x1D400 && cp <= 0x1D7FF) || (cp >= 0x2100 && cp <= 0x214F) || (cp >= 0x1EE00 && cp <= 0x1EEFF)) {
            return "font";
        }
        if (cp >= 0xFB50 && cp <= 0xFDFF || cp >= 0xFE70 && cp <= 0xFEFF) {
            // Arabic presentation forms: isolated, final, initial or medial
            return "arabic";
        }
        return "compat";
    }

    private boolean chosen(int cp)
    {
        String tag = tagOf(cp);
        if ("arabic".equals(tag)) {
            return classes.contains("isolated") || classes.contains("final") || classes.contains("initial")
                    || classes.contains("medial");
        }
        return classes.contains(tag);
    }

    public String normalize(String s)
    {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length();) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (foldDigits && Character.getType(cp) == Character.DECIMAL_DIGIT_NUMBER) {
                int d = Character.digit(cp, 10);
                if (d >= 0) {
                    sb.append((char) ('0' + d));
                    continue;
                }
            }
            String one = new String(Character.toChars(cp));
            String compat = Normalizer.normalize(one, Normalizer.Form.NFKD);
            if (!compat.equals(Normalizer.normalize(one, Normalizer.Form.NFD)) && chosen(cp)) {
                sb.append(compat);
            } else {
                sb.append(one);
            }
        }
        return Normalizer.normalize(sb, mode == 0 ? Normalizer.Form.NFD : Normalizer.Form.NFC);
    }
}
