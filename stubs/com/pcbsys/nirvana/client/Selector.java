package com.pcbsys.nirvana.client;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.pcbsys.nirvana.base.nHeader;

/**
 * Stand-in helper: a subscription filter in the SQL-92 subset of JMS message selectors, over an
 * event's properties and the JMS header fields (JMSPriority, JMSTimestamp, JMSMessageID,
 * JMSCorrelationID, JMSDeliveryMode). It has comparisons, arithmetic, AND/OR/NOT, LIKE (with
 * ESCAPE), IN, BETWEEN and IS [NOT] NULL; an unknown value (null) does not match.
 */
final class Selector {

    private interface Expr {
        Object eval(nConsumeEvent e);
    }

    private final String text;
    private final List<String> tokens = new ArrayList<String>();
    private int pos;
    private final Expr root;

    private Selector(String text) throws nIllegalArgumentException {
        this.text = text;
        tokenize();
        root = or();
        if (pos != tokens.size()) {
            throw bad("unexpected " + tokens.get(pos));
        }
    }

    /** The selector of the text, or null for an empty filter. */
    static Selector parse(String text) throws nIllegalArgumentException {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        return new Selector(text);
    }

    boolean matches(nConsumeEvent e) {
        return Boolean.TRUE.equals(root.eval(e));
    }

    private nIllegalArgumentException bad(String what) {
        return new nIllegalArgumentException("Invalid filter \"" + text + "\": " + what);
    }

