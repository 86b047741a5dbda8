package com.wm.lang.ns.search;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text changes for refactoring.
 */
public class SearchUtil
{
    /**
     * Replaces a field name in an expression or path: every occurrence of the old name that
     * stands as a whole name (not part of a longer name) becomes the new name.
     */
    public static String replaceStringInExpression(String expression, String oldString, String newString)
    {
        // Null input, a null or empty old name, or a null new name returns the expression
        // unchanged.
        if (expression == null || oldString == null || oldString.length() == 0 || newString == null)
            return expression;
        // No word character, $, ., : or - may come before the name, and no word character, $ or -
        // after it. A dot may follow, so in "a.b" the "a" is replaced, but in "x.a" or "ab" it is
        // not.
        Pattern p = Pattern.compile("(?<![\\w$.:-])" + Pattern.quote(oldString) + "(?![\\w$-])");
        Matcher m = p.matcher(expression);
        // quoteReplacement makes $ and \ in the new name literal.
        return m.replaceAll(Matcher.quoteReplacement(newString));
    }
}
