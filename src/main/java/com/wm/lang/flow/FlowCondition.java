package com.wm.lang.flow;

import com.wm.data.IData;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * The conditions of branch labels and map steps: comparisons (== != &lt; &gt; &lt;= &gt;=) of
 * pipeline values (<code>%path/to/field%</code>), strings, numbers, regular expressions
 * (<code>/re/</code>) and <code>$null</code>, joined with and (&amp;&amp;), or (||), not (!) and
 * parentheses. A pipeline value alone is true when it is there and not null.
 */
public class FlowCondition
{
    /**
     * Stands for a missing or null pipeline value and for $null. It is distinct from Java null so
     * that apply can recognise it.
     */
    private static final Object NULL = new Object();

    private final String text;
    private final IData pipe;
    /**
     * Parse position, advanced as tokens are consumed; one instance serves one evaluation.
     */
    private int pos;

    private FlowCondition(String text, IData pipe)
    {
        this.text = text;
        this.pipe = pipe;
    }

    /** Evaluates a condition against a pipeline. */
    public static boolean evaluate(String condition, IData pipeline) throws FlowException
    {
        // A null or blank condition is true.
        if (condition == null || condition.trim().length() == 0)
            return true;
        FlowCondition c = new FlowCondition(condition, pipeline);
        boolean r = c.or();
        c.skip();
        // Anything left over is an error. For "a b", "a" parses alone and "b" fails at 2.
        if (c.pos < c.text.length())
            throw new FlowException("Unexpected text in condition '" + condition + "' at " + c.pos);
        return r;
    }