    private void tokenize() throws nIllegalArgumentException {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (true) {
                    if (i >= text.length()) {
                        throw bad("unterminated string");
                    }
                    char d = text.charAt(i++);
                    if (d == '\'') {
                        if (i < text.length() && text.charAt(i) == '\'') {
                            sb.append('\'');
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        sb.append(d);
                    }
                }
                tokens.add(sb.toString());
            } else if (Character.isJavaIdentifierStart(c)) {
                int j = i;
                while (j < text.length() && (Character.isJavaIdentifierPart(text.charAt(j)) || text.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(text.substring(i, j));
                i = j;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1)))) {
                int j = i;
                while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '.'
                        || ((text.charAt(j) == '+' || text.charAt(j) == '-')
                        && (text.charAt(j - 1) == 'e' || text.charAt(j - 1) == 'E')))) {
                    j++;
                }
                tokens.add(text.substring(i, j));
                i = j;
            } else if (text.startsWith("<>", i) || text.startsWith("<=", i) || text.startsWith(">=", i)) {
                tokens.add(text.substring(i, i + 2));
                i += 2;
            } else if ("=<>+-*/(),".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else {
                throw bad("unexpected character " + c);
            }
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private boolean accept(String word) {
        String t = peek();
        if (t != null && !t.startsWith("'") && t.equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) throws nIllegalArgumentException {
        if (!accept(word)) {
            throw bad("expected " + word);
        }
    }

    private Expr or() throws nIllegalArgumentException {
        Expr left = and();
        while (accept("OR")) {
            final Expr l = left;
            final Expr r = and();
            left = e -> {
                Object a = l.eval(e);
                if (Boolean.TRUE.equals(a)) {
                    return true;
                }
                Object b = r.eval(e);
                if (Boolean.TRUE.equals(b)) {
                    return true;
                }
                return a == null || b == null ? null : false;
            };
        }
        return left;
    }

    private Expr and() throws nIllegalArgumentException {
        Expr left = not();
        while (accept("AND")) {
            final Expr l = left;
            final Expr r = not();
            left = e -> {
                Object a = l.eval(e);
                if (Boolean.FALSE.equals(a)) {
                    return false;
                }
                Object b = r.eval(e);
                if (Boolean.FALSE.equals(b)) {
                    return false;
                }
                return a == null || b == null ? null : true;
            };
        }
        return left;
    }

    private Expr not() throws nIllegalArgumentException {
        if (accept("NOT")) {
            final Expr x = not();
            return e -> {
                Object v = x.eval(e);
                return v instanceof Boolean ? !(Boolean) v : null;
            };
        }
        return predicate();
    }

    private Expr predicate() throws nIllegalArgumentException {
        final Expr left = sum();
        boolean negate = accept("NOT");
        if (accept("LIKE")) {
            String p = peek();
            if (p == null || !p.startsWith("'")) {
                throw bad("LIKE needs a string");
            }
            pos++;
            Character esc = null;
            if (accept("ESCAPE")) {
                String s = peek();
                if (s == null || s.length() != 2 || !s.startsWith("'")) {
                    throw bad("ESCAPE needs one character");
                }
                pos++;
                esc = s.charAt(1);
            }
            final Pattern re = like(p.substring(1), esc);
            return negated(negate, e -> {
                Object v = left.eval(e);
                return v instanceof String ? re.matcher((String) v).matches() : null;
            });
        }
        if (accept("IN")) {
            expect("(");
            final List<String> values = new ArrayList<String>();
            do {
                String s = peek();
                if (s == null || !s.startsWith("'")) {
                    throw bad("IN needs strings");
                }
                pos++;
                values.add(s.substring(1));
            } while (accept(","));
            expect(")");
            return negated(negate, e -> {
                Object v = left.eval(e);
                return v instanceof String ? values.contains(v) : null;
            });
        }
        if (accept("BETWEEN")) {
            final Expr low = sum();
            expect("AND");
            final Expr high = sum();
            return negated(negate, e -> {
                Object v = left.eval(e);
                Object a = compare(v, low.eval(e));
                Object b = compare(v, high.eval(e));
                return a == null || b == null ? null : (Integer) a >= 0 && (Integer) b <= 0;
            });
        }
        if (negate) {
            throw bad("NOT must be followed by LIKE, IN or BETWEEN here");
        }
        if (accept("IS")) {
            final boolean not = accept("NOT");
            expect("NULL");
            return e -> (left.eval(e) == null) != not;
        }
        String op = peek();
        if (op != null && ("=".equals(op) || "<>".equals(op) || "<".equals(op) || ">".equals(op)
                || "<=".equals(op) || ">=".equals(op))) {
            pos++;
            final Expr right = sum();
            final String o = op;
            return e -> {
                Object a = left.eval(e);
                Object b = right.eval(e);
                if (a == null || b == null) {
                    return null;
                }
                if ("=".equals(o) || "<>".equals(o)) {
                    boolean eq = a instanceof Number && b instanceof Number
                            ? ((Number) a).doubleValue() == ((Number) b).doubleValue() : a.equals(b);
                    // A comparison of unlike types gives unknown (null) here, where JMS selectors
                    // make it false, so NOT of such a comparison does not match here either.
                    if (!eq && !(a instanceof Number && b instanceof Number) && a.getClass() != b.getClass()) {
                        return null;
                    }
                    return "=".equals(o) == eq;
                }
                Object c = compare(a, b);
                if (c == null) {
                    return null;
                }
                int r = (Integer) c;
                return "<".equals(o) ? r < 0 : ">".equals(o) ? r > 0 : "<=".equals(o) ? r <= 0 : r >= 0;
            };
        }
        return left;
    }

    private static Expr negated(boolean negate, final Expr x) {
        if (!negate) {
            return x;
        }
        return e -> {
            Object v = x.eval(e);
            return v instanceof Boolean ? !(Boolean) v : null;
        };
    }

    private static Object compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String && b instanceof String) {
            // Strings are ordered here by compareTo, so <, >, <=, >= and BETWEEN work on them,
            // while JMS selectors allow only = and <> on strings.
            return ((String) a).compareTo((String) b);
        }
        return null;
    }

    private static Pattern like(String p, Character esc) {
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            if (esc != null && c == esc && i + 1 < p.length()) {
                re.append(Pattern.quote(String.valueOf(p.charAt(++i))));
            } else if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL);
    }

    private Expr sum() throws nIllegalArgumentException {
        Expr left = product();
        while ("+".equals(peek()) || "-".equals(peek())) {
            final boolean plus = "+".equals(tokens.get(pos++));
            final Expr l = left;
            final Expr r = product();
            left = e -> arith(l.eval(e), r.eval(e), plus ? '+' : '-');
        }
        return left;
    }

    private Expr product() throws nIllegalArgumentException {
        Expr left = unary();
        while ("*".equals(peek()) || "/".equals(peek())) {
            final char op = tokens.get(pos++).charAt(0);
            final Expr l = left;
            final Expr r = unary();
            left = e -> arith(l.eval(e), r.eval(e), op);
        }
        return left;
    }

    private static Object arith(Object a, Object b, char op) {
        if (!(a instanceof Number) || !(b instanceof Number)) {
            return null;
        }
        boolean integral = !(a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float);
        if (integral && op != '/') {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            return op == '+' ? x + y : op == '-' ? x - y : x * y;
        }
        double x = ((Number) a).doubleValue();
        double y = ((Number) b).doubleValue();
        return op == '+' ? x + y : op == '-' ? x - y : op == '*' ? x * y : x / y;
    }

    private Expr unary() throws nIllegalArgumentException {
        if (accept("-")) {
            final Expr x = unary();
            return e -> arith(0L, x.eval(e), '-');
        }
        if (accept("+")) {
            return unary();
        }
        return primary();
    }

    private Expr primary() throws nIllegalArgumentException {
        String t = peek();
        if (t == null) {
            throw bad("unexpected end");
        }
        pos++;
        if ("(".equals(t)) {
            Expr x = or();
            expect(")");
            return x;
        }
        if (t.startsWith("'")) {
            final String s = t.substring(1);
            return e -> s;
        }
        if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.') {
            final Object n;
            try {
                String u = t.toUpperCase();
                if (u.endsWith("L")) {
                    n = Long.parseLong(t.substring(0, t.length() - 1));
                } else if (u.contains(".") || u.contains("E") || u.endsWith("F") || u.endsWith("D")) {
                    n = Double.parseDouble(t);
                } else {
                    n = Long.parseLong(t);
                }
            } catch (NumberFormatException nfe) {
                throw bad("bad number " + t);
            }
            return e -> n;
        }
        if (t.equalsIgnoreCase("TRUE")) {
            return e -> true;
        }
        if (t.equalsIgnoreCase("FALSE")) {
            return e -> false;
        }
        if (t.length() == 1 && "=<>+-*/(),".contains(t)) {
            throw bad("unexpected " + t);
        }
        final String name = t;
        return e -> value(e, name);
    }

    private static Object value(nConsumeEvent e, String name) {
        nHeader h = e.getHeader();
        switch (name) {
            case "JMSPriority":
                return (long) h.getPriority();
            case "JMSTimestamp":
                return h.getTimestamp();
            case "JMSDeliveryMode":
                return e.isPersistant() ? "PERSISTENT" : "NON_PERSISTENT";
            case "JMSMessageID":
                return h.getMessageId() == null ? null : new String(h.getMessageId(), StandardCharsets.UTF_8);
            case "JMSCorrelationID":
                return h.getCorrelationId() == null ? null : new String(h.getCorrelationId(), StandardCharsets.UTF_8);
            default:
                break;
        }
        nEventProperties p = e.getProperties();
        Object v = p == null ? null : p.get(name);
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Float) {
            return ((Float) v).doubleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v instanceof byte[] ? null : v;
    }
}
