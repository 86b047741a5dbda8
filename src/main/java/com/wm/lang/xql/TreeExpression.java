package com.wm.lang.xql;

import com.wm.lang.widl.WattException;
import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A query over the server's XML tree in the WQL language. A query is a chain of steps joined
 * by dots, taken from the node it is run on:
 * <ul>
 * <li><code>doc</code> - the document;</li>
 * <li><code>A|B[i]</code> - the i-th child element named A or B; <code>A|B[]</code> - all of
 * them;</li>
 * <li><code>NAME</code> - as the last step, the attribute NAME (or else the text of the first
 * child element NAME); before that, the first child element NAME;</li>
 * <li><code>text</code> - the text of the node; <code>ttype</code> - the element's name;</li>
 * <li><code>src</code> - the node's markup, and <code>src['PATTERN']</code> the part of it
 * that <code>&amp;</code> stands for in PATTERN, where <code>*</code> stands for any text.</li>
 * </ul>
 * A leading <code>~</code> is allowed and changes nothing. Prefixes in names are resolved
 * through the namespace declarations given (prefix to URI), or else compared as written.
 */
public class TreeExpression
{
    protected final String query;
    protected final Values nsDecls;
    protected final List<Step> steps;

    /**
     * One query step. names holds the alternatives split at '|'. index -2 means no index, all
     * marks [], and pattern is the text of ['...'].
     */
    static class Step
    {
        String[] names;
        int index = -2;
        String pattern;
        boolean all;

        /**
         * A pattern does not count as a selection, so src['...'] is still read as the src keyword.
         */
        boolean isSelection()
        {
            return all || index >= 0;
        }
    }

    protected TreeExpression(String query, Values nsDecls) throws WattException
    {
        this.query = query;
        this.nsDecls = nsDecls;
        this.steps = parse(query);
    }

    public static TreeExpression create(String language, String query, Values nsDecls) throws WattException
    {
        // A null language is taken as WQL. "XQL" is also accepted here.
        if (language != null && !language.equalsIgnoreCase("WQL") && !language.equalsIgnoreCase("XQL"))
            throw new WattException("Unknown query language: " + language);
        if (query == null || query.trim().length() == 0)
            throw new WattException("Empty query");
        return new TreeExpression(query, nsDecls);
    }

    private static List<Step> parse(String q) throws WattException
    {
        // For example, "doc.a|b[2].src['x&y']" parses to steps doc, a|b with index 2, and src with
        // pattern x&y.
        String s = q.trim();
        if (s.startsWith("~"))
            s = s.substring(1);
        List<Step> l = new ArrayList<Step>();
        int i = 0;
        while (i < s.length()) {
            Step st = new Step();
            int start = i;
            // A name ends at '.' or '[', so names cannot contain dots.
            while (i < s.length() && s.charAt(i) != '.' && s.charAt(i) != '[')
                i++;
            String name = s.substring(start, i).trim();
            if (name.length() == 0)
                throw new WattException("Query step without a name in '" + q + "'");
            // Alternatives are split at '|' but not trimmed one by one.
            st.names = name.split("\\|");
            if (i < s.length() && s.charAt(i) == '[') {
                // A ']' inside quotes does not close the bracket.
                int close = findClose(s, i);
                if (close < 0)
                    throw new WattException("Unclosed '[' in query '" + q + "'");
                String inner = s.substring(i + 1, close).trim();
                if (inner.length() == 0) {
                    st.all = true;
                } else if (inner.startsWith("'") && inner.endsWith("'") && inner.length() >= 2) {
                    st.pattern = inner.substring(1, inner.length() - 1);
                } else {
                    try {
                        // A negative index parses but then acts like no index: the first match is
                        // taken.
                        st.index = Integer.parseInt(inner);
                    } catch (NumberFormatException e) {
                        throw new WattException("Bad index '" + inner + "' in query '" + q + "'");
                    }
                }
                i = close + 1;
            }
            l.add(st);
            // Only a dot may follow a step. A trailing dot ends the query without adding an empty
            // step.
            if (i < s.length()) {
                if (s.charAt(i) != '.')
                    throw new WattException("Unexpected '" + s.charAt(i) + "' in query '" + q + "'");
                i++;
            }
        }
        return l;
    }