    /** Replaces each <code>%path%</code> in a string with the pipeline value there. */
    public static String substitute(String s, IData pipeline)
    {
        if (s == null || s.indexOf('%') < 0)
            return s;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            int a = s.indexOf('%', i);
            int b = a < 0 ? -1 : s.indexOf('%', a + 1);
            // An unpaired % stays as text, so "50% off" is unchanged.
            if (a < 0 || b < 0) {
                sb.append(s.substring(i));
                break;
            }
            sb.append(s, i, a);
            String path = s.substring(a + 1, b);
            // A path that is empty or has a space is not a path. In "100% of %a%", the first % is
            // kept and "%a%" is replaced.
            if (path.length() == 0 || path.indexOf(' ') >= 0) {
                sb.append('%');
                i = a + 1;
                continue;
            }
            Object v = IDataWmPathProcessor.getNode(pipeline, path);
            // A missing value is replaced by nothing.
            if (v != null)
                sb.append(v);
            i = b + 1;
        }
        return sb.toString();
    }

    private void skip()
    {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
    }

    private boolean take(String tok)
    {
        skip();
        if (text.startsWith(tok, pos)) {
            pos += tok.length();
            return true;
        }
        return false;
    }

    private boolean takeWord(String w)
    {
        skip();
        if (text.regionMatches(true, pos, w, 0, w.length())) {
            int end = pos + w.length();
            // Requires a word boundary, so "order" is not read as "or" followed by "der".
            if (end == text.length() || !Character.isLetterOrDigit(text.charAt(end))) {
                pos = end;
                return true;
            }
        }
        return false;
    }

    private boolean or() throws FlowException
    {
        boolean v = and();
        // or binds looser than and, which binds looser than not: "a || b && c" is "a || (b && c)".
        // Both sides are always parsed and evaluated, so an error on the right throws even when
        // the left already decides.
        while (take("||") || takeWord("or")) {
            boolean r = and();
            v = v || r;
        }
        return v;
    }

    private boolean and() throws FlowException
    {
        boolean v = not();
        while (take("&&") || takeWord("and")) {
            boolean r = not();
            v = v && r;
        }
        return v;
    }

    private boolean not() throws FlowException
    {
        skip();
        // A leading "!=" is an error, rather than "!" read as not followed by "=".
        if (text.startsWith("!=", pos))
            throw new FlowException("Unexpected '!=' in condition '" + text + "'");
        if (take("!") || takeWord("not"))
            return !not();
        return compare();
    }

    private boolean compare() throws FlowException
    {
        skip();
        // A parenthesised group stands alone unless an operator follows it. Otherwise parsing
        // rewinds and primary reads the group as a Boolean operand, as in "(%a% || %b%) == false".
        // Errors inside the group throw; they do not cause a rewind.
        if (pos < text.length() && text.charAt(pos) == '(') {
            int save = pos;
            pos++;
            boolean v = or();
            if (take(")")) {
                skip();
                if (!startsOperator())
                    return v;
            }
            pos = save;
        }
        Object left = primary();
        String op = operator();
        // With no operator, the operand's own truth decides.
        if (op == null)
            return truth(left);
        Object right = primary();
        return apply(op, left, right);
    }

    private boolean startsOperator()
    {
        return text.startsWith("==", pos) || text.startsWith("!=", pos) || text.startsWith("<", pos)
            || text.startsWith(">", pos) || (text.startsWith("=", pos));
    }

    private String operator()
    {
        skip();
        // Two-character operators come first, so "<=" is not read as "<" then "=". A single "="
        // means "==".
        String[] ops = { "==", "!=", "<=", ">=", "<", ">", "=" };
        for (String o : ops)
            if (text.startsWith(o, pos)) {
                pos += o.length();
                return o.equals("=") ? "==" : o;
            }
        return null;
    }

    private Object primary() throws FlowException
    {
        skip();
        if (pos >= text.length())
            throw new FlowException("Condition '" + text + "' ends too early");
        char c = text.charAt(pos);
        if (c == '%') {
            // The path is everything up to the next %, spaces included.
            int end = text.indexOf('%', pos + 1);
            if (end < 0)
                throw new FlowException("Unclosed %...% in condition '" + text + "'");
            String path = text.substring(pos + 1, end);
            pos = end + 1;
            IData p = pipe;
            Object v = IDataWmPathProcessor.getNode(p, path);
            return v == null ? NULL : v;
        }
        if (c == '"' || c == '\'') {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (pos < text.length() && text.charAt(pos) != c) {
                // A backslash makes the next character literal. An unterminated string takes the
                // rest of the text.
                if (text.charAt(pos) == '\\' && pos + 1 < text.length())
                    pos++;
                sb.append(text.charAt(pos++));
            }
            pos++;
            return sb.toString();
        }
        if (c == '/') {
            int end = text.indexOf('/', pos + 1);
            // An escaped "\/" does not end the regex; the backslash stays in the pattern.
            while (end > 0 && text.charAt(end - 1) == '\\')
                end = text.indexOf('/', end + 1);
            if (end < 0)
                throw new FlowException("Unclosed regular expression in condition '" + text + "'");
            Pattern p = Pattern.compile(text.substring(pos + 1, end));
            pos = end + 1;
            return p;
        }
        // Reached after compare rewinds; the group's result becomes a Boolean operand.
        if (c == '(') {
            pos++;
            boolean v = or();
            if (!take(")"))
                throw new FlowException("Missing ')' in condition '" + text + "'");
            return Boolean.valueOf(v);
        }
        int start = pos;
        // A bare word ends at whitespace or any of ()=!<>&|, so "abc==1" reads "abc". It is a
        // literal string, not a pipeline lookup.
        while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)) && "()=!<>&|".indexOf(text.charAt(pos)) < 0)
            pos++;
        String word = text.substring(start, pos);
        // $null is case-sensitive; true and false are not.
        if (word.equals("$null"))
            return NULL;
        if (word.equalsIgnoreCase("true"))
            return Boolean.TRUE;
        if (word.equalsIgnoreCase("false"))
            return Boolean.FALSE;
        return word;
    }

    private static boolean truth(Object v)
    {
        if (v == NULL || v == null)
            return false;
        if (v instanceof Boolean)
            return ((Boolean) v).booleanValue();
        // The empty string and "false" (any case) are false. Every other string is true, "0"
        // included.
        if (v instanceof String)
            return !((String) v).equalsIgnoreCase("false") && ((String) v).length() > 0;
        return true;
    }

    private static boolean apply(String op, Object l, Object r)
    {
        // A missing value only supports == and !=, and two missing values are equal. Ordering
        // comparisons are false.
        if (l == NULL || r == NULL) {
            boolean same = (l == NULL) == (r == NULL);
            if (op.equals("=="))
                return same;
            if (op.equals("!="))
                return !same;
            return false;
        }
        // The regex may stand on either side and matches anywhere in the other value. Every
        // operator but != means "matches".
        if (r instanceof Pattern || l instanceof Pattern) {
            Pattern p = (Pattern) (r instanceof Pattern ? r : l);
            Object o = r instanceof Pattern ? l : r;
            boolean m = p.matcher(String.valueOf(o)).find();
            return op.equals("!=") ? !m : m;
        }
        String a = String.valueOf(l);
        String b = String.valueOf(r);
        int cmp;
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        // When both sides are numbers, they compare numerically: "10" > "9", and "1.0" == "1"
        // because compareTo ignores scale. Otherwise the comparison is by string and
        // case-sensitive, and Booleans compare as "true" and "false".
        if (x != null && y != null)
            cmp = x.compareTo(y);
        else
            cmp = a.compareTo(b);
        if (op.equals("=="))
            return cmp == 0;
        if (op.equals("!="))
            return cmp != 0;
        if (op.equals("<"))
            return cmp < 0;
        if (op.equals(">"))
            return cmp > 0;
        if (op.equals("<="))
            return cmp <= 0;
        return cmp >= 0;
    }

    private static BigDecimal num(String s)
    {
        try {
            // The string is trimmed, so " 5 " counts as 5. Exponents such as "1e3" are also
            // accepted.
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
