package com.wm.msg;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A condition on the content of a message, written as text: comparisons of document fields
 * with values, joined with and/or/not, e.g.
 * <pre>  %order/total% &gt; 100 &amp;&amp; (%order/region% == "EU" || !%order/rush%)</pre>
 * A field is named between percent signs by its path, '/' between the levels and [n] for an
 * element of an array. Values are text in quotes, numbers, true, false and null. The operators
 * are == != &lt; &lt;= &gt; &gt;= (numbers compare as numbers, other text with the collation of
 * the given locale), &amp;&amp; (or "and"), || (or "or") and ! (or "not"); a field alone is true
 * when it is present and not false or empty. An empty filter matches every message.
 * <p>
 * The text may also carry hints, {hint:Name=value}, which take no part in the matching (see
 * processHint).
 */
public class Filter implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Group 1 is the hint name (up to '='), group 2 its value (up to '}'):
	 * "{hint:IncludeDeliver=true}" gives "IncludeDeliver" and "true".
	 */
	private static final Pattern HINT = Pattern.compile("\\{hint:([^=}]+)=([^}]*)\\}");

	private String source;

	public Filter(String source) {
		this.source = source;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/** True when the filter text carries the hint with the same name and value (any case). */
	public boolean processHint(Hint hint) {
		if (source == null || hint == null) {
			return false;
		}
		Matcher m = HINT.matcher(source);
		while (m.find()) {
			// Both sides are trimmed and compared ignoring case, so "{hint: includedeliver =
			// TRUE}" matches Hint.IncludeDeliver_TRUE.
			if (m.group(1).trim().equalsIgnoreCase(hint.getName())
					&& m.group(2).trim().equalsIgnoreCase(hint.getValue())) {
				return true;
			}
		}
		return false;
	}

	/** The filter text without its hints. */
	String getExpression() {
		// Hints are cut out before parsing, so "{hint:A=b} %x% == 1" is evaluated as "%x% == 1". A
		// null source gives "".
		return (source == null) ? "" : HINT.matcher(source).replaceAll("").trim();
	}

	/**
	 * True when the data (an IData document) satisfies the filter.
	 *
	 * @throws IllegalArgumentException when the filter text is not a valid expression
	 */
	public boolean match(Object data, Locale locale) {
		String expr = getExpression();
		// An empty expression, including one made only of hints, matches every message and is
		// never parsed.
		if (expr.length() == 0) {
			return true;
		}
		// A new parser per call, since the parser keeps its read position. A null locale falls
		// back to the JVM default.
		Parser p = new Parser(expr, data, locale == null ? Locale.getDefault() : locale);
		Object v = p.parseOr();
		// Text left after a full expression is an error, not ignored: "a b" and "%x% < 1 < 2" both
		// fail here.
		p.expectEnd();
		return truth(v);
	}

	public boolean equals(Object o) {
		if (!(o instanceof Filter)) {
			return false;
		}
		String a = getExpression();
		String b = ((Filter) o).getExpression();
		// The hints must also agree, in order, after trimming and lowering their case.
		return a.equals(b) && hintsOf(source).equals(hintsOf(((Filter) o).source));
	}

	/**
	 * Hashing the expression alone stays consistent with equals, since equal filters always have
	 * equal expressions.
	 */
	public int hashCode() {
		return getExpression().hashCode();
	}

	public String toString() {
		return source == null ? "" : source;
	}

	private static List<String> hintsOf(String s) {
		List<String> l = new ArrayList<String>();
		if (s != null) {
			Matcher m = HINT.matcher(s);
			while (m.find()) {
				l.add(m.group(1).trim().toLowerCase() + "=" + m.group(2).trim().toLowerCase());
			}
		}
		return l;
	}

	/**
	 * Null is false, a Boolean is its value, and anything else is true unless its text is empty or
	 * "false" in any case. "0" is true.
	 */
	static boolean truth(Object v) {
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		String s = v.toString();
		return s.length() > 0 && !"false".equalsIgnoreCase(s);
	}

	/** Looks a '/'-separated path, with [n] for array elements, up in an IData. */
	static Object lookup(Object data, String path) {
		Object cur = data;
		// Empty parts, from a leading, trailing or doubled '/', are skipped, so "/a//b/" reads as
		// "a/b".
		for (String part : path.split("/")) {
			if (part.length() == 0) {
				continue;
			}
			int index = -1;
			int br = part.indexOf('[');
			String key = part;
			// "items[2]" gives key "items" and index 2. A part not ending in ']' or starting with
			// '[' is taken whole as the key.
			if (br > 0 && part.endsWith("]")) {
				try {
					index = Integer.parseInt(part.substring(br + 1, part.length() - 1).trim());
				} catch (NumberFormatException e) {
					return null;
				}
				key = part.substring(0, br);
			}
			// Every step needs an IData to look into; a path that goes past a leaf value gives
			// null.
			if (!(cur instanceof IData)) {
				return null;
			}
			IDataCursor c = ((IData) cur).getCursor();
			try {
				cur = c.first(key) ? c.getValue() : null;
			} finally {
				c.destroy();
			}
			if (index >= 0) {
				// An index past the end, or an index on a value that is not an array, gives null.
				if (cur instanceof Object[] && index < ((Object[]) cur).length) {
					cur = ((Object[]) cur)[index];
				} else {
					return null;
				}
			}
		}
		return cur;
	}

	/** A recursive descent evaluator of the filter language. */
	private static final class Parser {
		private final String s;
		private final Object data;
		private final Collator collator;
		private int pos;

		Parser(String s, Object data, Locale locale) {
			this.s = s;
			this.data = data;
			this.collator = Collator.getInstance(locale);
		}

		/**
		 * Precedence from low to high is or, and, not, comparison. Both sides are always parsed,
		 * so text errors on the right are reported even when the left side decides.
		 */
		Object parseOr() {
			Object left = parseAnd();
			while (accept("||") || acceptWord("or")) {
				Object right = parseAnd();
				left = Boolean.valueOf(truth(left) || truth(right));
			}
			return left;
		}

		Object parseAnd() {
			Object left = parseNot();
			while (accept("&&") || acceptWord("and")) {
				Object right = parseNot();
				left = Boolean.valueOf(truth(left) && truth(right));
			}
			return left;
		}

		Object parseNot() {
			skip();
			// A '!' that starts "!=" is not negation. The recursion allows "not not %x%" and
			// "!!%x%".
			if ((peek("!") && !peek("!=")) || peekWord("not")) {
				if (!acceptWord("not")) {
					// peek has already skipped the blanks, so this steps over the single '!'.
					pos++;
				}
				return Boolean.valueOf(!truth(parseNot()));
			}
			return parseCompare();
		}

		Object parseCompare() {
			Object left = parsePrimary();
			// Two-character operators are tried before their one-character prefixes, so "<=" is
			// not read as "<" followed by "=". A lone "=" means "==".
			String[] ops = { "==", "!=", "<=", ">=", "<", ">", "=" };
			for (String op : ops) {
				if (accept(op)) {
					Object right = parsePrimary();
					return Boolean.valueOf(compare(left, right, op));
				}
			}
			return left;
		}

		Object parsePrimary() {
			skip();
			if (pos >= s.length()) {
				throw error("value expected");
			}
			char c = s.charAt(pos);
			if (c == '(') {
				pos++;
				Object v = parseOr();
				if (!accept(")")) {
					throw error("')' expected");
				}
				return v;
			}
			if (c == '%') {
				// The path runs to the next '%'; there is no escape, so a path cannot hold '%'.
				int end = s.indexOf('%', pos + 1);
				if (end < 0) {
					throw error("'%' expected");
				}
				String path = s.substring(pos + 1, end);
				pos = end + 1;
				return lookup(data, path);
			}
			if (c == '"' || c == '\'') {
				StringBuilder sb = new StringBuilder();
				pos++;
				while (pos < s.length() && s.charAt(pos) != c) {
					char ch = s.charAt(pos++);
					// A backslash takes the next character as it is, so "a\"b" reads as a"b.
					if (ch == '\\' && pos < s.length()) {
						ch = s.charAt(pos++);
					}
					sb.append(ch);
				}
				if (pos >= s.length()) {
					// An unclosed quote fails here.
					throw error("end of text expected");
				}
				pos++;
				return sb.toString();
			}
			int start = pos;
			// A bare word runs over letters, digits and ". - + _", so -1.5e+3 and EU each read as
			// one word.
			while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '.'
					|| s.charAt(pos) == '-' || s.charAt(pos) == '+' || s.charAt(pos) == '_')) {
				pos++;
			}
			if (start == pos) {
				throw error("unexpected '" + c + "'");
			}
			String word = s.substring(start, pos);
			if ("true".equalsIgnoreCase(word)) {
				return Boolean.TRUE;
			}
			if ("false".equalsIgnoreCase(word)) {
				return Boolean.FALSE;
			}
			if ("null".equalsIgnoreCase(word)) {
				return null;
			}
			// Any other word is text, so EU and "EU" are the same value.
			return word;
		}

		private boolean compare(Object a, Object b, String op) {
			// Null is equal only to null. Any ordering with null is false, so %missing% > 1 is
			// false and %missing% == null is true.
			if (a == null || b == null) {
				boolean same = (a == null && b == null);
				if (op.equals("==") || op.equals("=")) {
					return same;
				}
				if (op.equals("!=")) {
					return !same;
				}
				return false;
			}
			int cmp;
			Double da = number(a);
			Double db = number(b);
			// When both sides read as numbers, they compare as numbers: "10" > "9" is true, where
			// text order would say false.
			if (da != null && db != null) {
				cmp = Double.compare(da.doubleValue(), db.doubleValue());
			} else if (a instanceof Boolean || b instanceof Boolean) {
				// With a Boolean on either side, truth values are compared. cmp is only 0 or 1, so
				// < is never true and > means they differ.
				cmp = Boolean.valueOf(truth(a)).equals(Boolean.valueOf(truth(b))) ? 0 : 1;
			} else if (op.equals("==") || op.equals("=") || op.equals("!=")) {
				// Equality of text is exact and case sensitive. Only the orderings use the
				// locale's collator.
				cmp = a.toString().equals(b.toString()) ? 0 : 1;
			} else {
				cmp = collator.compare(a.toString(), b.toString());
			}
			switch (op) {
			case "==":
			case "=":
				return cmp == 0;
			case "!=":
				return cmp != 0;
			case "<":
				return cmp < 0;
			case "<=":
				return cmp <= 0;
			case ">":
				return cmp > 0;
			// Only ">=" is left here.
			default:
				return cmp >= 0;
			}
		}

		private static Double number(Object o) {
			if (o instanceof Number) {
				return Double.valueOf(((Number) o).doubleValue());
			}
			if (o instanceof String) {
				try {
					// Double.valueOf also takes "1e3", "10d" and "Infinity", so such text counts
					// as a number.
					return Double.valueOf(((String) o).trim());
				} catch (NumberFormatException e) {
					return null;
				}
			}
			return null;
		}

		private void skip() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}

		private boolean peek(String t) {
			skip();
			return s.startsWith(t, pos);
		}

		private boolean accept(String t) {
			if (peek(t)) {
				pos += t.length();
				return true;
			}
			return false;
		}

		private boolean peekWord(String w) {
			skip();
			int end = pos + w.length();
			// The word must end at a character that is not a letter or digit, so "orange" is not
			// read as "or" and "notes" is not read as "not".
			return s.regionMatches(true, pos, w, 0, w.length())
					&& (end >= s.length() || !Character.isLetterOrDigit(s.charAt(end)));
		}

		private boolean acceptWord(String w) {
			if (peekWord(w)) {
				pos += w.length();
				return true;
			}
			return false;
		}

		void expectEnd() {
			skip();
			if (pos < s.length()) {
				throw error("unexpected text");
			}
		}

		private IllegalArgumentException error(String what) {
			// pos is an offset into the expression with its hints removed, not into the source
			// text.
			return new IllegalArgumentException("Invalid filter \"" + s + "\" at " + pos + ": " + what);
		}
	}
}
