package com.wm.util;

import java.util.regex.Pattern;

/**
 * Matches strings against a pattern in which * stands for any run of characters and ? for any
 * one character; the match is case-insensitive and covers the whole string.
 */
public class StringMatcher
{
    private final String pattern;
    private final Pattern regex;

    public StringMatcher(String pattern)
    {
        this.pattern = pattern == null ? "" : pattern;
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < this.pattern.length(); i++) {
            char c = this.pattern.charAt(i);
            if (c == '*')
                re.append(".*");
            else if (c == '?')
                re.append('.');
            else
                re.append(Pattern.quote(String.valueOf(c)));
        }
        regex = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    public boolean match(String s)
    {
        return s != null && regex.matcher(s).matches();
    }

    public String getPattern()
    {
        return pattern;
    }

    public String toString()
    {
        return pattern;
    }
}