    private static int findClose(String s, int open)
    {
        boolean quoted = false;
        for (int i = open + 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'')
                quoted = !quoted;
            else if (c == ']' && !quoted)
                return i;
        }
        return -1;
    }

    /** The node the query leads to; the first when it leads to many; null for none. */
    public Node getNode(Object node) throws WattException
    {
        Object r = evaluate(node, false);
        if (r instanceof Object[]) {
            Object[] a = (Object[]) r;
            // Of several nodes only the first is returned, and only if it is a node.
            return a.length > 0 && a[0] instanceof Node ? (Node) a[0] : null;
        }
        return r instanceof Node ? (Node) r : null;
    }

    /** The nodes the query leads to; null for none. */
    public Object[] getNodeArray(Object node) throws WattException
    {
        Object r = evaluate(node, false);
        if (r == null)
            return null;
        // An empty result is reported as null, so callers never receive an empty array.
        if (r instanceof Object[])
            return ((Object[]) r).length == 0 ? null : (Object[]) r;
        return new Object[] { r };
    }

    /** The text the query leads to; null for none. */
    public String getString(Object node) throws WattException
    {
        // Asking for a string enables the attribute lookup on the last step.
        Object r = evaluate(node, true);
        if (r == null)
            return null;
        if (r instanceof Object[]) {
            Object[] a = (Object[]) r;
            if (a.length == 0)
                return null;
            r = a[0];
        }
        if (r instanceof Node)
            return text((Node) r);
        return r.toString();
    }

    private Object evaluate(Object start, boolean wantString) throws WattException
    {
        if (!(start instanceof Node))
            throw new WattException("A query runs on a node of an XML tree");
        Object cur = start;
        for (int i = 0; i < steps.size(); i++) {
            Step st = steps.get(i);
            boolean last = i == steps.size() - 1;
            // After a step that yields many nodes, only the first continues into the next step.
            if (cur instanceof Object[]) {
                Object[] a = (Object[]) cur;
                if (a.length == 0)
                    return null;
                cur = a[0];
            }
            if (cur == null)
                return null;
            Node n = (Node) cur;
            String name = st.names[0];
            // Keywords apply only to a single name without [] or an index. So text[0] selects the
            // first child element named text.
            if (st.names.length == 1 && !st.isSelection()) {
                if (name.equals("doc")) {
                    cur = n instanceof Document ? n : n.getDocument();
                    continue;
                }
                if (name.equals("text")) {
                    cur = text(n);
                    continue;
                }
                if (name.equals("ttype")) {
                    cur = n instanceof ElementNode ? ((ElementNode) n).getLocalName() : n.getNodeName();
                    continue;
                }
                if (name.equals("src")) {
                    String markup = n.getGeneratedMarkup();
                    cur = st.pattern == null ? markup : extract(markup, st.pattern);
                    continue;
                }
                // On the last step of a string query an attribute wins over a child element of the
                // same name. Without the attribute the child's text is used.
                if (last && wantString && n instanceof ElementNode) {
                    String a = attribute((ElementNode) n, name);
                    if (a != null) {
                        cur = a;
                        continue;
                    }
                }
            }
            List<Node> kids = children(n, st.names);
            if (st.all) {
                cur = kids.toArray();
            } else if (st.index >= 0) {
                // An index past the last match gives null.
                cur = st.index < kids.size() ? kids.get(st.index) : null;
            } else {
                cur = kids.isEmpty() ? null : kids.get(0);
            }
        }
        return cur;
    }

    private String attribute(ElementNode e, String name)
    {
        org.w3c.dom.Attr a = e.getAttributeNode(name);
        if (a == null)
            return null;
        return a instanceof Attribute ? ((Attribute) a).getValue() : a.getValue();
    }

    /** The child elements of a node whose name is one of the names. */
    protected List<Node> children(Node n, String[] names) throws WattException
    {
        List<Node> l = new ArrayList<Node>();
        try {
            // Element children only, in document order. A child that fits several names is added
            // once.
            for (Node c = n.getFirstChildWm(); c != null; c = c.getNextSiblingWm()) {
                if (!(c instanceof ElementNode))
                    continue;
                for (int i = 0; i < names.length; i++) {
                    if (matches((ElementNode) c, names[i])) {
                        l.add(c);
                        break;
                    }
                }
            }
        } catch (com.wm.lang.xml.WMDocumentException e) {
            throw new WattException(e.getMessage(), e);
        }
        return l;
    }

    private static String text(Node n) throws WattException
    {
        try {
            return n.getText();
        } catch (com.wm.lang.xml.WMDocumentException e) {
            throw new WattException(e.getMessage(), e);
        }
    }

    /** Whether an element has the (possibly prefixed) name. */
    protected boolean matches(ElementNode e, String name)
    {
        // "*" matches every element.
        if (name.equals("*"))
            return true;
        int colon = name.indexOf(':');
        // An unprefixed name matches either the local name or the whole tag name.
        if (colon < 0)
            return name.equals(e.getLocalName()) || name.equals(e.getTagName());
        String prefix = name.substring(0, colon);
        String local = name.substring(colon + 1);
        if (!local.equals(e.getLocalName()))
            return false;
        // With a declared URI, namespaces are compared; an element without a namespace compares as
        // "".
        Object uri = nsDecls == null ? null : nsDecls.get(prefix);
        if (uri != null)
            return uri.toString().equals(e.getNamespaceURI() == null ? "" : e.getNamespaceURI());
        // Without a declaration, the prefix is compared as written.
        return prefix.equals(e.getPrefix());
    }

    /** The part of the text that <code>&amp;</code> stands for in the pattern; null if it does not fit. */
    static String extract(String text, String pattern)
    {
        // Builds a regular expression. Literal text is quoted, '*' before '&' is lazy and after it
        // greedy, and '&' is a lazy capture. For example, pattern "<a>&</a>" on "<a>hi</a>" gives
        // "hi".
        StringBuilder re = new StringBuilder();
        StringBuilder lit = new StringBuilder();
        boolean captured = false;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '*' || c == '&') {
                if (lit.length() > 0) {
                    re.append(Pattern.quote(lit.toString()));
                    lit.setLength(0);
                }
                if (c == '*') {
                    re.append(captured ? ".*" : ".*?");
                } else {
                    re.append("(.*?)");
                    captured = true;
                }
            } else {
                lit.append(c);
            }
        }
        if (lit.length() > 0)
            re.append(Pattern.quote(lit.toString()));
        // DOTALL lets '*' span line breaks. The pattern must match the whole text.
        java.util.regex.Matcher m = Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text);
        if (!m.matches())
            return null;
        // Only the first '&' is returned. A pattern without '&' returns the whole text when it
        // fits.
        return captured ? m.group(1) : text;
    }

    public String toString()
    {
        return query;
    }
}
